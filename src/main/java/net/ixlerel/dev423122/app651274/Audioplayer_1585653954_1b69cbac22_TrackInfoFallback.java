/*
 * Runnable that opens dialog 2 for an item using only the item's own title and description, after
 * closing dialog 3, cancelling the request and dismissing loading.
 */
package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585653954_1b69cbac22_TrackInfoFallback implements Runnable {

    Audioplayer_1585653954_1b69cbac22_TrackInfoFallback(Audioplayer_1585653954_1b69cbac22 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.dismissTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier item never
        // show in dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1585653954_1b69cbac22 outer;
    final AudioItem item;
}
