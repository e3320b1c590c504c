package net.ixlerel.dev423122.app651274;

/** Told of the tags read from a sound file; info is null when there are none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
