package com.jaldevel.sdk;

/* What the SDK tells its host about a survey at an app location */
public interface JaldevelListener {
    void jaldevelSurveyFetchFailed(String location, String reason);

    void jaldevelSurveyDisplayed(String location);

    void jaldevelSurveyConfirmationDeclined(String location);

    void jaldevelSurveyClosed(String location);

    void jaldevelSurveyComplete(String location, int rewardValue, String rewardCurrency, String requestToken, boolean rewarded);
}
