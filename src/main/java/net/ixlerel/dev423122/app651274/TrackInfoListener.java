package net.ixlerel.dev423122.app651274;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1585654187_7a2a495d99 player;
    final AudioItem ai;

    TrackInfoListener(Audioplayer_1585654187_7a2a495d99 audioplayer, AudioItem item) {
        player = audioplayer;
        ai = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        player.trackTitle = ai.title;
        // A null result blanks artist, album and year, so nothing from a previous track stays
        // visible when dialog 2 opens.
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackYear = trackInfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackPath = ai.path;
        player.updateTrackInfoText();
        player.trackInfoLoaded = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
