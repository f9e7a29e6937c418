package com.jaldevel.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/* The SDK's state: the status and details of each location's survey */
public abstract class SurveyManager extends SurveyUploader {
    static final String PREFERENCES_NAME = "com.survey.one.library.shared.preference";
    /* the request type of a survey details request */
    static int surveyRequestType = 1;
    /* what setParam set; every request carries it */
    static final Map<String, String> customParams = new HashMap<>();

    JaldevelListener listener;
    SharedPreferences preferences;
    Activity context;
    /* per location: {loaded, rewardValue, rewardCurrency, rewardEnable, surveyId} */
    private final Map<String, String[]> status = new HashMap<>();
    final Map<String, SurveyAssets> loadedSurveys = new HashMap<>();

    void onSurveyFailed(String reason, String location) {
        Log.d("Jaldevel", "survey fetch failed at " + location + ": " + reason);
        loadedSurveys.remove(location);
        status.remove(location);
        listener.jaldevelSurveyFetchFailed(location, reason);
    }

    void onSurveyLoaded(SurveyAssets assets) {
        Map<String, String> details = assets.details;
        loadedSurveys.put(assets.locationId, assets);
        status.put(assets.locationId, new String[]{"true", details.get("rewardValue"),
                details.get("rewardCurrency"), details.get("rewardEnable"), assets.surveyId});
    }

    /* a location never fetched, or whose fetch failed, reads as not loaded */
    public String[] getLoadedStatus(String location) {
        String[] s = status.get(location);
        return s == null ? new String[]{"false", "0", "none", "no", ""} : s.clone();
    }

    @Override
    public void updateSurveyStatus(String location, String loaded) {
        if (status.containsKey(location)) {
            status.get(location)[0] = loaded;
        }
    }
}
