/*
 * Closes dialog 3 on the bound activity and shows a long toast saying track info could not be got.
 */
package net.ixlerel.dev423122.app651274;

import android.widget.Toast;

final class Audioplayer_1585653954_1b69cbac22_TrackInfoError implements Runnable {

    Audioplayer_1585653954_1b69cbac22_TrackInfoError(Audioplayer_1585653954_1b69cbac22 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The activity also serves as the Context the toast needs.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1585653954_1b69cbac22 outer;
}
