package com.common;

import android.app.AlarmManager;

import com.icepanel.IP_master;

public class GlobalVariables {

	public static final String PREFERENCE_NAME = "com.quaritec.terror.zombies.preference";

	public static final String FLURRY_KEY_ANDROID = "YOUR_FLURRY_KEY";

	// the other game of ours; having it installed is rewarded
	public static final String OUR_AD_PACKAGE_NAME = "com.quaritec.other.game";
	public static final String OUR_GAME_AD_LINK = "market://details?id=" + OUR_AD_PACKAGE_NAME;
	public static final String OUR_GAME_AD_BROWSER_LINK = "https://play.google.com/store/apps/details?id=" + OUR_AD_PACKAGE_NAME;

	public static final String GOOGLE_PLAY_LINK = "market://details?id=com.quaritec.terror.zombies";
	public static final String GOOGLE_PLAY_BROWSER_LINK = "https://play.google.com/store/apps/details?id=com.quaritec.terror.zombies";
	public static final String FACEBOOK_LINK = "https://www.facebook.example/YOUR_PAGE";
	public static final String ORDER_PAGE_LINK = "https://orders.example/order.php?";

	// one day: the daily reward notification
	public static final long NOTIFICATIN_INTERVAL = AlarmManager.INTERVAL_DAY;

	// the items the game sells: item N is the Nth id
	public static final String[] IN_APP_PRODUCT_IDS = { "YOUR_PRODUCT_ID_1",
			"YOUR_PRODUCT_ID_2", "YOUR_PRODUCT_ID_3", "YOUR_PRODUCT_ID_4",
			"YOUR_PRODUCT_ID_5" };

	// the survey SDK's ids that the ad host hands on
	public static void setIcePanelIDs() {
		IP_master.jaldevelPublisherKey = "YOUR_JALDEVEL_PUBLISHER_KEY";
		IP_master.jaldevelAppId = "YOUR_JALDEVEL_APP_ID";
	}
}
