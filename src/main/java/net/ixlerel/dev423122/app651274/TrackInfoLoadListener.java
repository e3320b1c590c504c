package net.ixlerel.dev423122.app651274;

// Entry point for displaying track metadata
final class TrackInfoLoadListener implements TrackInfoListener {

	final Audioplayer_1585658161_fb58266a46 owner;
	final AudioItem item;

	TrackInfoLoadListener(final Audioplayer_1585658161_fb58266a46 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown below.
		this.owner.removeDialog(3);

		Audioplayer_1585658161_fb58266a46.resetTrackInfo(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		// Null info gives empty strings rather than nulls, the same as the fallback path.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audioplayer_1585658161_fb58266a46.refreshTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		// Here the cache is cleared after the view refresh, while the fallback clears it before.
		Audioplayer_1585658161_fb58266a46.clearTrackInfoCache(this.owner);
		this.owner.showDialog(2);
	}
}
