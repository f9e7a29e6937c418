/*
 * Static display measures for the survey screens; init must run before they are read, or width,
 * height and textSizeUnit stay 0.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/* The display's size, the survey's text size unit and font */
public final class ScreenUtils {
    public static int screenWidth;
    public static int screenHeight;
    public static float textSizeUnit;
    public static Typeface typeface = Typeface.DEFAULT;

    /**
     * e.g. 1080 by 1920 pixels at scaledDensity 3 gives a textSizeUnit of 1080 / 120 = 9.
     */
    public static void init(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // a fortieth of the shorter side, in scaled pixels
        textSizeUnit = Math.min(screenWidth, screenHeight) / (40f * metrics.scaledDensity);
    }

    /**
     * Places a view by margins from the parent's top-left, so x and y act as pixel offsets when no
     * alignment rules are added.
     */
    public static RelativeLayout.LayoutParams createLayoutParams(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }
}
