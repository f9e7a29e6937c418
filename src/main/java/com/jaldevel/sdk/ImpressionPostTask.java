package com.jaldevel.sdk;

/* Posts that a survey was shown */
final class ImpressionPostTask extends HttpPostTask {

    ImpressionPostTask(JaldevelActivity activity) {
    }
}
