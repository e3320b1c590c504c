/*
 * Robolectric tests that drive one soundboard screen through helpers inherited from
 * AudioScreenTest. The @Before method binds the soundboard service and opens the screen, so every
 * test starts from that state. Each test then acts through taps, long presses and menu clicks, and
 * checks the bound service, the intents the screen started and the latest toast. The permission
 * test handles write-settings before storage.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audioplayer_1585643525_9fba73a653, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1Test extends AudioScreenTest<Audioplayer_1585643525_9fba73a653> {
    public Audioplayer1Test() {
        super(Audioplayer_1585643525_9fba73a653.class);
    }

    @Before
    public void openFromLauncher() {
        // The service is made bindable before the screen is opened, so binding can happen while
        // the screen starts.
        bindService();
        open();
    }

    @Test
    public void listsItsSounds() {
        assertListsTitles("Beep", "Chime", "Buzz");
    }

    @Test
    public void tappingASoundPlaysItThroughTheSoundboardService() {
        assertTapPlays(1, "Chime");
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        assertPlayerButtons("Beep", "Chime");
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndTheMenuChecksTheCurrentOne() {
        assertRepeatIndicatorCycles();
    }

    @Test
    public void stopInTheMenuStopsPlayback() {
        tap(2);
        // Row 2 is tapped first so there is playback to stop. deliver() runs after the menu click
        // and before isStopped is read, so what the screen sent has been handled.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrElseTheAppName() {
        // Before any tap nothing is playing, so the share text falls back to the app name.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        // After row 1 (Chime) is tapped, the text names that track and the type must be
        // text/plain.
        tap(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressShowsTheTracksContextMenu() {
        assertTrackMenu(longPress(1));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        // mediaStorage gets MODE_ERRORED so that, as the steps below show, entry 0 of row 0's
        // long-press menu must pass the write-settings page and then the storage request.
        mediaStorage(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 0);

        // Write-settings first: the rationale, then the system's settings page.
        returnFromWriteSettings(openWriteSettings());

        // Then storage.
        grantRequestedStorage();

        // The Uri from setDefault for TYPE_RINGTONE must equal the media Uri of beep.wav copied
        // into the ringtones folder, and that copy must be 2444 bytes long.
        final Uri ringtone = setDefault(ringtoneRequest(), RingtoneManager.TYPE_RINGTONE);
        assertEquals(2444, copy(Environment.DIRECTORY_RINGTONES, "beep.wav").length());
        assertEquals(mediaUri(Environment.DIRECTORY_RINGTONES, "beep.wav"), ringtone);
        assertEquals("Beep is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingASoundWithoutStorageToastsAndStartsNothing() {
        // Storage is unmounted while the storage permission is already held, so the only thing
        // missing is storage. Choosing entry 2 must then give the alarm toast and no ringtone
        // request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(longPress(0), 2);

        assertEquals("No storage is available to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }
}
