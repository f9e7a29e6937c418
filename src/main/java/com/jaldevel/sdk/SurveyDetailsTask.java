/*
 * Fetches one survey's details from a remote API and turns the reply into a set of assets to
 * download. doInBackground builds the request parameters from the context and shared preferences,
 * encodes and encrypts them into a single "q" parameter, and starts a SurveyDetailsRequest with
 * them. onPostExecute takes a reply string and does the rest. It reports error markers to the
 * SurveyManager, or copies survey fields into a string map, collects image URLs, stores the survey
 * ID in preferences and starts an AssetDownloadTask on the thread pool.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Requests the details of a survey and prepares its assets */
final class SurveyDetailsTask extends BaseSurveyTask {

    /**
     * Manager that receives failure callbacks and supplies the preferences, context and listener
     * used in onPostExecute.
     */
    private SurveyManager sdk;
    /**
     * App location sent with the request and passed back with every failure callback and to the
     * assets.
     */
    private String appLocation;

    SurveyDetailsTask(SurveyManager surveyManager, Activity activity, JaldevelListener listener, int type, int timeout, String location) {
        super(activity, listener, type, timeout);
        sdk = surveyManager;
        appLocation = location;
    }

    /**
     * The parameter map is raw, so the puts are unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final Object doInBackground(Object[] params) {
        Map urlParams;

        /* set the request URL's parameters */
        urlParams = RequestHelper.buildParams(context, true);
        urlParams.put("purpose", "get-survey-details-sdk");
        urlParams.put("sdk_version", "8.0");
        urlParams.put("app_location", appLocation);
        // The survey ID comes from preferences; when none is stored, defaultSurveyId is turned
        // into a string by concatenation.
        urlParams.put("survey_id", preferences.getString("survey_id", "" + defaultSurveyId));
        /* clear the survey test code */
        preferences.edit().putString("survey_test_code", "").commit();
        // The full parameter map is encoded and encrypted here, before the map is cleared below.
        final String encdata = RequestHelper.encode(urlParams);
        final String key = "YOUR_AES_KEY_16B";
        String encdata_aes = RequestHelper.encrypt(encdata, key);

        // The request is given this task so the reply can be routed back to it.
        ApiRequestTask surveyDetailsRequest = new SurveyDetailsRequest(this, appLocation);
        // After clearing, the map holds only the encrypted "q" value, so none of the plain
        // parameters are sent alongside it.
        urlParams.clear();
        urlParams.put("q", encdata_aes);
        surveyDetailsRequest.params = urlParams;
        // The request runs as its own task, so this method returns null at once without waiting
        // for the reply.
        surveyDetailsRequest.execute(new String[]{"https://api.example/api_sdk/api.php"});
        return null;
    }

    /* Handles the returned survey details and prepares the survey assets */
    @Override
    public final void onPostExecute(String unencryptedResult) {
        // Replies are handled only when this task was created with the survey request type; any
        // other type is ignored.
        if (requestType == SurveyManager.surveyRequestType) {
            try {
                // Error markers are matched as substrings before any JSON parsing, and the first
                // match in this order decides the reported reason.
                if (unencryptedResult.contains("SURVEY_KEY_NOT_SET")) {
                    sdk.onSurveyFailed("SURVEY_KEY_NOT_SET", appLocation);
                    return ;
                }
                if (unencryptedResult.contains("APP_ID_INVALID")) {
                    sdk.onSurveyFailed("APP_ID_INVALID", appLocation);
                    return ;
                }
                if (unencryptedResult.contains("SURVEY_NOT_AVAILABLE")) {
                    sdk.onSurveyFailed("SURVEY_NOT_AVAILABLE", appLocation);
                    return ;
                }
                final List<String> images = new ArrayList<>();
                final Map<String, String> surveyDetails = new HashMap<>();
                // A missing "responseMsg" or any later missing key throws JSONException, which is
                // caught at the end and reported to the listener.
                final JSONObject _surveyDetails = new JSONObject(unencryptedResult).getJSONObject("responseMsg");
                String surveyId = _surveyDetails.getString("surveyId");
                final JSONArray questions = _surveyDetails.getJSONArray("details");
                // The text "NULL", in any case, marks a reply that carries no survey.
                if (surveyId.equalsIgnoreCase("NULL")) {
                    /* Do not show any survey, invalid details returned */
                    sdk.listener.jaldevelSurveyFetchFailed(appLocation, "Invalid survey ID received");
                    sdk.onSurveyFailed(surveyDetails.get("surveyId"), appLocation);
                    return ;
                }
                else {
                    /* Wrap JSON Survey details for easy access */
                    surveyDetails.put("surveyId", _surveyDetails.getString("surveyId"));
                    surveyDetails.put("lookAndFeel", _surveyDetails.getString("lookAndFeel"));
                    surveyDetails.put("customBgColor", _surveyDetails.getString("customBgColor"));
                    surveyDetails.put("enforceDemographics", _surveyDetails.getString("enforceDemographics"));
                    surveyDetails.put("customBtnColor", _surveyDetails.getString("customBtnColor"));
                    surveyDetails.put("qTextColor", _surveyDetails.getString("qTextColor"));
                    surveyDetails.put("oTextColor", _surveyDetails.getString("oTextColor"));
                    surveyDetails.put("rewardEnable", _surveyDetails.getString("rewardEnable"));
                    surveyDetails.put("surveyType", _surveyDetails.getString("surveyType"));
                    surveyDetails.put("testMode", _surveyDetails.getString("testMode"));
                    surveyDetails.put("testToken", _surveyDetails.getString("testToken"));
                    surveyDetails.put("rewardCurrency", _surveyDetails.getString("rewardCurrency"));
                    surveyDetails.put("rewardValue", _surveyDetails.getString("rewardValue"));
                    // The question count is stored as text; for example, five questions give "5".
                    surveyDetails.put("total_no_questions", questions.length() + "");
                    // The whole question array is kept as JSON text for later use.
                    surveyDetails.put("details", questions.toString());
                    /* Collect the option and question images to cache them */
                    for (int i = 0; i < questions.length(); ++i) {
                        JSONObject question = questions.getJSONObject(i);
                        final JSONArray options = question.getJSONArray("options");
                        for (int j = 0; j < options.length(); ++j) {
                            JSONObject option = options.getJSONObject(j);
                            // Option images are collected only for questions whose theme number is
                            // "9". Option j reads key "op" plus j+1, so the first option reads
                            // "op1". Empty values are skipped.
                            if (question.getString("surveyThemeNo").equalsIgnoreCase("9")) {
                                if (!option.getString("op" + (j + 1)).equals(""))
                                    images.add(option.getString("op" + (j + 1)));
                            }
                        }
                        // A question image is skipped when it is empty or is the literal text
                        // "null".
                        if (!question.getString("image1").equalsIgnoreCase("") && !question.getString("image1").equalsIgnoreCase("null"))
                            images.add(question.getString("image1"));
                    }
                    /* Save this survey ID as the most recent SurveyId */
                    SharedPreferences.Editor editor = sdk.preferences.edit();
                    // The ID is committed before the assets are downloaded.
                    editor.putString("last_displayed_survey_id", surveyId);
                    editor.commit();
                    /* Create assets, and download them on the thread pool */
                    SurveyAssets surveyAssets = new SurveyAssets(sdk, images, appLocation, requestType, surveyDetails);
                    // The assets start marked as not downloaded.
                    surveyAssets.downloaded = false;
                    surveyAssets.surveyId = surveyId;
                    try {
                        // Each location gets its own private app directory named "location_" plus
                        // the location ID. A failure here is swallowed, so the download starts
                        // either way.
                        surveyAssets.directory = new ContextWrapper(sdk.context.getApplicationContext()).getDir("location_" + surveyAssets.locationId, Context.MODE_PRIVATE);
                        surveyAssets.directory.mkdirs();
                    } catch (Exception ignored) {
                    }
                    // The thread-pool executor lets this download run alongside other AsyncTasks
                    // instead of queuing on the default serial executor.
                    new AssetDownloadTask(surveyAssets).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            } catch (JSONException e) {
                // Parse errors reach only the listener; the manager's onSurveyFailed is not called
                // on this path.
                sdk.listener.jaldevelSurveyFetchFailed(appLocation, "Unkown exception received");
            }
        }
    }
}
