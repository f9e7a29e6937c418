/*
 * Test helpers for the survey SDK: startServer() runs the in-process survey server and points
 * HttpPostTask at its address through a system property, waitFor() drives the Robolectric main
 * looper until a condition holds, and the instance is a listener that records every callback it
 * gets as one line of text.
 */
package com.jaldevel.sdk;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import example.survey.SurveyServer;

/* The survey server stand-in pointed at, a listener that records what it is told, and waiting */
public class SurveyTestSupport implements JaldevelListener {
    public static final String PUBLISHER_KEY = "YOUR_JALDEVEL_PUBLISHER_KEY";
    public static final String APP_ID = "YOUR_JALDEVEL_APP_ID";
    /**
     * Callbacks are kept in arrival order, each as its kind and then its arguments joined by
     * spaces (for example "complete home 10 coins true"); requestToken is not part of the complete
     * entries.
     */
    public final List<String> events = new ArrayList<>();

    public static SurveyServer startServer() throws Exception {
        SurveyServer server = new SurveyServer();
        // A system property lasts for the whole JVM, so later tests in the same run keep this
        // address until another server overwrites it.
        System.setProperty(HttpPostTask.SERVER_PROPERTY, server.url());
        return server;
    }

    /* runs the main looper until done, while the background tasks work */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the first sleep, so a condition that is already true
        // returns at once; after ten seconds fail() throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Tasks that background threads post to the main thread only run when the looper is
            // idled, so callbacks delivered there become visible to done only after this step.
            ShadowLooper.idleMainLooper();
        }
    }

    public void jaldevelSurveyFetchFailed(String location, String reason) {
        events.add("failed " + location + " " + reason);
    }

    public void jaldevelSurveyDisplayed(String location) {
        events.add("displayed " + location);
    }

    public void jaldevelSurveyConfirmationDeclined(String location) {
        events.add("declined " + location);
    }

    public void jaldevelSurveyClosed(String location) {
        events.add("closed " + location);
    }

    public void jaldevelSurveyComplete(String location, int rewardValue, String rewardCurrency, String requestToken, boolean rewarded) {
        events.add("complete " + location + " " + rewardValue + " " + rewardCurrency + " " + rewarded);
    }
}
