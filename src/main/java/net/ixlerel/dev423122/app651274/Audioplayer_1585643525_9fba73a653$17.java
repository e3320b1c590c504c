package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585643525_9fba73a653$17 implements Runnable
{
	final Audioplayer_1585643525_9fba73a653 this$0;
	final AudioItem item;

	Audioplayer_1585643525_9fba73a653$17(Audioplayer_1585643525_9fba73a653 player, AudioItem item)
	{
		this$0 = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.dismissTrackInfoLoading();
		// Only the item's title and description are used. The other fields are cleared so values
		// from an earlier item never show in dialog 2.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
