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

    /** The app's name at index among its names (the array app_names); app_name for an index it lacks. */
    public static String getName(final Context context, final int index) {
        final String[] names = context.getResources().getStringArray(R.array.app_names);
        return (index >= 0 && index < names.length) ? names[index] : context.getString(R.string.app_name);
    }
}
