package net.ixlerel.dev423122.app651274;

final class MetadataListener implements MetadataFetchTask.Callback {
    final Audioplayer_1585654187_7a2a495d99 player;
    final AudioItem item;

    MetadataListener(Audioplayer_1585654187_7a2a495d99 audioplayer, AudioItem item) {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        player.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int errorCode) {
        // The URL is kept only for these two codes. Any other code leaves the player's last bad
        // URL unchanged.
        if (errorCode == -3 || errorCode == -1) {
            player.lastBadUrl = url;
        }
    }
}
