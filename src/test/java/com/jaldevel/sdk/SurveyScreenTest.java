/*
 * Drives JaldevelActivity through whole surveys fetched from a local server. open fetches a
 * location, waits for it to load, shows it and builds the activity from the intent the host
 * started. Helpers find a question's options by the text in their String[] tags and tap them,
 * either by performClick or by touches sent through the window. Tests then check the listener's
 * events, the pending response JSON and demographics stored in the SDK's preferences, and what the
 * server received.
 */
package com.jaldevel.sdk;

import static com.jaldevel.sdk.SurveyTestSupport.APP_ID;
import static com.jaldevel.sdk.SurveyTestSupport.PUBLISHER_KEY;
import static com.jaldevel.sdk.SurveyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import example.survey.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreenTest {
    private SurveyServer server;
    private Activity host;
    private Jaldevel jaldevel;
    private JaldevelActivity survey;
    private SharedPreferences prefs;
    private final SurveyTestSupport listener = new SurveyTestSupport();

    @Before
    public void start() throws Exception {
        server = SurveyTestSupport.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's preferences, which hold the pending response, gender, age and the upload popup
        // flag.
        prefs = host.getSharedPreferences(SurveyManager.PREFERENCES_NAME, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /* fetches the location's survey and shows it as the host does */
    private void open(String cadre, String location) throws Exception {
        jaldevel = new Jaldevel(host, PUBLISHER_KEY, APP_ID, listener);
        jaldevel.setParam("cadre", cadre);
        jaldevel.fetchSurvey(location);
        waitFor(() -> jaldevel.getLoadedStatus(location)[0].equals("true"));
        jaldevel.showSurvey(location);
        survey = Robolectric.buildActivity(JaldevelActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private ViewGroup question() {
        // The page the ViewFlipper shows is the current question.
        return (ViewGroup) ((ViewFlipper) survey.findViewById(R.id.vf)).getCurrentView();
    }

    private int shown() {
        return ((ViewFlipper) survey.findViewById(R.id.vf)).getDisplayedChild();
    }

    /* the view of the current question whose option text is the given one */
    private View option(String text) {
        ViewGroup question = question();
        for (int i = 0; i < question.getChildCount(); i++) {
            Object tag = question.getChildAt(i).getTag();
            if (tag instanceof String[] && ((String[]) tag)[0].equals(text)) {
                return question.getChildAt(i);
            }
        }
        // No option with that text is on the current page.
        throw new AssertionError("no option " + text);
    }

    private void tap(String text) {
        option(text).performClick();
    }

    private void openRewardedAndAccept() throws Exception {
        open("B", "level_end");
        // Cadre B's survey is rewarded and opens on a confirmation screen; option_one accepts it.
        survey.findViewById(R.id.option_one).performClick();
    }

    private void answerToTheOpenEndedQuestion() {
        // This answer path ends on the open-ended question.
        tap("Yes");
        tap("cat.png");
        ((CheckBox) option("Rifle")).setChecked(true);
        tap("Submit");
        ((CheckBox) option("Story")).setChecked(true);
        tap("Submit");
    }

    private void answerOpenEnded() {
        ((EditText) question().findViewWithTag("edit_text_option_1")).setText("Run!");
        question().findViewWithTag("tick_1").performClick();
        tap("Next");
    }

    @Test
    public void rewardedSurveyIsAnsweredStoredUploadedAndRewarded() throws Exception {
        openRewardedAndAccept();
        // Once accepted, the location reads not loaded, so the same survey is not shown twice.
        assertEquals("false", jaldevel.getLoadedStatus("level_end")[0]);
        answerToTheOpenEndedQuestion();
        answerOpenEnded();
        JSONObject response = new JSONObject(prefs.getString("pending_survey_string", ""));
        assertEquals(5, response.getJSONArray("questions").length());
        // The fifth answer joins the headline fields with "#-#" and ends with the favourite's
        // number: "Run!", five empty fields, then 1.
        assertEquals("Run!#-##-##-##-##-##-#1", response.getJSONArray("questions").getJSONObject(4).getString("txtResponse"));
        assertTrue(response.has("surveyTime"));
        assertEquals(Arrays.asList("displayed level_end", "complete level_end 50 coins true"), listener.events);
        String stored = prefs.getString("pending_survey_string", "");
        // The stored response stays pending until the upload clears it; the server then holds
        // exactly that text and one impression.
        waitFor(() -> prefs.getString("pending_survey_string", "").isEmpty());
        assertEquals(Arrays.asList(stored), server.responses());
        assertEquals(1, server.impressions());
    }

    /* a finger's tap at the option's centre, sent through the survey's window */
    private void tapThroughWindow(String text) {
        // Lays views out first so their window positions and sizes are real.
        shadowOf(survey.getMainLooper()).idle();
        int[] at = new int[2];
        View view = option(text);
        view.getLocationInWindow(at);
        // The centre of the option in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down then up 50 ms later through the decor view, so hit-testing and touch listeners
        // decide the tap rather than performClick.
        survey.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        survey.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(survey.getMainLooper()).idle();
    }

    @Test
    public void nonRewardedSurveysAnswerByTapEveryTimeThroughTheme19() throws Exception {
        // Two runs show the non-rewarded survey can be answered again after completing.
        for (int run = 1; run <= 2; run++) {
            open("A", "level_end");
            tapThroughWindow("Yes");
            ViewFlipper flipper = (ViewFlipper) survey.findViewById(R.id.vf);
            // Starting the in-animation and letting two seconds pass plays it to its end before
            // the layout is checked.
            flipper.getCurrentView().startAnimation(flipper.getInAnimation());
            shadowOf(survey.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) flipper.getCurrentView().getLayoutParams()).gravity);
            tapThroughWindow("Answer 1");
            // Non-rewarded completion reports reward 0, an empty currency (hence two spaces) and
            // false.
            assertEquals("complete level_end 0  false", listener.events.get(listener.events.size() - 1));
        }
    }

    @Test
    public void confirmationScreenNamesTheSurveyAndDecliningFinishes() throws Exception {
        open("B", "level_end");
        // The text is built from the survey's 5 questions and its 50 coins reward.
        assertEquals("Would you like to answer a short survey of 5 questions and earn 50 free coins ?",
                ((TextView) survey.findViewById(R.id.question_text)).getText().toString());
        // option_two declines: the listener hears it and the screen finishes.
        survey.findViewById(R.id.option_two).performClick();
        assertEquals(Arrays.asList("declined level_end"), listener.events);
        assertTrue(survey.isFinishing());
    }

    @Test
    public void nextQuestionRoutingFollowsTheChosenOption() throws Exception {
        openRewardedAndAccept();
        // "No" routes straight to question 2, skipping 1.
        tap("No");
        assertEquals(2, shown());
        survey.startSurvey(null);
        // After startSurvey runs again, "Not at all" completes the survey at once, stores a
        // response and reports completion.
        tap("Not at all");
        assertTrue(prefs.getString("pending_survey_string", "").contains("\"questions\":[{"));
        assertEquals("complete level_end 50 coins true", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void multipleChoiceSubmitShowsOnlyWithABoxChecked() throws Exception {
        openRewardedAndAccept();
        tap("No");
        View submit = option("Submit");
        // Submit stays hidden until a box is checked.
        assertEquals(View.INVISIBLE, submit.getVisibility());
        ((CheckBox) option("Rifle")).setChecked(true);
        ((CheckBox) option("Knife")).setChecked(true);
        // Checking a second box on this question clears the first.
        assertFalse(((CheckBox) option("Rifle")).isChecked());
        assertEquals(View.VISIBLE, submit.getVisibility());
        ((CheckBox) option("Knife")).setChecked(false);
        assertEquals(View.INVISIBLE, submit.getVisibility());
        // With no box checked, Submit does not advance.
        submit.performClick();
        assertEquals(2, shown());
        ((CheckBox) option("Knife")).setChecked(true);
        tap("Submit");
        ((CheckBox) option("Story")).setChecked(true);
        ((CheckBox) option("Arena")).setChecked(true);
        tap("Submit");
        assertEquals(4, shown());
    }

    @Test
    public void openEndedQuestionNeedsAHeadlineAndAFavourite() throws Exception {
        openRewardedAndAccept();
        answerToTheOpenEndedQuestion();
        tap("Next");
        // Next with no headline typed only shows a toast.
        assertEquals("Please type in atleast one headline in order to continue", ShadowToast.getTextOfLatestToast());
        ((EditText) question().findViewWithTag("edit_text_option_2")).setText("Zombies ahead");
        tap("Next");
        assertEquals("You must choose atleast one headline as favorite in order to continue", ShadowToast.getTextOfLatestToast());
        // Nothing is stored while either check fails.
        assertEquals("", prefs.getString("pending_survey_string", ""));
        question().findViewWithTag("tick_2").performClick();
        tap("Next");
        // The typed headline lands in the second field between separators.
        assertTrue(prefs.getString("pending_survey_string", "").contains("#-#Zombies ahead#-#"));
    }

    @Test
    public void demographicsScreenFollowsTheLastAnswerAndFinishes() throws Exception {
        open("C", "main_menu");
        for (int i = 1; i < 14; i++) {
            // Checkbox pages need a checked box and Submit; other pages take "Answer 1"; each
            // answer moves one page on.
            if (question().getChildAt(1) instanceof CheckBox) {
                ((CheckBox) question().getChildAt(1)).setChecked(true);
                tap("Submit");
            } else {
                tap("Answer 1");
            }
            assertEquals(i, shown());
        }
        tap("Answer 1");
        assertEquals(14, shown());
        // The last answer opens the demographics page, page 14, without storing yet.
        assertEquals("", prefs.getString("pending_survey_string", ""));
        // Choosing f2 stores gender F, age 25 and the 14 answers, then reports completion with
        // reward 0.
        survey.findViewById(R.id.f2).performClick();
        assertEquals("F", prefs.getString("gender", ""));
        assertEquals("25", prefs.getString("age", ""));
        assertEquals(14, new JSONObject(prefs.getString("pending_survey_string", "")).getJSONArray("questions").length());
        assertEquals("complete main_menu 0  false", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void uploadPopupEndsInSuccessOrFailureAlert() throws Exception {
        // With this flag set, finishing shows an upload dialog that closes on the server's answer.
        prefs.edit().putString("show_upload_popup", "yes").commit();
        openRewardedAndAccept();
        tap("Not at all");
        waitFor(() -> !survey.uploadDialog.isShowing());
        assertEquals("Success !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clears the recorded alert so the second read sees only the new one.
        ShadowAlertDialog.reset();
        openRewardedAndAccept();
        // The server is down for the second upload, which ends in the failure alert.
        server.stop();
        tap("Not at all");
        waitFor(() -> !survey.uploadDialog.isShowing());
        assertEquals("Failure !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void crossAndBackKeyCloseWithoutStoring() throws Exception {
        openRewardedAndAccept();
        tap("Yes");
        // The cross closes the screen after a delay, hence the two idle seconds before checking.
        survey.findViewById(R.id.crossButton).performClick();
        shadowOf(survey.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(survey.isFinishing());
        survey.onBackPressed();
        // Cross and back key each report closed, and nothing is stored.
        assertEquals(Arrays.asList("displayed level_end", "closed level_end", "closed level_end"), listener.events);
        assertEquals("", prefs.getString("pending_survey_string", ""));
    }
}
