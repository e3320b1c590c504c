package net.ixlerel.dev423122.app651274;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links. This is the Google Play build: no Amazon or alternate store. */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /** The Amazon form of a Play sublink's app id ("android?p=<package>"), or "" when it names none. */
    public static String extractAppId(final String sublink) {
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    /** The full link of the alternate store; this build has none. */
    public static String getAlternateStoreId(final Context context, final String sublink) {
        return null;
    }

    /** Views the store link, or the web fallback when nothing handles the link. */
    public static void openMarketLink(final Context context, final String link, final String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, link));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
