/*
 * Builds the base fields of each SDK request from the SDK's preferences, and encodes a map as JSON
 * through RequestEncoder.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/* The fields every request carries */
final class RequestHelper extends RequestEncoder {

    static Map buildParams(Context context, boolean withCustomParams) {
        SharedPreferences preferences = context.getSharedPreferences(SurveyManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        // A missing key or app id becomes an empty string, and a missing country code becomes
        // NOT_SET.
        params.put("publisher_key", preferences.getString("publisher_key", ""));
        params.put("app_id", preferences.getString("app_id", ""));
        params.put("country_code", preferences.getString("country_code", "NOT_SET"));
        if (withCustomParams) {
            // Custom params are added last, so one with a base field's key replaces that field.
            params.putAll(SurveyManager.customParams);
        }
        return params;
    }

    static String encode(Map params) {
        return toJson(params);
    }
}
