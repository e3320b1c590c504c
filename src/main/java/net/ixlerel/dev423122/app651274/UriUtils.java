package net.ixlerel.dev423122.app651274;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Checks and display forms of the URIs the HTML-archive screens are asked to open. */
public final class UriUtils {
    /** Longest display name shown in a message, in characters. */
    static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** True for a URI that describes an intent: an intent: URI, or one whose fragment starts with "Intent;". */
    public static boolean isIntentUri(final Uri uri) {
        final String fragment = uri.getFragment();
        return "intent".equalsIgnoreCase(uri.getScheme()) || (fragment != null && fragment.startsWith("Intent;"));
    }

    /** The URI as a reader would write it: decoded, without the fragment that carries an intent's details. */
    public static String getDisplayName(final Uri uri) {
        return Uri.decode(uri.buildUpon().fragment(null).build().toString());
    }

    /** The tel: URI with the separators (spaces, dashes, brackets) taken out of its number. */
    public static Uri normalizePhoneUri(final Uri uri) {
        return Uri.parse("tel:" + Uri.encode(PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), "+"));
    }

    /** True for an http or https URI, which the WebView loads itself. */
    public static boolean isWebUri(final Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The name cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when cut. */
    public static String shortenDisplayName(final String name) {
        if (name.length() <= MAX_DISPLAY_LENGTH) {
            return name;
        }
        return name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
