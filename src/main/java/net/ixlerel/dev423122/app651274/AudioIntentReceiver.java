/*
 * Declares a broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package net.ixlerel.dev423122.app651274;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
