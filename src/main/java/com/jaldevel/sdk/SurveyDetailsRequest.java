package com.jaldevel.sdk;

/* Fetches a location's survey details and hands the answer to the task that asked */
final class SurveyDetailsRequest extends ApiRequestTask {
    private final SurveyDetailsTask task;

    SurveyDetailsRequest(SurveyDetailsTask task, String location) {
        this.task = task;
        timeout = task.timeout;
    }

    @Override
    protected void onPostExecute(String result) {
        task.onPostExecute(result);
    }
}
