package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585643525_9fba73a653$16 implements TrackInfoCallback
{
	final Audioplayer_1585643525_9fba73a653 this$0;
	final AudioItem item;

	Audioplayer_1585643525_9fba73a653$16(Audioplayer_1585643525_9fba73a653 player, AudioItem item)
	{
		this$0 = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed first so it never stays open beneath dialog 2.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfoLoading();
		this$0.showDialog(2);
	}
}
