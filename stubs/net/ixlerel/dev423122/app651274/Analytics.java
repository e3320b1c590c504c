// Stand-in for the analytics service, which is not part of this project: it only writes each event to the log.
package net.ixlerel.dev423122.app651274;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(final String category, final String action, final String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
