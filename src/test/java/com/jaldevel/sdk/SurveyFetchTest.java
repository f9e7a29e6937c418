/*
 * Runs Jaldevel survey fetches against a local survey server started before and stopped after each
 * test. fetch builds a manager with a publisher key and app id, sets the cadre and backfill params
 * that every request carries, fetches one location and waits until the listener records an event
 * or the location reads loaded. Tests then read the status array, the loaded details, the images
 * saved under the location's folder, and the failure event text for each refusal.
 */
package com.jaldevel.sdk;

import static com.jaldevel.sdk.SurveyTestSupport.APP_ID;
import static com.jaldevel.sdk.SurveyTestSupport.PUBLISHER_KEY;
import static com.jaldevel.sdk.SurveyTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.survey.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyFetchTest {
    private SurveyServer server;
    private Activity activity;
    /**
     * Records listener calls as strings and is shared by every fetch in a test.
     */
    private final SurveyTestSupport listener = new SurveyTestSupport();

    @Before
    public void start() throws Exception {
        server = SurveyTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Jaldevel fetch(String publisherKey, String appId, String cadre, String location) throws Exception {
        Jaldevel jaldevel = new Jaldevel(activity, publisherKey, appId, listener);
        jaldevel.setParam("cadre", cadre);
        jaldevel.setParam("backfill", "0");
        jaldevel.fetchSurvey(location);
        // Either a failure event or a loaded status ends the wait, so both outcomes return.
        waitFor(() -> !listener.events.isEmpty() || jaldevel.getLoadedStatus(location)[0].equals("true"));
        return jaldevel;
    }

    @Test
    public void fetchedSurveyEndsLoadedWithItsDetailsAndImages() throws Exception {
        Jaldevel jaldevel = fetch(PUBLISHER_KEY, APP_ID, "B,C,D,E,F", "level_end");
        // Fields: loaded, reward value, currency, reward enable, survey id.
        assertArrayEquals(new String[]{"true", "50", "coins", "yes", "101"}, jaldevel.getLoadedStatus("level_end"));
        assertEquals("5", jaldevel.loadedSurveys.get("level_end").details.get("total_no_questions"));
        // Each location's images go to the app directory named after it.
        File folder = new ContextWrapper(activity.getApplicationContext()).getDir("location_level_end", 0);
        assertTrue(new File(folder, "cat.png").length() > 0 && new File(folder, "dog.png").length() > 0);
    }

    @Test
    public void theCadreSetAsParamChoosesTheSurvey() throws Exception {
        // Cadre A gets survey 102 where B gets 101.
        assertEquals("102", fetch(PUBLISHER_KEY, APP_ID, "A", "level_end").getLoadedStatus("level_end")[4]);
    }

    @Test
    public void serverRefusalsEndTheFetchNotLoaded() throws Exception {
        // Each row: publisher key, app id, cadre, expected reason; an empty key, a foreign app id
        // and an unknown cadre each give their own reason.
        String[][] cases = {{"", APP_ID, "B", "SURVEY_KEY_NOT_SET"}, {PUBLISHER_KEY, "OTHER_APP", "B", "APP_ID_INVALID"},
                {PUBLISHER_KEY, APP_ID, "Z", "SURVEY_NOT_AVAILABLE"}};
        for (String[] c : cases) {
            // The listener is shared across rows, so clearing it makes index 0 this row's event.
            listener.events.clear();
            Jaldevel jaldevel = fetch(c[0], c[1], c[2], "level_end");
            assertEquals("failed level_end " + c[3], listener.events.get(0));
            assertEquals("false", jaldevel.getLoadedStatus("level_end")[0]);
        }
    }

    @Test
    public void anAnswerThatIsNotTheSurveyJsonReachesFetchFailed() throws Exception {
        // With the server down, the fetch gets no survey JSON and fails with this fixed reason
        // text.
        server.stop();
        Jaldevel jaldevel = fetch(PUBLISHER_KEY, APP_ID, "B", "level_end");
        assertEquals("failed level_end Unkown exception received", listener.events.get(0));
        assertEquals("false", jaldevel.getLoadedStatus("level_end")[0]);
    }
}
