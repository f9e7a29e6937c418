/*
 * Downloads each image named in a SurveyAssets from IMAGES_URL into its directory, one after
 * another off the main thread, then records the outcome and tells the survey's manager on the main
 * thread.
 */
package com.jaldevel.sdk;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/* Downloads a survey's images into its location folder, then marks the location loaded */
final class AssetDownloadTask extends AsyncTask<Object, Object, Boolean> {
    static final String IMAGES_URL = "https://sdk.example/survey_images/";
    private final SurveyAssets assets;

    AssetDownloadTask(SurveyAssets assets) {
        this.assets = assets;
    }

    @Override
    protected Boolean doInBackground(Object... unused) {
        try {
            // The first non-200 answer or IOException ends the download with false; an empty image
            // list succeeds at once.
            for (String image : assets.images) {
                HttpURLConnection connection = HttpPostTask.open(IMAGES_URL + image, 15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // The file takes the image's name and replaces any earlier copy.
                try (OutputStream out = new FileOutputStream(new File(assets.directory, image))) {
                    out.write(HttpPostTask.read(connection.getInputStream()));
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // downloaded is set before the manager is told, so the callback already sees it.
        assets.downloaded = downloaded;
        if (downloaded) {
            assets.manager.onSurveyLoaded(assets);
        } else {
            assets.manager.onSurveyFailed("ASSET_DOWNLOAD_FAILED", assets.locationId);
        }
    }
}
