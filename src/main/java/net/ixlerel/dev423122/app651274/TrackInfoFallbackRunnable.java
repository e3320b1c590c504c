package net.ixlerel.dev423122.app651274;

// Fallback, display the track info without artist, album and year
final class TrackInfoFallbackRunnable implements Runnable {

	final Audioplayer_1585658161_fb58266a46 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audioplayer_1585658161_fb58266a46 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description, with the other fields set to empty strings.
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoRequest();
		// The loading dialog is dismissed before the view refresh here.
		this.owner.dismissTrackInfoLoading();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoView();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
