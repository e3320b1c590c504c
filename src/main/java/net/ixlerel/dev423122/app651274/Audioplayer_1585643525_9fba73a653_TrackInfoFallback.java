/*
 * Fills the player's track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast blank, cancels the pending request and shows dialog 2.
 */
package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585643525_9fba73a653_TrackInfoFallback implements Runnable
{
	final Audioplayer_1585643525_9fba73a653 player;
	final AudioItem item;

	Audioplayer_1585643525_9fba73a653_TrackInfoFallback(Audioplayer_1585643525_9fba73a653 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.cancelTrackInfoRequest();
		player.dismissTrackInfoLoading();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		// Every field is set before this refresh, so the view shows this item rather than the
		// previous one.
		player.refreshTrackInfoView();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
