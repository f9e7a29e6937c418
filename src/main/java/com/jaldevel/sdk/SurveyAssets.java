package com.jaldevel.sdk;

import java.io.File;
import java.util.List;
import java.util.Map;

/* A fetched survey: its details and the images to download for it */
final class SurveyAssets {
    final SurveyManager manager;
    final List<String> images;
    final String locationId;
    final Map<String, String> details;
    boolean downloaded;
    String surveyId;
    File directory;

    SurveyAssets(SurveyManager manager, List<String> images, String locationId, int type, Map<String, String> details) {
        this.manager = manager;
        this.images = images;
        this.locationId = locationId;
        this.details = details;
    }
}
