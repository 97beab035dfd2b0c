/*
 * Screen queries on the current resources. isTablet treats a smallest width of 600dp or more as a
 * tablet, which holds in either orientation.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
