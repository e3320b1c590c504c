/*
 * Receives the result of a track info request and fills the player's track info fields from it and
 * from the audio item. It then removes dialog 3 and shows dialog 2.
 */
package net.ixlerel.dev423122.app651274;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1585654187_7a2a495d99 player;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1585654187_7a2a495d99 audioplayer, AudioItem item) {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        player.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with the title and description filled and the other
        // fields blank.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoView();
        player.showingTrackInfo = true;
        player.dismissTrackInfoLoading();
        player.showDialog(2);
    }
}
