package net.ixlerel.dev423122.app651274;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Starts the other apps that the HTML-archive screens hand links to. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Opens the URL in the app that views it, usually the browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the intent the URI describes; false when the URI is no valid intent or no app takes it. */
    public static boolean openIntentUri(final Activity activity, final Uri uri) {
        try {
            activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a message to the URI's number: SENDTO for smsto:, VIEW for sms:. */
    public static Intent createSmsIntent(final Uri uri, final String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
