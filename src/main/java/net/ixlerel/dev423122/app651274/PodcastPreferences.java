package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.content.SharedPreferences;

/** The podcast settings kept in the app's preferences. */
public final class PodcastPreferences {
    static final String PREFS_NAME = "net.ixlerel.dev423122.app651274.PodcastPreferences";
    static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /** The chosen stream type; STREAM when none was stored. */
    public static StreamType getStreamType(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return StreamType.valueOf(prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
