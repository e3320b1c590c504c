package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Screen size facts for layouts that adapt to large screens. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True on screens of the large or xlarge size class. */
    public static boolean isLargeScreen(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's natural (portrait) width in pixels: the smaller of its two sides. */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
