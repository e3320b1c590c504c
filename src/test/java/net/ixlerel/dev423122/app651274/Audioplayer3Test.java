/*
 * Robolectric tests for a third soundboard screen that each open the screen themselves and choose
 * whether the sound service can be bound. deliver() first idles the main looper and then drains
 * the started services. Intents for SoundboardService go to the bound service's onStartCommand,
 * and all others are kept in started, from whose end ringtoneRequest() takes. The context menu is
 * read as an AlertDialog list, so entries are chosen by title. The tests cover the launcher path,
 * playback with and without a service, repeat modes that outlive the screen, sharing, setting
 * defaults under each permission and storage case, rotation, leaving, auto-play after a playlist
 * load and the track info helpers.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The soundboard screen Audioplayer_1585654187_7a2a495d99, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer3Test extends AudioScreenTest<Audioplayer_1585654187_7a2a495d99> {
    /**
     * Asset folder prefix of this screen's sounds; the expected uris are built as SOUNDS plus a
     * file name.
     */
    private static final String SOUNDS = "Audioplayer_1585654187_7a2a495d99/";

    /** Services the screen started, other than the sound service. */
    private final List<Intent> started = new ArrayList<Intent>();

    public Audioplayer3Test() {
        super(Audioplayer_1585654187_7a2a495d99.class);
    }

    /** The intent the launcher starts when its item titled for this screen is tapped. */
    @Override
    protected Intent launcherIntent() {
        // Builds and sets up the launcher, opens the entry titled Soundboard 3, and returns the
        // activity intent the launcher started.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.open(launcher.titles.indexOf("Soundboard 3"));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen from the launcher, with the sound service to bind to when bind is true. */
    private void open(final boolean bind, final Intent launch) {
        // With bind false, the start action is declared unbindable, so the screen's bind attempt
        // fails and the screen runs with no service.
        if (bind) {
            bindService();
        } else {
            shadowOf(app).declareActionUnbindable(PREFIX + "soundboard.action.START");
        }
        // Binding is arranged before open, so it is in place when the screen starts.
        open(launch);
    }

    private void open(final boolean bind) {
        // Opens with the plain launcher intent, without extras.
        open(bind, launcherIntent());
    }

    /** Hands what the screen started to the sound service, if bound, and keeps the rest in started. */
    @Override
    protected void deliver() {
        // The looper is idled first so that work the screen posted to it has started its services
        // before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no started service is left, so services started while one intent is being
        // handled are drained too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent is run only when a service is bound and the intent names
            // SoundboardService. With no service, even SoundboardService intents land in started,
            // so an empty started list shows that nothing was sent.
            if (service != null && SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0 and start id 1 are passed. Idling after each command lets the service's
                // posted work run before the next intent is taken.
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
    }

    @Test
    public void launcherOpensTheScreenWithItsSounds() {
        open(false);

        // The title comes from the launcher entry, and the three tone titles are listed even with
        // no service.
        assertEquals("Soundboard 3", screen.getTitle().toString());
        assertListsTitles("Low tone", "Middle tone", "High tone");
    }

    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        open(true);

        // Tapping row 1 must play mid.wav and activate that row alone.
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals(SOUNDS + "mid.wav", service.getCurrentItem().uri);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playerButtonsDriveTheSoundService() {
        open(true);
        assertPlayerButtons("Low tone", "Middle tone");
    }

    @Test
    public void withoutTheServicePrevAndNextOnlyMoveTheListsMark() {
        open(false);

        // Two next clicks end on row 1 and a prev click returns to row 0. The started list staying
        // empty shows that no intent was sent along the way.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(started.isEmpty());
    }

    @Test
    public void repeatIndicatorCyclesTheModeAndTheMenuChecksIt() {
        open(true);

        // From off, the indicator goes to one track, then all tracks, then off, with a toast at
        // the first and last steps and the menu check following each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());

        // The item is selected by calling onOptionsItemSelected directly, which must report that
        // it handled it.
        final Menu menu = preparedOptionsMenu();
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The mode outlives the screen.
        close();
        open(true);
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackOrElseTheAppName() {
        open(true);
        // The same prepared menu is reused for both share selections.
        final Menu menu = preparedOptionsMenu();

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 0's context menu names Low tone even though High tone is the track
        // playing.
        chooseFromContextMenu(0, "Share");
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses a row and taps the context menu entry with that title; returns the menu's entries. */
    private List<String> chooseFromContextMenu(final int position, final String entry) {
        // The long click must be handled. Idling lets the dialog show before it is taken as the
        // latest dialog.
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> titles = new ArrayList<String>();
        // Entry titles are collected in adapter order, the order the tests compare against.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // A null entry reads the entries without choosing one. deliver() runs only after a choice.
        if (entry != null) {
            shadowOf(entries).performItemClick(titles.indexOf(entry));
            deliver();
        }
        return titles;
    }

    /**
     * Grants what setting a sound needs: write-settings allowed, the storage permission, and
     * mounted storage.
     */
    private void allowSettingSounds() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The screen's last request to the ringtone service. */
    @Override
    protected Intent ringtoneRequest() {
        // Takes the newest kept intent and checks that it targets SetRingtoneService. On an empty
        // started list, remove(-1) throws, so callers use this only when a request is expected.
        final Intent request = started.remove(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        return request;
    }

    @Test
    public void longPressSetsTheChosenSoundAsTheDefault() {
        open(false);
        allowSettingSounds();
        // MediaProvider is registered under the authority media for this test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // With telephony present, the menu offers all four entries. Choosing the notification
        // entry on row 1 must yield a request.
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                chooseFromContextMenu(1, "Set as notification sound"));
        final Intent request = ringtoneRequest();
        final Uri notification = setDefault(request, RingtoneManager.TYPE_NOTIFICATION);

        // The request's RINGTONE_TYPE extra must be the notification type, where 0 would mean the
        // extra is missing. Setting it must leave the alarm default null.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(notification);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Middle tone is now the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingARingtoneAsksForSystemSettingsThenStorage() {
        open(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings refused and storage mounted, Set as ringtone must open the settings
        // page first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);

        chooseFromContextMenu(2, "Set as ringtone");
        final Intent settings = openWriteSettings();
        deliver();
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.getDataString());

        returnFromWriteSettings(settings);
        // After the return from settings the screen asks for storage. Its request code is read
        // back so the grant answers that exact request, and nothing may have been started yet.
        final int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        assertTrue(started.isEmpty());

        // Granting storage lets the screen start the request. Its extras must carry the ringtone
        // type, the sounds folder and row 2's high.wav item.
        grantStorage(code);
        deliver();
        final Intent request = ringtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("sounds", request.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(SOUNDS + "high.wav", ((AudioItem) request.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void soundsAreNotSetWithoutStorageNorRingtonesWithoutTelephony() {
        open(false);
        allowSettingSounds();
        // Everything is allowed except storage, which is unmounted again after allowSettingSounds
        // mounted it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        chooseFromContextMenu(0, "Set as alarm sound");
        assertEquals("No storage is available to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());

        // With phone type NONE the context menu drops Set as ringtone and keeps three entries. The
        // null entry only reads them.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound", "Share"), chooseFromContextMenu(0, null));
    }

    @Test
    public void rotationKeepsThePlayingSoundAndTheStatusText() {
        open(true);
        tap(1);
        // The ERROR broadcast sets the status text that must survive the rotation.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", "Network lost"));
        deliver();

        // The display rotation is set to 90 degrees before recreate(), so the screen is rebuilt in
        // the turned orientation.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        recreate();

        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Network lost", statusText());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open(true);
        tap(0);
        // userLeaving() must stop playback. Row 0 is then tapped again so that pause() is checked
        // on its own.
        controller.userLeaving();
        deliver();
        assertTrue(service.isStopped());

        tap(0);
        controller.pause();
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnAStoppedServiceOnceTheListArrives() {
        // A load of the playlist is under way, so the screen waits for the manager's list.
        app.getSharedPreferences(PREFIX + "Audioplayer_1585654187_7a2a495d99.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // The launch carries AutoPlayTrack 2. While the stored status is LOADING, the service must
        // stay stopped.
        open(true, launcherIntent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isStopped());

        // The playlist is built from the screen's four resource arrays, given the id SOUNDS plus
        // playlist_0, and set as the shared playlist.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromFilesArray(app,
                R.array.Audioplayer_1585654187_7a2a495d99_track_files, R.array.Audioplayer_1585654187_7a2a495d99_track_titles,
                R.array.Audioplayer_1585654187_7a2a495d99_track_descriptions, R.array.Audioplayer_1585654187_7a2a495d99_track_types);
        builder.playlistId = SOUNDS + "playlist_0";
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(builder.build());
        // Once PLAYLIST_LOADED is broadcast and delivered, the screen must play track 2, high.wav.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        deliver();

        assertTrue(service.isPlaying());
        assertEquals(SOUNDS + "high.wav", service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoHelpersFillTheInfoDialogAndRememberABadStatusPage() {
        open(false);
        // An asset item with a description, and tags that carry only an artist.
        final AudioItem item = new AudioItem(SOUNDS + "low.wav", "Low tone", "A short low beep", TrackType.ASSET);
        final TrackInfo tags = new TrackInfo();
        tags.artist = "The Band";

        // onTrackInfo shows the info dialog once the looper idles. The artist and description fill
        // their views, and the album view is GONE when no album is set.
        new TrackInfoListener(screen, item).onTrackInfo(tags);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short low beep", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // Two metadata errors arrive for different urls. lastBadUrl must hold the /status url even
        // though the /other error came later.
        new MetadataListener(screen, item).onMetadataError("http://127.0.0.1/status", -1);
        new MetadataListener(screen, item).onMetadataError("http://127.0.0.1/other", -2);
        assertEquals("http://127.0.0.1/status", screen.lastBadUrl);
    }
}
