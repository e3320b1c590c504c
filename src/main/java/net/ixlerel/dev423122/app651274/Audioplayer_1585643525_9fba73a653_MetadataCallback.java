package net.ixlerel.dev423122.app651274;

final class Audioplayer_1585643525_9fba73a653_MetadataCallback implements MetadataFetchTask.Callback
{
	final Audioplayer_1585643525_9fba73a653 player;
	final AudioItem item;

	Audioplayer_1585643525_9fba73a653_MetadataCallback(Audioplayer_1585643525_9fba73a653 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		player.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String url, int metadataStatus)
	{
		// Only statuses -3 and -1 set lastBadUrl. Any other status leaves the previous
		// value in place.
		if (metadataStatus == -3 || metadataStatus == -1) {
			player.lastBadUrl = url;
		}
	}
}
