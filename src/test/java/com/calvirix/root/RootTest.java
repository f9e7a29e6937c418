/*
 * Drives the game activity root under Robolectric and checks what its statically called entry
 * points do. ShadowRoot replaces root's native callbacks with recorders, so every reward or push
 * meant for the game engine lands in one shared list, which start clears before building a fresh
 * activity. Tests reach root's static methods, private ones included, by reflection and drain the
 * main looper after each call, so work posted to the UI thread has run before any assertion.
 * Survey tests start a local survey server first and stop it in a finally block so a failed
 * assertion cannot leave it running.
 */
package com.calvirix.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.AdPopup;
import com.common.GlobalVariables;
import com.common.MySharedPreference;
import com.common.NotificationService;
import com.icepanel.IP_master;
import com.jaldevel.sdk.JaldevelActivity;
import com.jaldevel.sdk.SurveyTestSupport;
import com.quaritec.terror.zombies.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import example.survey.SurveyServer;

/**
 * The Config line installs ShadowRoot for every test here, so root's native methods are never
 * entered and only leave an entry in natives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootTest.ShadowRoot.class)
public class RootTest {
	/**
	 * Rebuilt before each test; several tests build further root activities, and those share
	 * static state such as MySharedPreference and root.ipMaster with this one.
	 */
	private root game;

	/* records the native calls the game receives */
	@Implements(root.class)
	public static class ShadowRoot extends ShadowActivity {
		/**
		 * Static, so it outlives any one activity and collects from every root built in a test;
		 * each entry is the call's kind plus its argument, such as "video 5".
		 */
		static final List<String> natives = new ArrayList<String>();

		@Implementation
		protected static void nativeRewardUserForVideoAd(int vendor) {
			natives.add("video " + vendor);
		}

		@Implementation
		protected static void nativeRewardUserForSurvey(int val) {
			natives.add("survey " + val);
		}

		@Implementation
		protected static void nativeVideoAdFailed() {
			natives.add("video failed");
		}

		@Implementation
		protected static void nativeRewardUserForDownloadingOurOtherApplication() {
			natives.add("other game");
		}

		@Implementation
		protected static void nativeOurcallFromGCM(String notifType, String functionName, String userDefaultKey,
				String userDefaultValue, String param1, String param2, String param3) {
			// Only functionName and the last parameter are kept, so the call with params "1", "2",
			// "3" and function "giveCoins" records "push giveCoins 3".
			natives.add("push " + functionName + " " + param3);
		}
	}

	@Before
	public void start() {
		// Cleared before the build, because building root can itself record entries, as "other
		// game" when that package is installed.
		ShadowRoot.natives.clear();
		game = Robolectric.buildActivity(root.class).setup().get();
	}

	/* the game calls root's static methods, private ones too, through JNI */
	private static Object call(String name, Object... args) throws Exception {
		// Matches by name and argument count only and takes the first hit; getDeclaredMethods has
		// no guaranteed order, so two overloads with the same count could not be told apart.
		for (Method method : root.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// The null receiver works only for static methods; invoking an instance method
				// this way throws.
				Object result = method.invoke(null, args);
				// Runs whatever the call posted to the main thread, so its effects are visible to
				// the next line.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		// Reached only when no declared method has this name and argument count.
		throw new NoSuchMethodException(name);
	}

	/**
	 * Pops the next activity intent the application started, or null if none; tests also call it
	 * just to discard an intent left queued.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// The next alarm set on the game's AlarmManager, which the start and setNotification
		// schedule.
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void startShowsTheGameWithHiddenAdPopupAndSchedulesTheFirstNotification() {
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		View popup = ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		assertTrue(popup instanceof AdPopup);
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(1, MySharedPreference.getRewardCounter());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm().getType());
		assertEquals(GlobalVariables.NOTIFICATIN_INTERVAL, alarm().getIntervalMs());
		MySharedPreference.setRewardCounter(5);
		Robolectric.buildActivity(root.class).setup();
		assertEquals(5, MySharedPreference.getRewardCounter());
	}

	@Test
	public void setNotificationSchedulesTheServiceThatPostsTheDaysMessage() throws Exception {
		// setNotification(3) stores 3 as the reward counter, and the scheduled alarm's operation
		// targets NotificationService.
		call("setNotification", 3);
		assertEquals(3, MySharedPreference.getRewardCounter());
		assertEquals(NotificationService.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
		// Creating the service posts the day's notification and stops itself; counter 3 picks
		// notifcationMessage3 for the message text.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(970979);
		// contentView is a RemoteViews layout; applying it inflates real views so their texts can
		// be read.
		View shown = notification.contentView.apply(game, null);
		assertEquals(game.getString(R.string.notifcationHeader), text(shown, "lblNotificationHeader"));
		assertEquals(game.getString(R.string.notifcationMessage3), text(shown, "lblNotificationMessage"));
		assertEquals(root.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// With counter 9 the service posts the notification again under the same id but with an
		// empty message.
		MySharedPreference.setRewardCounter(9);
		Robolectric.buildService(NotificationService.class).create();
		notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(970979);
		assertEquals("", text(notification.contentView.apply(game, null), "lblNotificationMessage"));
	}

	private String text(View view, String id) {
		// Looks the view up by its id name through the resources, in the game's own package.
		return ((TextView) view.findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()))).getText().toString();
	}

	@Test
	public void otherGameInstalledIsRewardedOnStartAndResume() {
		// Empty at first, because the other game is not installed during the first build.
		assertTrue(ShadowRoot.natives.isEmpty());
		PackageInfo other = new PackageInfo();
		other.packageName = GlobalVariables.OUR_AD_PACKAGE_NAME;
		shadowOf(game.getPackageManager()).installPackage(other);
		// The new build runs create, start and resume in turn, and with the package installed it
		// rewards once on start and once on resume, hence two entries.
		Robolectric.buildActivity(root.class).setup();
		assertEquals(Arrays.asList("other game", "other game"), ShadowRoot.natives);
	}

	@Test
	public void adsShowInThePopupAndRewardsReachTheGame() throws Exception {
		// Register, load and show in this order; showing puts the ad in the popup and makes the
		// popup visible.
		call("registerOnIcePanel");
		call("loadIcePanelAds");
		call("showIcePanelAds");
		// Reaches the AdPopup at child 0 of the content's second child and takes its ad container.
		RelativeLayout box = ((AdPopup) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0)).adContatinerLayout;
		AdPopup popup = (AdPopup) box.getParent();
		assertEquals(View.VISIBLE, popup.getVisibility());
		// The shown ad is a view whose first child is a TextView reading "Ad", centred in the
		// container.
		assertEquals("Ad", ((TextView) ((ViewGroup) box.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) box.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
		// The popup's second child closes it: the popup hides and the container is emptied.
		popup.getChildAt(1).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(0, box.getChildCount());
		call("showVideoAdOnDemand");
		// videoAdFailed gives the first entry, "video failed"; showVideoAdOnDemand records
		// nothing.
		call("videoAdFailed");
		// Calling ipMaster's listener methods directly shows each one passing its amount or push
		// data on to the matching native.
		root.ipMaster.onRewardedVideoCompletion("chartboost", 5);
		root.ipMaster.onRewardedSurveyCompletion("jaldevel", 7, "coins", "t");
		root.ipMaster.onReceivingNotification("type", "giveCoins", "k", "v", "1", "2", "3");
		assertEquals(Arrays.asList("video failed", "video 5", "survey 7", "push giveCoins 3"), ShadowRoot.natives);
	}

	@Test
	public void surveyThroughRootLoadsShowsAndPaysItsReward() throws Exception {
		SurveyServer server = SurveyTestSupport.startServer();
		try {
			// On a location not yet loaded, showing only starts a fetch, so two calls fetch both
			// locations and no screen opens.
			call("showJaldevelBigSurvey", "level_end");
			call("showJaldevelBigSurvey", "main_menu");
			// Polls until both statuses begin with "true"; callQuietly is used because the lambda
			// cannot throw checked exceptions.
			SurveyTestSupport.waitFor(() -> ((String) callQuietly("getJaldevelBigSurveyStatus", "level_end")).startsWith("true")
					&& ((String) callQuietly("getJaldevelBigSurveyStatus", "main_menu")).startsWith("true"));
			// The status joins the loaded fields with '#': loaded, reward value, currency, reward
			// enable, survey id; main_menu has reward 0 and an empty currency.
			assertEquals("true#0##no#103", call("getJaldevelBigSurveyStatus", "main_menu"));
			assertEquals("true#50#coins#yes#101", call("getJaldevelBigSurveyStatus", "level_end"));
			assertEquals(null, nextStarted());
			// Now the location is loaded, so showing starts JaldevelActivity, built from that
			// started intent.
			call("showJaldevelBigSurvey", "level_end");
			ActivityController<JaldevelActivity> survey = Robolectric.buildActivity(JaldevelActivity.class, nextStarted()).setup();
			survey.get().findViewById(com.jaldevel.sdk.R.id.option_one).performClick();
			((ViewGroup) ((ViewGroup) survey.get().findViewById(com.jaldevel.sdk.R.id.vf)).getChildAt(0)).getChildAt(3).performClick();
			assertEquals(Arrays.asList("survey 50"), ShadowRoot.natives);
		} finally {
			server.stop();
		}
	}

	@Test
	public void surveyStatusTheHostLacksReadsAsNotLoadedAndStartsAFetch() throws Exception {
		SurveyServer server = SurveyTestSupport.startServer();
		try {
			// Replaces the static ipMaster with one whose getJaldevelLoadedStatus returns null, as
			// a host lacking survey status would.
			root.ipMaster = new IP_master(game) {
				public void onAdLoaded(String adType) {}
				public void onInterstitialAdShown(String adType) {}
				public void onRectangleAdShown(String adType, RelativeLayout adView) {}
				public void onAdClicked(String adType) {}
				public void onAdDissmissed(String adType) {}
				public void onAdFailedToLoad(String adType) {}
				public void onRewardedVideoCompletion(String adType, int rewardAmount) {}
				public void onRewardedSurveyCompletion(String adType, int rewardAmount, String currency, String transactionId) {}
				public void onReceivingNotification(String a, String b, String c, String d, String e, String f, String g) {}
				public String[] getJaldevelLoadedStatus(String location) {
					return null;
				}
			};
			root.ipMaster.setJaldevelEnabled(true);
			// root builds this default itself when the host gives null; its fourth field reads
			// "false", unlike SurveyManager's own default "no".
			assertEquals("false#0#none#false#", call("getJaldevelBigSurveyStatus", "level_end"));
			call("showJaldevelBigSurvey", "level_end");
			// The show still starts a fetch, seen through the manager's status turning loaded.
			SurveyTestSupport.waitFor(() -> root.ipMaster.getJaldevel().getLoadedStatus("level_end")[0].equals("true"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Wraps the checked exceptions of call in an AssertionError so it can be used inside lambdas.
	 */
	private static Object callQuietly(String name, Object... args) {
		try {
			return call(name, args);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void analyticsLinksAndAppCallsWork() throws Exception {
		ShadowLog.clear();
		// Session start, event and session end each log one line under the analytics tag, in call
		// order; the event's parameter name and value come out as a map.
		call("startFlurrySession");
		call("logFlurryEvent", "level", "number", "3");
		call("endFlurrySession");
		assertEquals(Arrays.asList("session started", "event level {number=3}", "session ended"),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(log -> log.msg).collect(java.util.stream.Collectors.toList()));
		assertEquals(GlobalVariables.FLURRY_KEY_ANDROID, call("getFlurryId"));
		// Discards any intent still queued, so the next read holds only the link's intent.
		nextStarted();
		call("openFacebookLink");
		assertEquals(Uri.parse(GlobalVariables.FACEBOOK_LINK), nextStarted().getData());
		// With activity checking on, starting an intent that nothing resolves fails, so each store
		// link gets a ResolveInfo before its call.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.GOOGLE_PLAY_BROWSER_LINK)), new ResolveInfo());
		call("openGooglePlayLink");
		assertEquals(Uri.parse(GlobalVariables.GOOGLE_PLAY_BROWSER_LINK), nextStarted().getData());
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.OUR_GAME_AD_LINK)), new ResolveInfo());
		call("openPlayStoreOurGameDownloadLink");
		assertEquals(Uri.parse(GlobalVariables.OUR_GAME_AD_LINK), nextStarted().getData());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Checking is off again, since closing starts a HOME category intent.
		call("closeApp");
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		// Elapsed time is whole seconds of elapsedRealtime; the test clock does not move between
		// the two reads.
		assertEquals((int) (SystemClock.elapsedRealtime() / 1000), call("getElapsedTime"));
		call("uploadApplicationHeartBeatCount");
		assertEquals("heartbeat", ShadowLog.getLogsForTag("IP_master").get(ShadowLog.getLogsForTag("IP_master").size() - 1).msg);
	}

	@Test
	public void orderIdsArePostedOnlyWhenNewAndGiven() throws Exception {
		// An empty id shows an alert and posts nothing.
		call("postOrderIdsOnUrl", "");
		assertEquals("Please enter your order id.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Stored ids are upper-cased, so this is kept as GPA.1 and the next call's "GPA.1" is
		// found as already delivered.
		MySharedPreference.updateOrderIds("gpa.1");
		call("postOrderIdsOnUrl", "GPA.1");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already been delivered"));
		nextStarted();
		// A new id opens the order URL with the id as typed, the stored ids joined, and a token of
		// two capitals, three digits and a capital.
		call("postOrderIdsOnUrl", "gpa.2");
		assertTrue(nextStarted().getDataString().matches("https://orders\\.example/order\\.php\\?myorderid=gpa\\.2&orderlist=GPA\\.1&token=[A-Z]{2}\\d{3}[A-Z]"));
	}

	@Test
	public void sendNotificationPostsItsTitleAndMessage() throws Exception {
		// Eleven arguments; the fourth becomes the notification title and the fifth its text.
		call("sendNotification", "f", "k", "v", "Come back", "Coins wait for you", "ticker", "img", "icon", "a1", "a2", "from");
		List<Notification> posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Come back", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Coins wait for you", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
