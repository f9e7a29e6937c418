/*
 * Caches the display's pixel size in static fields; initCommonTools must run before they are read,
 * else both are 0.
 */
package com.common;

import android.app.Activity;
import android.util.DisplayMetrics;

public class CommonTools {

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	public static void initCommonTools(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
	}
}
