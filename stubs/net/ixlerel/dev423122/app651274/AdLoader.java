// Stand-in for the ad network, which is not part of this project: no ad is loaded and each container stays empty.
package net.ixlerel.dev423122.app651274;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadBanner(final Activity activity, final LinearLayout container) {
        loadBanner(activity, container, AdConfig.Type.BANNER);
    }

    public static void loadBanner(final Activity activity, final LinearLayout container, final AdConfig.Type type) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void reset() {
    }
}
