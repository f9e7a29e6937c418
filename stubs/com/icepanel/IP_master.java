/*
 * Stand-in for the ad mediation, push and survey host. No ad network or push service is here:
 * loading ads reports them loaded, showing one hands over a placeholder box with the word "Ad",
 * no rewarded video is ever available, and push registration and the heartbeat only log. The
 * survey part is real: it hands on to the project's survey SDK (com.jaldevel.sdk) and is its
 * listener. A notification it is asked for is posted as a plain one that opens the activity.
 */
package com.icepanel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldevel.sdk.Jaldevel;
import com.jaldevel.sdk.JaldevelListener;

public abstract class IP_master implements JaldevelListener {
    private static final String TAG = "IP_master";
    /* the survey SDK's ids, set by the game before the host is made */
    public static String jaldevelPublisherKey = "";
    public static String jaldevelAppId = "";

    private final Activity activity;
    private Jaldevel jaldevel;
    private int notificationSmallIcon;
    private int msgLevel;

    public IP_master(Activity activity) {
        this.activity = activity;
    }

    public abstract void onAdLoaded(String adType);

    public abstract void onInterstitialAdShown(String adType);

    public abstract void onRectangleAdShown(String adType, RelativeLayout adView);

    public abstract void onAdClicked(String adType);

    public abstract void onAdDissmissed(String adType);

    public abstract void onAdFailedToLoad(String adType);

    public abstract void onRewardedVideoCompletion(String adType, int rewardAmount);

    public abstract void onRewardedSurveyCompletion(String adType, int rewardAmount, String currency, String transactionId);

    public abstract void onReceivingNotification(String notifType, String functionName, String userDefaultKey,
                                                 String userDefaultValue, String param1, String param2, String param3);

    public void setMsgLevel(int level) {
        msgLevel = level;
    }

    public void setJaldevelEnabled(boolean enabled) {
        jaldevel = enabled ? new Jaldevel(activity, jaldevelPublisherKey, jaldevelAppId, this) : null;
    }

    public void setAdcolony(boolean enabled) {
        log("AdColony " + enabled);
    }

    public void setAdmobEnabled(boolean enabled) {
        log("AdMob " + enabled);
    }

    public void setChartboost(boolean enabled) {
        log("Chartboost " + enabled);
    }

    public void setNotificationSmallIcon(int icon) {
        notificationSmallIcon = icon;
    }

    public void getRegistered() {
        log("push registration: no push service here");
    }

    public void loadAds() {
        onAdLoaded("rectangle");
    }

    public void showAds() {
        TextView box = new TextView(activity);
        box.setText("Ad");
        box.setTextColor(Color.WHITE);
        box.setBackgroundColor(Color.rgb(51, 102, 204));
        box.setGravity(Gravity.CENTER);
        RelativeLayout ad = new RelativeLayout(activity);
        ad.addView(box, new RelativeLayout.LayoutParams(300, 250));
        onRectangleAdShown("rectangle", ad);
    }

    public void showChartboostRewardedVideo() {
        onAdFailedToLoad("chartboost");
    }

    public void onResume() {
        log("resumed");
    }

    public void onPause() {
        log("paused");
    }

    public static void clockHeartBeat() {
        Log.d(TAG, "heartbeat");
    }

    public Jaldevel getJaldevel() {
        return jaldevel;
    }

    public String[] getJaldevelLoadedStatus(String location) {
        return jaldevel.getLoadedStatus(location);
    }

    public void showJaldevel(String location) {
        jaldevel.showSurvey(location);
    }

    public void sendNotification(String functionName, String userDefaultKey, String userDefaultValue, String title,
                                 String msg, String tickerText, String imgName, String iconName, String action1,
                                 String action2, String fromNotiString) {
        Notification notification = new Notification.Builder(activity)
                .setSmallIcon(notificationSmallIcon)
                .setContentTitle(title)
                .setContentText(msg)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()), 0))
                .build();
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(title.hashCode(), notification);
    }

    public void jaldevelSurveyFetchFailed(String location, String reason) {
        log("survey at " + location + " not loaded: " + reason);
    }

    public void jaldevelSurveyDisplayed(String location) {
        log("survey shown at " + location);
    }

    public void jaldevelSurveyConfirmationDeclined(String location) {
        log("survey declined at " + location);
    }

    public void jaldevelSurveyClosed(String location) {
        log("survey closed at " + location);
    }

    public void jaldevelSurveyComplete(String location, int rewardValue, String rewardCurrency, String requestToken, boolean rewarded) {
        if (rewarded) {
            onRewardedSurveyCompletion("jaldevel", rewardValue, rewardCurrency, requestToken);
        }
    }

    private void log(String message) {
        if (msgLevel > 0) {
            Log.d(TAG, message);
        }
    }
}
