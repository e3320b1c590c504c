package net.ixlerel.dev423122.app651274;

import android.widget.Toast;

final class Audioplayer_1585643525_9fba73a653$18 implements Runnable
{
	final Audioplayer_1585643525_9fba73a653 this$0;

	Audioplayer_1585643525_9fba73a653$18(Audioplayer_1585643525_9fba73a653 player)
	{
		this$0 = player;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed before the toast. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
