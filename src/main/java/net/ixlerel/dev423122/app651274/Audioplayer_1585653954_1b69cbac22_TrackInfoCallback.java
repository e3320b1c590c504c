/*
 * Fills the owning activity's track-info fields for one audio item when track info arrives, then
 * shows the info dialog. It first removes dialog 3 and cancels the pending request, takes the
 * title and description from the item and the artist, album and year from the result, and uses
 * empty strings for those three when the result is null.
 */
package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585653954_1b69cbac22_TrackInfoCallback implements TrackInfoCallback {

    Audioplayer_1585653954_1b69cbac22_TrackInfoCallback(Audioplayer_1585653954_1b69cbac22 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        if (info != null){
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else{
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoLoading();
        outer.showDialog(2);
    }

    final Audioplayer_1585653954_1b69cbac22 outer;
    final AudioItem item;
}
