package net.ixlerel.dev423122.app651274;

import android.net.Uri;

/** Puts the URIs the HTML-archive screens hand to other apps into the form those apps expect. */
public final class UriNormalizer {
    private UriNormalizer() {
    }

    /**
     * The URI in the form other apps' intent filters match: its scheme in lower case. The flags are
     * the callers' own; no value changes the result.
     */
    public static Uri normalize(final Uri uri, final int flags) {
        return uri.normalizeScheme();
    }

    /** The URI in the form a browser or other app is given it: its scheme in lower case. */
    public static Uri normalizeForBrowser(final Uri uri) {
        return uri.normalizeScheme();
    }
}
