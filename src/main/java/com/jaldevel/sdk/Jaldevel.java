/*
 * Public entry point of the survey SDK, built on SurveyManager's shared state. The constructor
 * stores the publisher key and app id in the SDK's preferences, where RequestHelper reads them.
 * fetchSurvey starts a SurveyDetailsTask for a location, and showSurvey opens JaldevelActivity for
 * a survey held in loadedSurveys under that location.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/* The SDK's entry: fetches a survey for an app location */
public class Jaldevel extends SurveyManager {
    private static final int REQUEST_TIMEOUT = 15000;

    public Jaldevel(Activity activity, String publisherKey, String appId, JaldevelListener listener) {
        context = activity;
        this.listener = listener;
        preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the keys are stored before any request reads them.
        preferences.edit().putString("publisher_key", publisherKey).putString("app_id", appId).commit();
    }

    public void setParam(String key, String value) {
        customParams.put(key, value);
    }

    public void fetchSurvey(String location) {
        new SurveyDetailsTask(this, context, listener, surveyRequestType, REQUEST_TIMEOUT, location).execute();
    }

    /* shows the survey loaded for the location */
    public void showSurvey(String location) {
        SurveyAssets survey = loadedSurveys.get(location);
        // A location with no loaded survey is ignored, and no listener is called.
        if (survey != null) {
            JaldevelActivity.listener = listener;
            JaldevelActivity.sharedActivity = context;
            // The activity gets its inputs only through these static fields; details go into a new
            // map, so changes there leave the loaded survey's map as is.
            JaldevelActivity.surveyParams = new HashMap<>(survey.details);
            JaldevelActivity.surveyUploader = this;
            JaldevelActivity.appLocation = location;
            context.startActivity(new Intent(context, JaldevelActivity.class));
        }
    }
}
