package net.ixlerel.dev423122.app651274;

// Entry point for displaying track metadata
final class TrackInfoLoadListener implements TrackInfoCallback {

	final Audioplayer_1585658161_fb58266a46 owner;
	final AudioItem item;

	TrackInfoLoadListener(final Audioplayer_1585658161_fb58266a46 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown below.
		this.owner.removeDialog(3);

		this.owner.cancelTrackInfoRequest();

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
		this.owner.refreshTrackInfoView();
		this.owner.showingTrackInfo = true;
		// Here the loading dialog is dismissed after the view refresh, while the fallback dismisses it before.
		this.owner.dismissTrackInfoLoading();
		this.owner.showDialog(2);
	}
}
