package net.ixlerel.dev423122.app651274;

// Callback for when loading track metadata completes
final class TrackMetadataLoadCallback implements MetadataFetchTask.Callback {
	final Audioplayer_1585658161_fb58266a46 owner;
	final AudioItem item;

	TrackMetadataLoadCallback(final Audioplayer_1585658161_fb58266a46 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		// Shows the item captured at construction, not any later selection.
		this.owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onMetadataError(final String url, final int code) {
		// Keep the URL only for result codes -3 and -1.
		if (code == -3 || code == -1) {
			// Other codes leave the previously stored lastBadUrl untouched.
			owner.lastBadUrl = url;
		}
	}
}
