/*
 * Receives metadata fetch results for one audio item on behalf of the owning activity: a loaded
 * result goes to showTrackInfo together with that item, and two error codes store the failing url
 * in lastBadUrl.
 */
package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585653954_1b69cbac22_MetadataCallback implements MetadataFetchTask.Callback {

    Audioplayer_1585653954_1b69cbac22_MetadataCallback(Audioplayer_1585653954_1b69cbac22 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onMetadataError(String url, int err) {
        // Only these two codes keep the url. Any other error leaves the previous lastBadUrl.
        if (err == -3 || err == -1)
            outer.lastBadUrl = url;
    }

    final Audioplayer_1585653954_1b69cbac22 outer;
    final AudioItem item;
}
