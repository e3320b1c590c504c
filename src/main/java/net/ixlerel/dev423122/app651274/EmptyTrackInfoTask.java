package net.ixlerel.dev423122.app651274;

/**
 * Fills only title and path and blanks the other fields, so nothing from an earlier track shows
 * when dialog 2 opens.
 */
final class EmptyTrackInfoTask implements Runnable {
    final Audioplayer_1585654187_7a2a495d99 player;
    final AudioItem ai;

    EmptyTrackInfoTask(Audioplayer_1585654187_7a2a495d99 audioplayer, AudioItem item) {
        super();
        player = audioplayer;
        ai = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        player.prepareTrackInfoDialog();
        player.trackTitle = ai.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackPath = ai.path;
        player.updateTrackInfoText();
        player.trackInfoLoaded = true;
        player.showDialog(2);
    }
}
