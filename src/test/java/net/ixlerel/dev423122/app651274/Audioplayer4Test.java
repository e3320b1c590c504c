/*
 * Robolectric tests for a fourth soundboard screen. The @Before method only binds the service, so
 * each test opens the screen itself, which lets one test open it with an AutoPlayTrack extra and
 * another reopen it after close(). share and assertSetsDefault wrap the two outputs checked most:
 * a text/plain ACTION_SEND intent, and a SetRingtoneService request run to set a default. Tests
 * cover listing, playback, repeat modes, the options menu, sharing from the menu and from a row,
 * the permission paths for each sound type, rotation and pausing.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Surface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audioplayer_1585658161_fb58266a46, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer4Test extends AudioScreenTest<Audioplayer_1585658161_fb58266a46> {
    public Audioplayer4Test() {
        super(Audioplayer_1585658161_fb58266a46.class);
    }

    @Before
    public void startService() {
        bindService();
    }

    private String share(final int menuItem) {
        // Clicks the menu item, checks that the next started activity is a plain-text send, and
        // returns its EXTRA_TEXT.
        shadowOf(screen).clickMenuItem(menuItem);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the SetRingtoneService request the screen started; the copy in folder becomes the default of type. */
    private void assertSetsDefault(final int type, final String folder, final String name) {
        // Takes the next started service straight from the app shadow, which must be the
        // SetRingtoneService request, and setDefault runs it for the type.
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        final Uri set = setDefault(request, type);
        // The copied file must be non-empty, and its media Uri must equal the Uri returned.
        assertTrue(copy(folder, name).length() > 0);
        assertEquals(mediaUri(folder, name), set);
    }

    @Test
    public void listsItsSounds() {
        open();
        assertEquals("Soundboard 4", screen.getTitle().toString());
        assertListsTitles("Pop", "Ding", "Whistle");
    }

    @Test
    public void tappingASoundPlaysItAndHighlightsIt() {
        open();
        assertTapPlays(2, "Whistle");
    }

    @Test
    public void autoPlayTrackPlaysThatSoundOnceTheServiceIsBound() {
        // With an AutoPlayTrack extra of 1, the screen must play Ding as soon as it opens, with no
        // tap.
        open(launcherIntent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Ding", service.getNowPlayingText());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        open();
        assertPlayerButtons("Pop", "Ding");
    }

    @Test
    public void repeatIndicatorCyclesTheModesWithAToastAndTheMenuChecksTheCurrentOne() {
        open();
        assertRepeatIndicatorCycles();
    }

    @Test
    public void repeatSubmenuSetsTheModeSilentlyAndAReopenedScreenKeepsIt() {
        open();
        // Choosing from the submenu must set ALL_TRACKS without showing a toast, unlike the
        // indicator.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNull(ShadowToast.getLatestToast());
        // startService() runs again after close() so the reopened screen has a service to bind to.
        close();
        startService();
        open();
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuHasNoRefreshForAPlainListAndGoToCurrentTrackToasts() {
        open();
        final Menu menu = preparedOptionsMenu();
        // The menu must have no refresh item for this list. Going to the current track with
        // nothing playing must show the no_current_track toast.
        assertNull(menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrElseTheAppName() {
        open();
        assertEquals("Listening to Soundboard", share(R.id.share));
        tap(1);
        assertEquals("Listening to Ding", share(R.id.share));
    }

    @Test
    public void longPressShowsTheSoundsContextMenuAndItsShareDescribesTheSound() {
        open();
        final ListView menu = longPress(1);
        assertTrackMenu(menu);

        // Album and genre are set on item 1 of the service's playlist before sharing, so the text
        // must read Ding (Bells, Effects).
        final AudioItem ding = service.getPlaylist().getItem(1);
        ding.album = "Bells";
        ding.genre = "Effects";
        choose(menu, 3);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Ding (Bells, Effects)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsTheDefault() {
        open();
        mediaStorage(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 0);

        final Intent settings = openWriteSettings();
        // The settings intent must name this app's package.
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.getDataString());
        returnFromWriteSettings(settings);

        grantRequestedStorage();

        assertSetsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "pop.wav");
    }

    @Test
    public void setAsNotificationShowsTheStorageRationaleAndUsesTheRequestPendingWhenAnswered() {
        open();
        mediaStorage(AppOpsManager.MODE_ALLOWED);
        // With write-settings allowed and the storage rationale forced on, entry 1 shows the
        // rationale first. BUTTON_POSITIVE must lead to a storage request with code 2, which
        // grantStorage then answers.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(longPress(2), 1);

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage(2);

        assertSetsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "whistle.wav");
    }

    @Test
    public void setAsAlarmWithBothPermissionsGivenSetsTheDefaultAtOnce() {
        open();
        mediaStorage(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are held, so entry 2 of row 1 must start the alarm request at once.
        choose(longPress(1), 2);

        assertSetsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "ding.wav");
    }

    @Test
    public void decliningTheWriteSettingsRationaleDropsTheRequest() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 1);
        press(DialogInterface.BUTTON_NEGATIVE);

        // After the decline, both permissions are given and a result for code 50 arrives. No
        // started activity may be the write-settings page, and no service may start.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        Intent started;
        // Every started activity is drained, since any of them might be the settings page.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rotatingKeepsPlayingAndKeepsTheStatusText() {
        open();
        tap(1);
        final Intent error = new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play Ding");
        // The ERROR broadcast goes through the screen's LocalBroadcastManager with the default
        // category added.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Ding", statusText());

        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        recreate();

        assertTrue(service.isPlaying());
        assertEquals("Unable to play Ding", statusText());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open();
        tap(0);
        // pause() must stop playback. resume() then moves the controller back to the resumed
        // state.
        controller.pause();
        deliver();
        assertTrue(service.isStopped());
        controller.resume();
    }
}
