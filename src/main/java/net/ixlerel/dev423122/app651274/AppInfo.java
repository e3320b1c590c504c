package net.ixlerel.dev423122.app651274;

import android.content.Context;

/** Facts about the app that the screens look up once. */
public final class AppInfo {
    private AppInfo() {
    }

    /** Index of the app's name among its names, as set in the resource app_name_index. */
    public static int getAppNameIndex(final Context context) {
        return context.getResources().getInteger(R.integer.app_name_index);
    }
}
