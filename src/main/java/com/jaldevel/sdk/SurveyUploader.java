package com.jaldevel.sdk;

import android.app.Activity;

/* Keeps each location's survey status, and uploads the survey responses */
public abstract class SurveyUploader {

    public abstract void updateSurveyStatus(String location, String status);

    public static void uploadSurveyResponse(Activity activity, String location, String rewardValue, String rewardCurrency, String requestToken, String rewardEnabled) {
        new ResponseUploadTask(null, activity).upload(location, rewardValue, rewardCurrency, requestToken, rewardEnabled);
    }
}
