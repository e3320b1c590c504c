/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the player as its context.
 */
package net.ixlerel.dev423122.app651274;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audioplayer_1585654187_7a2a495d99 player;

    UnableToGetTrackInfoTask(Audioplayer_1585654187_7a2a495d99 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
