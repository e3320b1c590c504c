package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The soundboard screen Audioplayer_1585654187_7a2a495d99, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer3Test {
    private static final String P = "net.ixlerel.dev423122.app651274.";
    private static final String SOUNDS = "Audioplayer_1585654187_7a2a495d99/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Services the screen started, other than the sound service. */
    private final List<Intent> started = new ArrayList<Intent>();
    private ServiceController<SoundboardService> serviceController;
    private SoundboardService service;
    private ActivityController<Audioplayer_1585654187_7a2a495d99> controller;
    private Audioplayer_1585654187_7a2a495d99 screen;

    @Before
    public void soundsLastHalfASecond() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    /** A service left running would take part in the next test's playlist loads. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /** The intent the launcher starts when its item for this screen is tapped. */
    private Intent launcherIntent() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.open(launcher.titles.indexOf("Soundboard 3"));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen from the launcher, with the sound service to bind to when bind is true. */
    private void open(final boolean bind, final Intent launch) {
        if (bind) {
            serviceController = Robolectric.buildService(SoundboardService.class).create();
            service = serviceController.get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(null));
        } else {
            shadowOf(app).declareActionUnbindable(P + "soundboard.action.START");
        }
        controller = Robolectric.buildActivity(Audioplayer_1585654187_7a2a495d99.class, launch).setup();
        screen = controller.get();
        pump();
    }

    private void open(final boolean bind) {
        open(bind, launcherIntent());
    }

    /** Hands what the screen started to the sound service, as the system would, and runs the looper. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
    }

    private View row(final int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(final int position) {
        return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private void click(final int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    @Test
    public void launcherOpensTheScreenWithItsSounds() {
        open(false);

        assertEquals("Soundboard 3", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low tone", title(0));
        assertEquals("Middle tone", title(1));
        assertEquals("High tone", title(2));
    }

    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        open(true);

        row(1).performClick();
        pump();

        assertTrue(service.isPlaying());
        assertEquals(SOUNDS + "mid.wav", service.getCurrentItem().uri);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playerButtonsDriveTheSoundService() {
        open(true);
        row(0).performClick();
        pump();

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(SOUNDS + "mid.wav", service.getCurrentItem().uri);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(SOUNDS + "mid.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void withoutTheServicePrevAndNextOnlyMoveTheListsMark() {
        open(false);

        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(started.isEmpty());
    }

    private Menu optionsMenu() {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void repeatIndicatorCyclesTheModeAndTheMenuChecksIt() {
        open(true);

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());

        final Menu menu = optionsMenu();
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The mode outlives the screen.
        close();
        open(true);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackOrElseTheAppName() {
        open(true);
        final Menu menu = optionsMenu();

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        pump();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        chooseFromContextMenu(0, "Share");
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses a row and taps the context menu entry with that title; returns the menu's entries. */
    private List<String> chooseFromContextMenu(final int position, final String entry) {
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        if (entry != null) {
            shadowOf(entries).performItemClick(titles.indexOf(entry));
            pump();
        }
        return titles;
    }

    private void canWriteSettings(final boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void allowSettingSounds() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The screen's last request to the ringtone service. */
    private Intent ringtoneRequest() {
        final Intent request = started.remove(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        return request;
    }

    @Test
    public void longPressSetsTheChosenSoundAsTheDefault() {
        open(false);
        allowSettingSounds();
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");

        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                chooseFromContextMenu(1, "Set as notification sound"));
        final Intent request = ringtoneRequest();
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);

        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Middle tone is now the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingARingtoneAsksForSystemSettingsThenStorage() {
        open(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);

        chooseFromContextMenu(2, "Set as ringtone");
        final android.support.v7.app.AlertDialog explanation = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.intent.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        assertTrue(started.isEmpty());

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        final Intent request = ringtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("sounds", request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(SOUNDS + "high.wav", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void soundsAreNotSetWithoutStorageNorRingtonesWithoutTelephony() {
        open(false);
        allowSettingSounds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        chooseFromContextMenu(0, "Set as alarm sound");
        assertEquals("No storage is available to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound", "Share"), chooseFromContextMenu(0, null));
    }

    @Test
    public void rotationKeepsThePlayingSoundAndTheStatusText() {
        open(true);
        row(1).performClick();
        pump();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.ERROR")
                .putExtra(P + "extra.ERROR_MESSAGE", "Network lost"));
        pump();

        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = controller.get();
        pump();

        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Network lost", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open(true);
        row(0).performClick();
        pump();
        controller.userLeaving();
        pump();
        assertTrue(service.isStopped());

        row(0).performClick();
        pump();
        controller.pause();
        pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnAStoppedServiceOnceTheListArrives() {
        // A load of the playlist is under way, so the screen waits for the manager's list.
        app.getSharedPreferences(P + "Audioplayer_1585654187_7a2a495d99.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        open(true, launcherIntent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isStopped());

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromFilesArray(app,
                R.array.Audioplayer_1585654187_7a2a495d99_track_files, R.array.Audioplayer_1585654187_7a2a495d99_track_titles,
                R.array.Audioplayer_1585654187_7a2a495d99_track_descriptions, R.array.Audioplayer_1585654187_7a2a495d99_track_types);
        builder.playlistId = SOUNDS + "playlist_0";
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        pump();

        assertTrue(service.isPlaying());
        assertEquals(SOUNDS + "high.wav", service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoHelpersFillTheInfoDialogAndRememberABadStatusPage() {
        open(false);
        final AudioItem item = new AudioItem(SOUNDS + "low.wav", "Low tone", "A short low beep", TrackType.ASSET);
        final TrackInfo tags = new TrackInfo();
        tags.artist = "The Band";

        new TrackInfoListener(screen, item).onTrackInfo(tags);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short low beep", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        new MetadataListener(screen, item).onMetadataError("http://127.0.0.1/status", -1);
        new MetadataListener(screen, item).onMetadataError("http://127.0.0.1/other", -2);
        assertEquals("http://127.0.0.1/status", screen.lastBadHtml);
    }
}
