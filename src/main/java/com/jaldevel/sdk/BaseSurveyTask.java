/*
 * Base for SDK requests run as AsyncTasks, keeping the calling activity, the SDK's private
 * preferences, a request type and a timeout.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/* A request of the SDK; the request hands the server's answer to onPostExecute(String) */
abstract class BaseSurveyTask extends AsyncTask<Object, Object, Object> {
    final Activity context;
    final SharedPreferences preferences;
    final int requestType;
    final int timeout;
    int defaultSurveyId = 0;

    BaseSurveyTask(Activity activity, JaldevelListener listener, int type, int timeout) {
        context = activity;
        preferences = activity.getSharedPreferences(SurveyManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        requestType = type;
        this.timeout = timeout;
    }

    /**
     * Its String parameter makes it a separate overload of AsyncTask's onPostExecute(Object);
     * subclasses must implement it.
     */
    public abstract void onPostExecute(String result);
}
