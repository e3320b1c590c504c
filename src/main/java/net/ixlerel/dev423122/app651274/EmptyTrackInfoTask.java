package net.ixlerel.dev423122.app651274;

/**
 * Fills only title and description and blanks the rest, so nothing from an earlier track shows
 * when dialog 2 opens.
 */
final class EmptyTrackInfoTask implements Runnable {
    final Audioplayer_1585654187_7a2a495d99 player;
    final AudioItem item;

    EmptyTrackInfoTask(Audioplayer_1585654187_7a2a495d99 audioplayer, AudioItem item) {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        player.dismissTrackInfoLoading();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoView();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
