/*
 * Fills the player's track-info fields for one item when its track-info request answers, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item and
 * Shoutcast is always blank.
 */
package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585643525_9fba73a653_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1585643525_9fba73a653 player;
	final AudioItem item;

	Audioplayer_1585643525_9fba73a653_TrackInfoCallback(Audioplayer_1585643525_9fba73a653 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		player.cancelTrackInfoRequest();
		player.trackInfoTitle = item.title;
		// A null info still leads to dialog 2, with artist, album and year set to "" rather than
		// left from the previous track.
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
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
