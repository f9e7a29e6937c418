package com.jaldevel.sdk;

/* A request to the survey API: the POST of HttpPostTask */
abstract class ApiRequestTask extends HttpPostTask {
}
