/*
 * Runnable that closes dialog 3 on the player activity, then shows a long toast with the
 * unable_to_get_track_info message, using the activity as Context.
 */
package net.ixlerel.dev423122.app651274;

import android.widget.Toast;

final class Audioplayer_1585643525_9fba73a653_TrackInfoError implements Runnable
{
	final Audioplayer_1585643525_9fba73a653 player;

	Audioplayer_1585643525_9fba73a653_TrackInfoError(Audioplayer_1585643525_9fba73a653 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Dialog 3 is closed before the toast.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
