/*
 * Robolectric tests for a second soundboard screen, built on the same inherited helpers. The
 * @Before method binds the service and opens the screen. Besides the list, the player buttons and
 * sharing, the tests cover the repeat submenu and indicator. They also cover the two-step
 * permission flow for setting a sound as a default, refusal at either step, state kept across a
 * landscape recreate, and playback stopped when the user leaves. Checked repeat items are read
 * from a newly prepared options menu after each change.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audioplayer_1585653954_1b69cbac22, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer2Test extends AudioScreenTest<Audioplayer_1585653954_1b69cbac22> {
    public Audioplayer2Test() {
        super(Audioplayer_1585653954_1b69cbac22.class);
    }

    @Before
    public void openFromLauncher() {
        bindService();
        open();
    }

    @Test
    public void listsItsSounds() {
        // The adapter must hold exactly three items. Rows 0 and 2 are checked by title and row 1
        // by its description.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell", rowText(0, R.id.audio_row_title));
        assertEquals("A short burst of noise", rowText(1, R.id.audio_row_description));
        assertEquals("Whistle", rowText(2, R.id.audio_row_title));
    }

    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        assertTapPlays(1, "Drum");
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        assertPlayerButtons("Bell", "Drum");
    }

    @Test
    public void repeatSubmenuAndIndicatorSetTheModeAndTheMenuChecksIt() {
        // Repeat starts off. Choosing repeat_mode_all from the submenu must set ALL_TRACKS on the
        // service and move the check to that item.
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // The indicator goes on from there: all, off, one.
        click(R.id.indicator_repeat);
        // From ALL_TRACKS, the first indicator click turns repeat off with the repeat_is_off
        // toast. The second reaches ONE_TRACK, which the menu shows as repeat_mode_single.
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningTextFromTheMenuAndFromARow() {
        // With nothing played yet, the share text falls back to the app name.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Whistle", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Entry 3 of row 1's long-press menu shares that row's title, Drum, even though Whistle
        // (row 2) was the last track tapped.
        choose(longPress(1), 3);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Drum", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressShowsTheTracksContextMenu() {
        assertTrackMenu(longPress(2));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        mediaStorage(AppOpsManager.MODE_ERRORED);
        choose(longPress(2), 0);

        final Intent settings = openWriteSettings();
        // The settings intent must carry this app's package Uri, so the system page opens for this
        // app.
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.getDataString());
        returnFromWriteSettings(settings);

        grantRequestedStorage();

        // Row 2 is Whistle, so its copy whistle.wav in the ringtones folder must become the
        // default ringtone.
        assertEquals(mediaUri(Environment.DIRECTORY_RINGTONES, "whistle.wav"), setDefault(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Whistle is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withBothPermissionsHeldNotificationAndAlarmAreSetAtOnce() {
        // With write-settings allowed and storage granted, entries 1 and 2 set the notification
        // and alarm defaults directly. A null last requested permission shows that no runtime
        // request was made.
        mediaStorage(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(longPress(0), 1);
        assertEquals(mediaUri(Environment.DIRECTORY_NOTIFICATIONS, "bell.wav"), setDefault(RingtoneManager.TYPE_NOTIFICATION));
        choose(longPress(1), 2);
        assertEquals(mediaUri(Environment.DIRECTORY_ALARMS, "drum.wav"), setDefault(RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void refusingEitherPermissionEndsTheRequestWithoutSettingAnything() {
        // Storage is mounted but write-settings is refused, so entry 1 shows the rationale, and
        // BUTTON_NEGATIVE declines it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Coming back from the settings page later does not take up the refused request.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // A result for code 50 arrives after write-settings has been allowed, and it still must
        // not lead to a storage request.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Entry 2 now asks for storage. Answering request code 3 with PERMISSION_DENIED must leave
        // no ringtone request.
        choose(longPress(0), 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ringtoneRequest());
    }

    @Test
    public void keepsPlaybackModeAndStatusAcrossARotation() {
        // Row 1 is tapped and single repeat is set. An ERROR broadcast carrying a message then
        // fills the status text once the main looper is idled.
        tap(1);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        final Intent error = new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", "Network lost");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network lost", statusText());

        // The +land qualifier and recreate() rebuild the screen. Playback, the row mark, the
        // status text and the checked repeat item must all survive.
        RuntimeEnvironment.setQualifiers("+land");
        recreate();

        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Network lost", statusText());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        tap(0);
        // After userLeaving() and deliver(), the service must be stopped.
        controller.userLeaving();
        deliver();
        assertTrue(service.isStopped());
    }
}
