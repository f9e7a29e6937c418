/*
 * Sends the survey response stored under pending_survey_string, with its location and reward
 * details, to the survey API as one encrypted field, q. On the main thread it clears the stored
 * response only when the answer contains RESPONSE_SAVED. When built with a survey screen, it then
 * dismisses that screen's upload dialog and shows the success or failure alert.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/* Uploads the stored survey response and clears it once the server accepts it; from the survey
 * screen, the upload's dialog then gives way to the success or failure alert */
final class ResponseUploadTask extends HttpPostTask {
    private final JaldevelActivity survey;
    private final Activity activity;
    private final SharedPreferences preferences;

    ResponseUploadTask(JaldevelActivity survey, Activity activity) {
        this.survey = survey;
        this.activity = activity;
        preferences = activity.getSharedPreferences(SurveyManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void upload() {
        upload(JaldevelActivity.appLocation, survey.rewardValue, survey.rewardCurrency, survey.requestToken, survey.rewardEnabled);
    }

    @SuppressWarnings("unchecked")
    void upload(String location, String rewardValue, String rewardCurrency, String requestToken, String rewardEnabled) {
        // false leaves SurveyManager.customParams out of the request.
        Map request = RequestHelper.buildParams(activity, false);
        request.put("purpose", "upload-survey-response");
        request.put("app_location", location);
        request.put("response", preferences.getString("pending_survey_string", ""));
        request.put("reward_value", rewardValue);
        request.put("reward_currency", rewardCurrency);
        request.put("request_token", requestToken);
        request.put("reward_enabled", rewardEnabled);
        // The whole request is turned into JSON, AES-encrypted and Base64-encoded into the single
        // form field q.
        params.put("q", RequestHelper.encrypt(RequestHelper.encode(request), "YOUR_AES_KEY_16B"));
        // An AsyncTask can be executed only once, so each upload needs a new instance.
        execute(new String[]{"https://api.example/api_sdk/api.php"});
    }

    @Override
    protected void onPostExecute(String result) {
        // An unreachable server yields an empty string, which counts as refused, so the response
        // stays stored.
        boolean accepted = result.contains("RESPONSE_SAVED");
        if (accepted) {
            preferences.edit().putString("pending_survey_string", "").commit();
        }
        // With a null survey, nothing on screen changes.
        if (survey != null) {
            survey.uploadDialog.dismiss();
            if (accepted) {
                survey.showSuccessAlert();
            } else {
                survey.showFailureAlert();
            }
        }
    }
}
