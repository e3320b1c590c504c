/*
 * When run, removes dialog 3 from the owning activity and shows a long toast with the
 * unable_to_get_track_info string, using the owner as context.
 */
package net.ixlerel.dev423122.app651274;

import android.widget.Toast;

// Fallback for when loading has failed, display error
final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1585658161_fb58266a46 owner;

	TrackInfoErrorRunnable(final Audioplayer_1585658161_fb58266a46 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
