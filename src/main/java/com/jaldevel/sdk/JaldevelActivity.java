/*
 * Runs a full-screen survey activity. It reads survey settings and a JSON list of questions from
 * the static surveyParams map, builds one themed view per question into a ViewFlipper, and steps
 * through them as options are tapped. Each answer becomes a small JSON object appended to
 * responsesBuffer, and finishSurvey wraps these into responseJson, whose opening part loadSurvey
 * builds. closeSurvey then saves that JSON under a pending key in shared preferences, reports
 * completion through the static listener and starts an upload, either silently or behind a
 * progress dialog. The static fields sharedActivity, listener, surveyParams, appLocation and
 * surveyUploader must be set before the activity starts, because onCreate and showSurvey read them
 * directly.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JaldevelActivity extends Activity {
    /**
     * Receives the displayed, declined, closed and complete callbacks; it is set to null only
     * after a survey finishes normally.
     */
    public static JaldevelListener listener;
    public static int surveyCount;
    /**
     * Placement key: it names the image directory and goes out with every impression and
     * completion callback.
     */
    public static String appLocation;
    /**
     * Used only as the source of the shared preferences in onCreate, so it must be set before this
     * activity is created.
     */
    public static Activity sharedActivity;
    /**
     * Holds the survey as values keyed by name, such as "details", "surveyId" and "testMode"; most
     * reads cast to String, so a non-String value fails with a ClassCastException. It is cleared
     * after a normally completed survey.
     */
    public static Map surveyParams = new HashMap();
    /**
     * Told that the survey was shown, and cleared with the other static state after completion.
     */
    public static SurveyUploader surveyUploader;
    SharedPreferences prefs;
    /**
     * Survey container from R.layout.main; it stays null until loadSurvey runs, and showSurvey,
     * onBackPressed and closeSurvey test it.
     */
    RelativeLayout mainLayout;
    /**
     * Survey-supplied strings: rewardEnabled is compared with "yes", and rewardValue must parse as
     * an int when the reward is reported.
     */
    String rewardEnabled;
    String rewardValue;
    String rewardCurrency;
    /**
     * Encrypted survey id and timestamp, passed back in the completion callback and to the
     * uploader.
     */
    String requestToken;
    /**
     * Set to this in loadSurvey and used as the context for alerts and uploads.
     */
    public Activity activity;
    /**
     * Created hidden in onCreate and shown only when show_upload_popup is not "no".
     */
    ProgressDialog uploadDialog;
    private JSONArray questions;
    private LayoutInflater inflater;
    /**
     * App-private directory from which loadImage reads question images by file name.
     */
    private File locationDir;
    private ViewFlipper questionFlipper;
    private ContextWrapper contextWrapper;
    private int displayRotation;
    /**
     * Milliseconds for the entry and exit animations of the container.
     */
    private int animationDuration = 1000;
    private int slideOffset = 90;
    /**
     * Built in three steps: loadSurvey writes the opening fields ending in a comma with no closing
     * brace, finishSurvey appends the questions array, time and brace, and closeSurvey stores the
     * result.
     */
    private String responseJson = "";
    /**
     * Comma-terminated list of per-question JSON objects, appended by recordResponse.
     */
    private String responsesBuffer = "";
    /**
     * Six percent of the screen width, used as the left and right padding of the flipper and
     * footer.
     */
    private int horizontalPadding;
    /**
     * startTime times the whole survey; questionStartTime is reset after every recorded answer, so
     * each qTime covers one question.
     */
    private long startTime;
    private long questionStartTime;
    /**
     * Chooses the portrait or landscape templates in getQuestionView; it is set from the display
     * rotation at start and from configuration changes afterwards.
     */
    private boolean portraitMode = false;
    /**
     * True when surveyParams has a non-empty testToken; finishSurvey then blanks responseJson.
     */
    private boolean hasTestToken = false;
    private String questionTextColor = "#000000";
    private String optionTextColor = "";
    private String buttonColor = "";
    private String backgroundColor = "";
    /**
     * Number of the tick chosen in checkmarkSelected, 1 to 6. A value of 0 means none is chosen,
     * and this stops theme 13 from advancing.
     */
    private int favoriteChoice = 0;
    /**
     * Static, so the values carry over to the next instance of the activity until loadSurvey sets
     * them again from the enforceDemographics setting.
     */
    private static boolean enforceDemographics;
    private static boolean demographicsActive;
    /**
     * Full-screen layer that consumes every touch it receives.
     */
    private RelativeLayout touchLayout;

    /**
     * Set to true once closeSurvey starts.
     */
    boolean finished = false;


    /**
     * Builds the screen. It loads preferences, prepares the hidden upload dialog and the touch
     * layer, and fills the flipper through loadSurvey. It then shows either the reward
     * confirmation or the survey itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences come from the host activity rather than this one, so sharedActivity must be
        // non-null here.
        prefs = sharedActivity.getSharedPreferences(SurveyManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        touchLayout = new RelativeLayout(this);
        touchLayout.setLayoutParams(ScreenUtils.createLayoutParams(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));

        // The dialog is created up front and cannot be cancelled, so closeSurvey and the Retry
        // button only need to set its text and show it.
        uploadDialog = new ProgressDialog(JaldevelActivity.this);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.hide();

        ScreenUtils.init(this);

        // R.layout.main must be in place before loadSurvey, which looks up the flipper, container,
        // cross button and footer in it.
        setContentView(R.layout.main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Integer percentage: a 1080 pixel wide screen gives 1080 * 6 / 100 = 64 pixels.
        horizontalPadding = (ScreenUtils.screenWidth * 6) / 100;

        contextWrapper = new ContextWrapper(getApplicationContext());
        // Images for this placement are read from this directory; getDir creates it when it does
        // not exist.
        locationDir = contextWrapper.getDir("location_" + appLocation, Context.MODE_PRIVATE);

        displayRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Rotation 0 or 180 counts as portrait; 90 and 270 leave portraitMode false.
        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            portraitMode = true;
        }

        // loadSurvey sets rewardEnabled, rewardValue and rewardCurrency and fills questionFlipper,
        // all used just below, so it must run first.
        loadSurvey();

        // Stored as a string; any value other than "true", in any letter case, skips the
        // confirmation screen.
        String confirmDisplay = prefs.getString("incentiveConfirmationDisplay", "true");
        if (rewardEnabled.equalsIgnoreCase("yes") && confirmDisplay.equalsIgnoreCase("true")) {
            View confirmView;
            if (portraitMode) {
                confirmView = inflater.inflate(R.layout.template_port_confirm_reward, null);
            } else {
                confirmView = inflater.inflate(R.layout.template_port_confirm_reward_landscape, null);
            }

            TextView rewardText = (TextView) confirmView.findViewById(R.id.question_text);
            // The question count is the flipper's child count, which includes the demographics
            // screen when it was added.
            rewardText.setText("Would you like to answer a short survey of " + questionFlipper.getChildCount() + " questions and earn " + rewardValue + " free " + rewardCurrency + " ?");
            rewardText.setTextSize(ScreenUtils.textSizeUnit * 1.2f);
            rewardText.setTypeface(ScreenUtils.typeface);
            ((TextView) confirmView.findViewById(R.id.option_one)).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
            ((TextView) confirmView.findViewById(R.id.option_one)).setTypeface(ScreenUtils.typeface);
            ((TextView) confirmView.findViewById(R.id.option_two)).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
            ((TextView) confirmView.findViewById(R.id.option_two)).setTypeface(ScreenUtils.typeface);

            // Replacing the content view hides the survey; startSurvey later restores
            // R.layout.main and rebuilds every question view.
            setContentView(confirmView, ScreenUtils.createLayoutParams(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight));
        } else {
            // Without a confirmation the survey appears at once; loadSurvey has already set
            // mainLayout, so the entry animation runs.
            showSurvey(false);
        }

        // Returning true consumes the touch, so taps landing on this layer do nothing.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // Index 0 places the layer behind the other children, so it only gets touches that none of
        // them handle.
        mainLayout.addView(touchLayout, 0);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the flag changes. Views already in the flipper keep their orientation, and the new
     * value applies to views built later, as when startSurvey reloads.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitMode = false;

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitMode = true;

        }

    }

    /**
     * Handler for the confirmation screen. It restores the main layout, rebuilds all question
     * views into the new flipper and shows the survey with forceShow set.
     */
    public void startSurvey(View view) {
        setContentView(R.layout.main);

        loadSurvey();
        showSurvey(true);

    }

    /**
     * Starts both timers and reports the impression to the listener and to the server. It then
     * marks the placement as shown through surveyUploader and slides the container in.
     */
    private void showSurvey(boolean forceShow) {
        startTime = System.currentTimeMillis();
        questionStartTime = System.currentTimeMillis();

        if (mainLayout != null || forceShow) {


            listener.jaldevelSurveyDisplayed(appLocation);

            // The impression fields are serialized to JSON and encrypted. The map is then cleared
            // and reused to carry only that ciphertext under the key "q".
            Map impressionParams = new HashMap();
            impressionParams.put("purpose", "upload-survey-impression");
            impressionParams.put("app_location", appLocation);
            impressionParams.put("survey_id", surveyParams.get("surveyId") + "");
            impressionParams.put("publisher_key", prefs.getString("publisher_key", ""));
            impressionParams.put("app_id", prefs.getString("app_id", ""));
            impressionParams.put("country_code", prefs.getString("country_code", "NOT_SET"));

            String param = RequestEncoder.toJson(impressionParams);
            param = RequestEncoder.encrypt(param, "IMPRESS_KEY_0000");
            HttpPostTask impressionTask = new ImpressionPostTask(this);
            impressionParams.clear();
            impressionParams.put("q", param);
            impressionTask.params = impressionParams;
            impressionTask.execute(new String[]{"https://sdk.example/api_sdk/api.php"});

            surveyUploader.updateSurveyStatus(appLocation, "false");

            AnimationSet as = new AnimationSet(false);

            // Starts 110 percent of the width off the left edge; on a 1080 pixel screen it moves
            // from -1188 to 0 over one second.
            TranslateAnimation tas = new TranslateAnimation(-ScreenUtils.screenWidth * 110 / 100, 0, 0, 0);
            tas.setDuration(animationDuration);

            // Runs together with the slide in one set; the set was built with false, so each
            // animation keeps its own interpolator.
            ScaleTranslateAnimation sas = new ScaleTranslateAnimation(slideOffset, 0, ScreenUtils.screenWidth * 90 / 100, ScreenUtils.screenHeight * 50 / 100, 0, false);
            sas.setDuration(animationDuration);
            as.addAnimation(sas);
            as.addAnimation(tas);

            mainLayout.startAnimation(as);
        }

    }

    /**
     * Reads every setting from surveyParams, starts responseJson and sizes the fixed parts of the
     * layout. It adds one view per question to the flipper, then the demographics screen when that
     * applies. It finishes the activity if the question list is not valid JSON.
     */
    private void loadSurvey() {
        questionFlipper = (ViewFlipper) findViewById(R.id.vf);
        // On every setDisplayedChild the new question slides in from the right and the old one
        // leaves to the left.
        questionFlipper.setInAnimation(this, R.anim.in_from_right);
        questionFlipper.setOutAnimation(this, R.anim.out_to_left);
        questionFlipper.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // When a question has finished sliding in, the gravity in its FrameLayout parameters is
        // set to centered.
        questionFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View v = questionFlipper.getCurrentView();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v
                        .getLayoutParams();
                lp.gravity = Gravity.CENTER;
            }
        });
        activity = this;

        questionTextColor = (String) surveyParams.get("qTextColor");
        optionTextColor = (String) surveyParams.get("oTextColor");
        buttonColor = (String) surveyParams.get("customBtnColor");
        backgroundColor = (String) surveyParams.get("customBgColor");
        rewardEnabled = (String) surveyParams.get("rewardEnable");
        rewardValue = (String) surveyParams.get("rewardValue");
        rewardCurrency = (String) surveyParams.get("rewardCurrency");

        // Only an empty testToken counts as no token; any other text turns test-token handling on.
        if (((String) surveyParams.get("testToken")).equalsIgnoreCase("")) {
            hasTestToken = false;

        } else {
            hasTestToken = true;
        }

        String surveyType = (String) surveyParams.get("surveyType");
        Date date = new Date();

        // The token text is the survey id, then "_00_", then Timestamp.toString, which has the
        // form yyyy-mm-dd hh:mm:ss.fffffffff.
        String tokenString = surveyParams.get("surveyId") + "_00_" + new Timestamp(date.getTime());

        requestToken = RequestEncoder.encrypt(tokenString, "TOKEN_KEY_000000");
        // The encrypted text may contain line breaks. Each run of CR or LF becomes the two
        // characters backslash and n, so the token stays on one line inside the JSON string built
        // below.
        requestToken = requestToken.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");

        // Static colors on the button and checkbox classes, set before any question view is
        // inflated below.
        CustomButton.buttonColor = buttonColor;
        CustomButton.textColor = optionTextColor;

        CustomCheckBox.textColor = "#000000";


        // Values are inserted as they are between quotes. The fragment ends with a comma and no
        // closing brace because finishSurvey appends the questions array, surveyTime and the
        // brace.
        responseJson = "{" +
                "    \"surveyID\"        :   \"" + surveyParams.get("surveyId") + "\"," +
                "   \"app_location\"    :   \"" + JaldevelActivity.appLocation + "\"," +
                "   \"requestTokenId\"  :   \"" + requestToken + "\"," +
                "   \"rewardValue\"     :   \"" + rewardValue + "\"," +
                "   \"rewardCurrency\"  :   \"" + rewardCurrency + "\"," +
                "   \"surveyCadre\"     :   \"" + surveyType + "\"," +
                "";

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayoutContainer);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as an
        // empty string.
        mainLayout.setBackgroundColor(Color.parseColor(backgroundColor));

        // The close button is a square 5 percent of the screen height; on a 1920 pixel screen it
        // is 96 by 96.
        ImageView crossButton = (ImageView) findViewById(R.id.crossButton);
        ViewGroup.LayoutParams lp = crossButton.getLayoutParams();
        lp.height = 5 * ScreenUtils.screenHeight / 100;
        lp.width = lp.height;
        crossButton.setLayoutParams(lp);

        // The flipper takes 90 percent of the height (1728 of 1920), and the footer below takes 5
        // percent.
        lp = questionFlipper.getLayoutParams();
        lp.height = 90 * ScreenUtils.screenHeight / 100;
        questionFlipper.setLayoutParams(lp);


        TextView footer = (TextView) findViewById(R.id.label_powered_by_jaldevel);
        footer.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        lp = footer.getLayoutParams();
        lp.height = 5 * ScreenUtils.screenHeight / 100;
        footer.setLayoutParams(lp);
        footer.setTextSize(ScreenUtils.textSizeUnit * 1.0f);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String totalNoOfQuestions = (String) surveyParams.get("total_no_questions");
        Integer.parseInt(totalNoOfQuestions);

        try {
            // A parse failure finishes the activity and returns before any question view or the
            // demographics screen is added.
            questions = new JSONArray((String) surveyParams.get("details"));
        } catch (JSONException e1) {
            questions = null;
            e1.printStackTrace();
            finish();
            return;
        }

        // Cleared when any question object cannot be read; in that case the demographics screen is
        // left out.
        boolean success = true;

        // Views are added in list order, so flipper index i holds the question at position i + 1.
        // showNextQuestion relies on this when it moves by question number.
        for (int i = 0; i < questions.length(); i++) {


            try {
                JSONObject j = questions.getJSONObject(i);
                View queView = getQuestionView(j);

                questionFlipper.addView(queView);

            } catch (JSONException e) {
                e.printStackTrace();
                success = false;

            }
        }

        // "yes", in any letter case, turns on the demographics screen after the last question.
        if (((String) surveyParams.get("enforceDemographics")).equalsIgnoreCase("yes")) {
            enforceDemographics = true;

        } else {
            enforceDemographics = false;

        }

        if (enforceDemographics) {
            demographicsActive = true;
        } else {
            demographicsActive = false;
        }

        // The demographics screen is always the last child, which recordResponse shows once the
        // last question is answered.
        if (success && demographicsActive) {
            questionFlipper.addView(addDemographicScreen());
        }

    }

    /**
     * Picks a portrait or landscape template by surveyThemeNo, fills in the question text, images
     * and option tags, and returns the view. Each option view gets a String[10] tag holding the
     * option text, its id from optsSequence, the whole optsSequence, the question number, the
     * theme number and the next question number. showNextQuestion and readTemplateResponse read
     * these back.
     */
    public View getQuestionView(JSONObject questionJson) {
        View question = new View(this);
        int themeNo = 0;
        int questionNo = 1;
        String question_str = "";
        JSONArray options = null;
        JSONArray optionNextQues = null;
        String optsSequence = "";
        String imageString = "";

        try {
            themeNo = questionJson.getInt("surveyThemeNo");
            questionNo = questionJson.getInt("questionNo");
            // A missing key calls finish() and returns the blank view.
            question_str = questionJson.getString("question");
            options = questionJson.getJSONArray("options");
            optionNextQues = questionJson.getJSONArray("optionNextQues");
            optsSequence = questionJson.getString("optsSequence");
            imageString = questionJson.getString("image1");

        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return question;
        }

        // Set for the open-ended and image themes (13, 19 and 22 to 25), which get smaller
        // question text.
        boolean heightAdjustmentRequired = false;

        if (portraitMode) {

            // Themes 4, 5 and 22 to 25 show image1 as the question image; theme 9 shows two image
            // options whose file names are op1 and op2.
            switch (themeNo) {
                case 1:
                    question = inflater.inflate(R.layout.template_port_1, null);
                    break;

                case 2:
                    question = inflater.inflate(R.layout.template_port_2, null);
                    break;

                case 3:
                    question = inflater.inflate(R.layout.template_port_3, null);
                    break;

                case 4:
                    question = inflater.inflate(R.layout.template_port_4, null);

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    break;

                case 5:
                    question = inflater.inflate(R.layout.template_port_5, null);

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    break;

                case 6:
                    question = inflater.inflate(R.layout.template_port_6, null);
                    break;

                case 7:
                    question = inflater.inflate(R.layout.template_port_7, null);
                    break;

                case 9:
                    question = inflater.inflate(R.layout.template_port_9, null);
                    try {
                        // The file names come from the first two option objects; if one is missing
                        // the activity finishes, but the view is still returned.
                        loadImage(question.findViewById(R.id.image_option_1), options.getJSONObject(0).getString("op1"));
                        loadImage(question.findViewById(R.id.image_option_2), options.getJSONObject(1).getString("op2"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                    break;

                case 12:
                    question = inflater.inflate(R.layout.template_port_12, null);
                    break;

                case 13:
                    question = inflater.inflate(R.layout.template_port_13, null);
                    heightAdjustmentRequired = true;
                    break;

                case 14:
                    question = inflater.inflate(R.layout.template_port_14, null);


                    // Multi-select themes have a separate submit view whose tag holds "Submit",
                    // response "0" and a default next question of "-1". The first op1NextQ
                    // replaces that default when it exists.
                    String[] data1 = new String[10];
                    data1[0] = "Submit";
                    data1[1] = "0";

                    data1[2] = optsSequence;
                    data1[3] = questionNo + "";
                    data1[4] = themeNo + "";
                    data1[5] = "-1";


                    try {
                        data1[5] = optionNextQues.getJSONObject(0).getString("op1NextQ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The lookup finds the submit view by its string tag, and setTag replaces that
                    // tag with the data array, so later lookups for "option_8" no longer match it.
                    View oneSubmit = question.findViewWithTag("option_" + 8);
                    oneSubmit.setTag(data1);
                    break;

                case 15:
                case 16:
                case 17:

                    if (themeNo == 15) {
                        question = inflater.inflate(R.layout.template_port_15, null);
                    } else if (themeNo == 16) {
                        question = inflater.inflate(R.layout.template_port_16, null);
                    } else if (themeNo == 17) {
                        question = inflater.inflate(R.layout.template_port_17, null);
                    }

                    // Same steps as theme 14, except that the submit view carries the tag
                    // option_6.
                    String[] data = new String[10];
                    data[0] = "Submit";
                    data[1] = "0";

                    data[2] = optsSequence;
                    data[3] = questionNo + "";
                    data[4] = themeNo + "";
                    data[5] = "-1";


                    try {
                        data[5] = optionNextQues.getJSONObject(0).getString("op1NextQ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    View submitView = question.findViewWithTag("option_" + 6);
                    submitView.setTag(data);
                    break;

                case 19:
                    question = inflater.inflate(R.layout.template_port_19, null);

                    heightAdjustmentRequired = true;
                    break;

                case 20:
                    question = inflater.inflate(R.layout.template_port_20, null);
                    break;

                case 22:
                case 23:
                case 24:
                case 25:
                    if (themeNo == 22) {
                        question = inflater.inflate(R.layout.template_port_22, null);
                    } else if (themeNo == 23) {
                        question = inflater.inflate(R.layout.template_port_23, null);
                    } else if (themeNo == 24) {
                        question = inflater.inflate(R.layout.template_port_24, null);
                    } else if (themeNo == 25) {
                        question = inflater.inflate(R.layout.template_port_25, null);
                    }

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    heightAdjustmentRequired = true;
                    break;

            }

        } else { // in landscape mode

            // Landscape uses the same theme numbers and per-theme steps as portrait, with the land
            // layouts.
            switch (themeNo) {
                case 1:
                    question = inflater.inflate(R.layout.template_land_1, null);
                    break;

                case 2:
                    question = inflater.inflate(R.layout.template_land_2, null);
                    break;

                case 3:
                    question = inflater.inflate(R.layout.template_land_3, null);
                    break;

                case 4:
                    question = inflater.inflate(R.layout.template_land_4, null);

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    break;

                case 5:
                    question = inflater.inflate(R.layout.template_land_5, null);

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    break;

                case 6:
                    question = inflater.inflate(R.layout.template_land_6, null);
                    break;

                case 7:
                    question = inflater.inflate(R.layout.template_land_7, null);
                    break;

                case 9:
                    question = inflater.inflate(R.layout.template_land_9, null);
                    try {
                        loadImage(question.findViewById(R.id.image_option_1), options.getJSONObject(0).getString("op1"));
                        loadImage(question.findViewById(R.id.image_option_2), options.getJSONObject(1).getString("op2"));


                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();

                    }
                    break;

                case 12:
                    question = inflater.inflate(R.layout.template_land_12, null);
                    break;

                case 13:
                    question = inflater.inflate(R.layout.template_land_13, null);
                    heightAdjustmentRequired = true;
                    break;

                case 14:
                    question = inflater.inflate(R.layout.template_land_14, null);


                    String[] data1 = new String[10];
                    data1[0] = "Submit";
                    data1[1] = "0";

                    data1[2] = optsSequence;
                    data1[3] = questionNo + "";
                    data1[4] = themeNo + "";
                    data1[5] = "-1";


                    try {
                        data1[5] = optionNextQues.getJSONObject(0).getString("op1NextQ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    View oneSubmit = question.findViewWithTag("option_" + 8);
                    oneSubmit.setTag(data1);
                    break;

                case 15:
                case 16:
                case 17:

                    if (themeNo == 15) {
                        question = inflater.inflate(R.layout.template_land_15, null);
                    } else if (themeNo == 16) {
                        question = inflater.inflate(R.layout.template_land_16, null);
                    } else if (themeNo == 17) {
                        question = inflater.inflate(R.layout.template_land_17, null);
                    }

                    String[] data = new String[10];
                    data[0] = "Submit";
                    data[1] = "0";

                    data[2] = optsSequence;
                    data[3] = questionNo + "";
                    data[4] = themeNo + "";
                    data[5] = "-1";


                    try {
                        data[5] = optionNextQues.getJSONObject(0).getString("op1NextQ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    View submitView = question.findViewWithTag("option_" + 6);
                    submitView.setTag(data);
                    break;

                case 19:
                    question = inflater.inflate(R.layout.template_land_19, null);

                    heightAdjustmentRequired = true;
                    break;

                case 20:
                    question = inflater.inflate(R.layout.template_land_20, null);
                    break;

                case 22:
                case 23:
                case 24:
                case 25:
                    if (themeNo == 22) {
                        question = inflater.inflate(R.layout.template_land_22, null);
                    } else if (themeNo == 23) {
                        question = inflater.inflate(R.layout.template_land_23, null);
                    } else if (themeNo == 24) {
                        question = inflater.inflate(R.layout.template_land_24, null);
                    } else if (themeNo == 25) {
                        question = inflater.inflate(R.layout.template_land_25, null);
                    }

                    loadImage(question.findViewById(R.id.question_image), imageString);
                    heightAdjustmentRequired = true;
                    break;

            }
        }

        // Wires the checkbox listeners and hides the submit view for themes 14 to 17; other themes
        // are left as inflated.
        doTemplateChecks(themeNo, question);


        ((TextView) question.findViewById(R.id.question_text)).setText(question_str);
        ((TextView) question.findViewById(R.id.question_text)).setTextColor(Color.parseColor(questionTextColor));

        // Open-ended and image themes use 1.5 text size units and all others use 2.1, so long
        // headings fit beside inputs and images.
        if (heightAdjustmentRequired) {
            ((TextView) question.findViewById(R.id.question_text)).setTextSize(ScreenUtils.textSizeUnit * 1.5f);

        } else {
            ((TextView) question.findViewById(R.id.question_text)).setTextSize(ScreenUtils.textSizeUnit * 2.1f);


        }

        try {

            // The option count comes from optsSequence. For "3,1,2" the loop runs three times:
            // option_1 gets the text of op1 with id "3", option_2 gets op2 with id "1", and
            // option_3 gets op3 with id "2". Each option reads its next question from the matching
            // opNNextQ entry.
            for (int i = 0; i < optsSequence.split(",").length; i++) {
                String[] data = new String[10];
                data[0] = options.getJSONObject(i).getString("op" + (i + 1));
                data[1] = optsSequence.split(",")[i];
                data[2] = optsSequence;
                data[3] = questionNo + "";
                data[4] = themeNo + "";
                data[5] = optionNextQues.getJSONObject(i).getString("op" + (i + 1) + "NextQ");

                View optionView = question.findViewWithTag("option_" + (i + 1));
                // setTag replaces the option_N string, so these tag lookups work only once per
                // view.
                optionView.setTag(data);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing option or next-question entry finishes the activity; options tagged before
            // it keep their data arrays.
            finish();
        }

        // Sets the shared typeface on every TextView in the tree, including buttons and
        // checkboxes, since they extend TextView.
        applyTypeface(JaldevelActivity.this, question);
        return question;
    }

    /**
     * For the checkbox themes, treats the children from index 1 to the second-to-last as
     * checkboxes and hides one view: the child at index 8 for theme 14, or the last child for
     * themes 15 to 17. Each question gets its own one-element counter array, which all of its
     * checkbox listeners share along with this activity.
     */
    public void doTemplateChecks(int themeNo, View question) {
        switch (themeNo) {
            case 14:
                final int[] counterHolder1 = new int[]{0};
                // The cast requires the template root to be a ViewGroup whose children in that
                // index range are all CheckBoxes.
                ViewGroup vg1 = (ViewGroup) question;
                int childCount1 = vg1.getChildCount();

                for (int i = 1; i < childCount1 - 1; i++) {
                    CheckBox o1 = (CheckBox) vg1.getChildAt(i);
                    o1.setOnCheckedChangeListener(new ExclusiveCheckListener(this, counterHolder1));
                }

                vg1.getChildAt(8).setVisibility(View.INVISIBLE);

                break;

            case 15:
            case 16:
            case 17:

                final int[] counterHolder = new int[]{0};
                ViewGroup vg = (ViewGroup) question;
                int childCount = vg.getChildCount();

                vg.getChildAt(childCount - 1).setVisibility(View.INVISIBLE);

                for (int i = 1; i < childCount - 1; i++) {
                    CheckBox o1 = (CheckBox) vg.getChildAt(i);

                    o1.setOnCheckedChangeListener(new ChoiceCheckListener(this, counterHolder));
                }

                break;
        }
    }

    /**
     * The argument is the tapped view, so its tag array gives the theme. For themes 14 to 17 it
     * collects every checked sibling checkbox and joins their texts and ids with "#:#". For
     * single-choice themes it returns the tapped view's own text and id. It returns {"error", ""}
     * for an unknown theme or any failure.
     */
    private static String[] readTemplateResponse(View question) {

        String[] temp = (String[]) question.getTag();

        String[] response = {"", ""};

        ViewGroup vg = (ViewGroup) question.getParent();
        int childCount = vg.getChildCount();

        switch (Integer.parseInt(temp[4])) {
            case 14:

            case 15:

            case 16:

            case 17:
                try {
                    for (int i = 1; i < childCount - 1; i++) {
                        CheckBox o1 = (CheckBox) vg.getChildAt(i);

                        if (o1.isChecked()) {
                            String[] tag = (String[]) o1.getTag();
                            // Each checked value is put in front, so the result lists them in
                            // reverse child order: checking A then C gives "C#:#A#:#" before
                            // trimming.
                            response[0] = tag[0].trim() + "#:#" + response[0];
                            response[1] = tag[1].trim() + "#:#" + response[1];

                        }
                    }

                    // Drops the trailing "#:#" (three characters). With nothing checked the string
                    // is empty, substring(0, -3) throws, and the catch turns the result into
                    // "error", which keeps showNextQuestion on the same question.
                    response[0] = response[0].substring(0,
                            response[0].length() - 3);
                    response[1] = response[1].substring(0,
                            response[1].length() - 3);

                } catch (Exception e) {
                    e.printStackTrace();
                    response[0] = "error";
                    response[1] = "";
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 12:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:

                try {
                    final String[] tags = (String[]) question.getTag();
                    response[0] = tags[0];
                    response[1] = tags[1];

                } catch (Exception e) {
                    e.printStackTrace();
                    response[0] = "error";
                    response[1] = "";
                }

                break;

            default:

                response[0] = "error";
                response[1] = "";
                break;

        }

        return response;
    }

    /**
     * Always inflates the portrait layout. It colors the gender heading and sizes the labels and
     * the age value and caption inside each of the twelve buttons m1 to m6 and f1 to f6.
     */
    public View addDemographicScreen() {
        View demographic = inflater.inflate(R.layout.template_port_demographics_buttonstyle, null);


        ((TextView) demographic.findViewById(R.id.question_text_gender)).setTextColor(Color.parseColor(questionTextColor));

        ((TextView) demographic.findViewById(R.id.question_text_gender)).setTextSize(ScreenUtils.textSizeUnit * 2.4f);
        ((TextView) demographic.findViewById(R.id.maleLabel)).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) demographic.findViewById(R.id.femaleLabel)).setTextSize(ScreenUtils.textSizeUnit * 1.8f);

        ((TextView) (demographic.findViewById(R.id.m1)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m1)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.m2)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m2)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.m3)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m3)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.m4)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m4)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.m5)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m5)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.m6)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.m6)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f1)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f1)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f2)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f2)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f3)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f3)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f4)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f4)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f5)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f5)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);
        ((TextView) (demographic.findViewById(R.id.f6)).findViewWithTag("ageValue")).setTextSize(ScreenUtils.textSizeUnit * 1.8f);
        ((TextView) (demographic.findViewById(R.id.f6)).findViewWithTag("textBelow")).setTextSize(ScreenUtils.textSizeUnit * 1.2f);


        return demographic;


    }

    /**
     * Maps the tapped button to a gender and the starting age of its bracket, so m3 gives "M" and
     * "35". It saves both to preferences and completes the survey. Any other view keeps "NOT_SET"
     * for both.
     */
    public void finishSurveyAfterDemographicsScreen(View view) {

        String gender = "NOT_SET";
        String age = "NOT_SET";

        if (view.getId() == R.id.m1) {
            gender = "M";
            age = "18";
        } else if (view.getId() == R.id.m2) {
            gender = "M";
            age = "25";
        } else if (view.getId() == R.id.m3) {
            gender = "M";
            age = "35";
        } else if (view.getId() == R.id.m4) {
            gender = "M";
            age = "45";
        } else if (view.getId() == R.id.m5) {
            gender = "M";
            age = "55";
        } else if (view.getId() == R.id.m6) {
            gender = "M";
            age = "65";
        } else if (view.getId() == R.id.f1) {
            gender = "F";
            age = "18";
        } else if (view.getId() == R.id.f2) {
            gender = "F";
            age = "25";
        } else if (view.getId() == R.id.f3) {
            gender = "F";
            age = "35";
        } else if (view.getId() == R.id.f4) {
            gender = "F";
            age = "45";
        } else if (view.getId() == R.id.f5) {
            gender = "F";
            age = "55";
        } else if (view.getId() == R.id.f6) {
            gender = "F";
            age = "65";
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("gender", gender);
        edit.putString("age", age);
        // commit writes synchronously, so both values are stored before finishSurvey runs.
        edit.commit();

        finishSurvey();
    }

    /**
     * Click handler for options and submit views. It reads the tag array, checks theme 13 input,
     * builds the answer text, records it and moves the flipper. An empty next value goes to the
     * following question, "-1" ends the questions, and any other number jumps to that question.
     */
    public void showNextQuestion(View v) {

        int question_no;
        String theme_id = "";
        String options_sequence = "";
        String finalResponse = "";
        String nq = "";
        String response = "";

        // Tag layout: index 1 is the option id, 2 the option order, 3 the 1-based question number,
        // 4 the theme, and 5 the next question.
        String[] temp = (String[]) v.getTag();

        response = temp[1];

        options_sequence = temp[2];
        question_no = Integer.parseInt(temp[3]);
        theme_id = temp[4];
        nq = temp[5];

        if (theme_id.equalsIgnoreCase("13")) {

            // The edit fields are siblings of the tapped view, so only the parent's direct
            // children are checked.
            ViewGroup viewGroup = ((ViewGroup) v.getParent());
            boolean emptyFlag = true;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View viewChild = viewGroup.getChildAt(i);

                if (viewChild instanceof EditText) {
                    // Spaces are removed before the empty test, so a field holding only spaces
                    // counts as empty.
                    if (!((EditText) viewChild).getText().toString().replace(" ", "").equalsIgnoreCase("")) {
                        emptyFlag = false;
                        break;
                    }
                }

            }

            if (emptyFlag) {
                Toast.makeText(this, "Please type in atleast one headline in order to continue", Toast.LENGTH_LONG).show();
                return;
            }

            if (favoriteChoice == 0) {
                Toast.makeText(this, "You must choose atleast one headline as favorite in order to continue", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (theme_id.equalsIgnoreCase("13")) {
            finalResponse = getOpenEndedTemplateResponse(theme_id, v);
        } else {
            // For single-choice themes this gives the option text and the same id already read
            // into response. For checkbox themes the joined texts and ids replace it.
            String[] templateTags = readTemplateResponse(v);
            if (templateTags[0].equalsIgnoreCase("error")) {
                return;
            }

            finalResponse = templateTags[0];
            response = templateTags[1];
        }

        // On question 2 of 5, with no demographics screen, an empty value gives 2 < 5, so index 2,
        // the third question, is shown. On question 5 the else branch marks it last. With the
        // demographics screen the count is 6, so question 5 moves straight to index 5, that
        // screen.
        if (nq.equalsIgnoreCase("")) {
            if (question_no < questionFlipper.getChildCount()) {

                recordResponse(question_no, theme_id, options_sequence, response, finalResponse, false);

                questionFlipper.setDisplayedChild(question_no);

            } else {
                recordResponse(question_no, theme_id, options_sequence, response, finalResponse, true);

            }

        } else if (nq.equalsIgnoreCase("-1")) {
            recordResponse(question_no, theme_id, options_sequence, response, finalResponse, true);

        } else {
            recordResponse(question_no, theme_id, options_sequence, response, finalResponse, false);

            // Next question numbers are 1-based, so "4" shows flipper index 3.
            questionFlipper.setDisplayedChild(Integer.parseInt(nq) - 1);

        }


    }

    /**
     * For theme 13, joins the six fields tagged edit_text_option_1 to 6, putting "#-#" after each,
     * then appends favoriteChoice. Fields "A" and "B" with the rest empty and tick 2 give
     * "A#-#B#-##-##-##-##-#2". Other themes return "".
     */
    public String getOpenEndedTemplateResponse(String themeId, View v) {
        String templateResponseString = "";
        View tempView = (View) v.getParent();

        switch (Integer.parseInt(themeId)) {
            case 13:
                for (int i = 1; i < 7; i++) {
                    EditText editText = (EditText) tempView.findViewWithTag("edit_text_option_" + i);
                    templateResponseString += editText.getText().toString() + "#-#";
                }
                templateResponseString += favoriteChoice;
                break;
        }

        return templateResponseString;
    }

    /**
     * Reports the declined confirmation and ends the activity without recording or uploading
     * anything.
     */
    public void declineSurvey(View v) {
        listener.jaldevelSurveyConfirmationDeclined(appLocation);
        finish();

    }

    /**
     * Stores one answer as a JSON object with its time, theme, option order and response. For the
     * last question it then either shows the demographics screen or finishes the survey.
     */
    private void recordResponse(int queNo, String themeId, String optsSequence, String response, String templateResponseString, boolean questionFlipperLastView) {
        // Time in milliseconds since the previous answer or the survey start; resetting it right
        // away gives the next question its own interval.
        long elapsed = System.currentTimeMillis() - questionStartTime;
        questionStartTime = System.currentTimeMillis();

        Map tempResponse = new HashMap();
        tempResponse.put("qNo", "" + queNo);
        tempResponse.put("qTime", "" + elapsed);
        tempResponse.put("themeNo", themeId);
        tempResponse.put("optsSequence", optsSequence);
        tempResponse.put("response", response);
        tempResponse.put("txtResponse", templateResponseString);
        // imgResponse is always "-" here.
        tempResponse.put("imgResponse", "-");

        String encoded = RequestEncoder.toJson(tempResponse);

        // Each entry ends with a comma; finishSurvey removes the final one.
        responsesBuffer += encoded + ",";

        if (questionFlipperLastView) {
            if (demographicsActive) {
                questionFlipper.setDisplayedChild(questionFlipper.getChildCount() - 1);
            } else {
                finishSurvey();
            }
        }
    }

    /**
     * Closes responseJson with the answers and total time, counts the user outside test mode, and
     * closes the survey normally.
     */
    private void finishSurvey() {
        // Blocks all further touches on the window while the exit animation plays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        long elapsed = System.currentTimeMillis() - startTime;
        // A buffer of {a},{b}, becomes "questions":[{a},{b}], and the fragment then gains
        // "surveyTime":"<ms>"} to form complete JSON.
        responsesBuffer = responsesBuffer.substring(0, responsesBuffer.length() - 1);

        responsesBuffer = "\"questions\":[" + responsesBuffer + "],";

        responseJson += responsesBuffer + "\"surveyTime\":\"" + elapsed + "\"}";

        // user_counter counts completed surveys; testMode "1" leaves it unchanged.
        int userCounter = prefs.getInt("user_counter", 0);

        if (!(((String) surveyParams.get("testMode")).equalsIgnoreCase("1"))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("user_counter", userCounter + 1);
            editor.commit();
        }

        // With a test token the stored response is an empty string, but the survey still closes
        // and reports completion.
        if (hasTestToken) {
            responseJson = "";
        }

        closeSurvey(false);

    }

    /**
     * With a survey loaded, Back counts as a forced close: the listener hears
     * jaldevelSurveyClosed, and nothing is stored or uploaded.
     */
    @Override
    public void onBackPressed() {
        if (mainLayout != null) {
            listener.jaldevelSurveyClosed(appLocation);
            closeSurvey(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the same way as Back and also empties responseJson.
     */
    public void crossButtonClicked(View v) {
        listener.jaldevelSurveyClosed(appLocation);
        responseJson = "";
        closeSurvey(true);
    }

    /**
     * Plays the exit animation and finishes the activity when it ends. On a normal close it also
     * saves the response, reports completion and starts the upload while the animation runs. With
     * mainLayout null it does nothing beyond setting finished.
     */
    private void closeSurvey(final boolean forcedQuit) {
        finished = true;

        if (mainLayout != null) {
            AnimationSet as = new AnimationSet(false);

            // Mirrors the entry: the container moves from 0 to 110 percent of the width to the
            // right, off screen.
            TranslateAnimation tas = new TranslateAnimation(0, ScreenUtils.screenWidth * 110 / 100, 0, 0);
            tas.setDuration(animationDuration);

            ScaleTranslateAnimation sas = new ScaleTranslateAnimation(0, -slideOffset, ScreenUtils.screenWidth * 10 / 100, ScreenUtils.screenHeight * 50 / 100, 0, false);
            sas.setDuration(animationDuration);
            as.addAnimation(sas);
            as.addAnimation(tas);

            mainLayout.startAnimation(as);

            as.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Static state is kept after a forced quit and cleared only after a completed
                    // survey. This runs when the animation ends, after the completion callback
                    // below, so listener is still set when jaldevelSurveyComplete is called.
                    if (!forcedQuit) {

                        if (listener != null) {
                            listener = null;
                        }
                        if (surveyUploader != null) {
                            surveyUploader = null;
                        }
                        surveyParams.clear();
                    }
                    finish();
                }
            });

            if (!forcedQuit) {
                SharedPreferences.Editor editor = prefs.edit();
                // pending_survey_string holds saved responses. If it is empty, this response is
                // stored. Otherwise a save_pending_surveys value other than "no" appends it after
                // a comma, and "no" replaces the old value.
                String previousResponse = prefs.getString("pending_survey_string", "");

                if (previousResponse.equals("")) {
                    editor.putString("pending_survey_string", responseJson);
                } else {
                    if (!prefs.getString("save_pending_surveys", "no").equalsIgnoreCase("no")) {
                        previousResponse += "," + responseJson;
                        editor.putString("pending_survey_string", previousResponse);
                    } else {
                        editor.putString("pending_survey_string", responseJson);
                    }
                }
                editor.commit();

                if (rewardEnabled.equalsIgnoreCase("yes")) {
                    // rewardValue must be an integer string here for the reward to be reported.
                    listener.jaldevelSurveyComplete(appLocation, Integer.parseInt(rewardValue), rewardCurrency, requestToken, true);
                } else {
                    listener.jaldevelSurveyComplete(appLocation, 0, "", requestToken, false);
                }

                // show_upload_popup "no", the default, uploads through SurveyUploader with no UI.
                // Any other value shows the progress dialog and uploads through
                // ResponseUploadTask.
                if (prefs.getString("show_upload_popup", "no").equalsIgnoreCase("no")) {
                    SurveyUploader.uploadSurveyResponse(activity, appLocation, rewardValue, rewardCurrency, requestToken, rewardEnabled);
                } else {
                    uploadDialog.setTitle("Uploading");
                    uploadDialog.setMessage("Please wait while we upload your response");
                    uploadDialog.show();
                    uploadResponse();

                }
            }

        }
    }


    /**
     * Alert that cannot be cancelled. Retry shows the progress dialog again and calls
     * uploadResponse once more, while Quit only dismisses it.
     */
    public void showFailureAlert() {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        uploadDialog.setTitle("Uploading");
                        uploadDialog.setMessage("Please wait while we upload your response");
                        uploadDialog.show();
                        uploadResponse();
                    }
                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                })
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

        alert.setTitle("Failure !");
        alert.setMessage("Sorry, but your response did not get uploaded. Please try again.");
        alert.show();

    }

    /**
     * Alert that cannot be cancelled and closes only with its Ok button.
     */
    public void showSuccessAlert() {
        AlertDialog alert = new AlertDialog.Builder(activity)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                })
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setTitle("Success !");
        alert.setMessage("Thank your for your time. Your response has been uploaded successfully");
        alert.show();
    }

    /**
     * Passes this activity twice, once directly and once through activity, which loadSurvey set to
     * the same object.
     */
    public void uploadResponse() {

        ResponseUploadTask responseUploadTask = new ResponseUploadTask(JaldevelActivity.this, activity);
        responseUploadTask.upload();

    }

    /**
     * Decodes the named file from the placement directory. BitmapFactory.decodeFile returns null
     * when the file is missing or unreadable, which leaves the ImageView empty.
     */
    private void loadImage(View imageView, String imageName) {
        String imagePath = locationDir.getPath() + File.separator + imageName;

        Bitmap b = BitmapFactory.decodeFile(imagePath);
        ((ImageView) imageView).setImageBitmap(b);

    }

    /**
     * Makes the ticks act as a single choice. All six ticks tagged tick_1 to tick_6 under the same
     * parent get the grey image, then the tapped one gets the colored image. Its tag number
     * becomes favoriteChoice, so "tick_4" gives 4.
     */
    public void checkmarkSelected(View currentSelectedItem) {
        for (int i = 1; i < 7; i++) {

            ((ImageView) ((RelativeLayout) currentSelectedItem.getParent()).findViewWithTag("tick_" + i)).setImageResource(R.drawable.blacknwhitetick);

        }

        ((ImageView) currentSelectedItem).setImageResource(R.drawable.coloredtick);

        String option = currentSelectedItem.getTag().toString();
        String option_number = option.split("_")[1];

        favoriteChoice = Integer.parseInt(option_number);

    }

    /**
     * Walks the view tree depth first: ViewGroups are searched, TextViews and their subclasses get
     * the typeface, and other views are skipped. Each level has its own try, so one failure does
     * not stop its siblings.
     */
    private void applyTypeface(Context c, View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyTypeface(c, child);
                }

            } else if (v instanceof TextView) {

                ((TextView) v).setTypeface(ScreenUtils.typeface);
            }
        } catch (Exception e) {
            // failures while applying the font are ignored
        }
    }

}
