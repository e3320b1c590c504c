package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** What the audio screens' tests share: the screen opened from the launcher, the soundboard service, and their steps. */
public abstract class AudioScreenTest<T extends AndromoActivity> {
    protected static final String PREFIX = "net.ixlerel.dev423122.app651274.";

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screenClass;
    protected ServiceController<SoundboardService> serviceController;
    protected SoundboardService service;
    protected ActivityController<T> controller;
    protected T screen;

    protected AudioScreenTest(final Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    /** MediaStore as far as setting a default sound needs it: every insert gets id 7. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
            return null;
        }

        @Override
        public String getType(final Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
            return 0;
        }
    }

    /** Every sound lasts 500 ms. */
    static void soundsLastHalfASecond() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    @Before
    public void shortSounds() {
        soundsLastHalfASecond();
    }

    /** A service left running would take part in the next test's playlist loads. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /** Starts the soundboard service and makes it the one the screen binds to. */
    protected void bindService() {
        serviceController = Robolectric.buildService(SoundboardService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(null));
    }

    /** The intent the launcher starts when its item for this screen is tapped. */
    protected Intent launcherIntent() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.open(launcher.classNames.indexOf(screenClass.getName()));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen from the launcher, or with launch, and hands the service what it started. */
    protected void open() {
        open(launcherIntent());
    }

    protected void open(final Intent launch) {
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        deliver();
    }

    /** Builds the screen anew, as a configuration change does. */
    protected void recreate() {
        controller.recreate();
        screen = controller.get();
        deliver();
    }

    /** Hands the service what the screen started, as Android would. */
    protected void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list shows exactly these titles, in this order. */
    protected void assertListsTitles(final String... titles) {
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
    }

    /** Tapping the row at position plays its sound, whose now-playing text is nowPlaying, and marks that row, not row 0. */
    protected void assertTapPlays(final int position, final String nowPlaying) {
        tap(position);

        assertTrue(service.isPlaying());
        assertEquals(nowPlaying, service.getNowPlayingText());
        assertTrue(row(position).isActivated());
        assertFalse(row(0).isActivated());
    }

    /** From the first sound playing: pause, play, next to the second, previous back to the first, stop; then next marks the second row. */
    protected void assertPlayerButtons(final String first, final String second) {
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(second, service.getNowPlayingText());
        click(R.id.prev);
        assertEquals(first, service.getNowPlayingText());
        click(R.id.stop);
        assertTrue(service.isStopped());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    /** From off, each tap on the repeat indicator goes on to the next mode with its toast, and the menu checks it. */
    protected void assertRepeatIndicatorCycles() {
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        final int[] radios = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertTrue(preparedOptionsMenu().findItem(radios[i]).isChecked());
        }
    }

    protected View row(final int position) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    protected String rowText(final int position, final int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    protected String rowTitle(final int position) {
        return rowText(position, R.id.audio_row_title);
    }

    protected String statusText() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    protected void tap(final int position) {
        row(position).performClick();
        deliver();
    }

    protected void click(final int viewId) {
        screen.findViewById(viewId).performClick();
        deliver();
    }

    protected Menu preparedOptionsMenu() {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected ListView longPress(final int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    protected static void choose(final ListView contextMenu, final int item) {
        contextMenu.performItemClick(contextMenu.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The long-press menu offers the three defaults and Share, in that order. */
    protected static void assertTrackMenu(final ListView menu) {
        final String[] expected = {"Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getAdapter().getItem(i).toString());
        }
    }

    /** Presses a button of the permission rationale on show. */
    protected static void press(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Agrees to the write-settings rationale; returns the system's settings page the screen opened for a result. */
    protected Intent openWriteSettings() {
        press(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** Comes back from the settings page with write-settings allowed. */
    protected void returnFromWriteSettings(final Intent settings) {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** Grants storage in answer to the screen's request with that code. */
    protected void grantStorage(final int requestCode) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The screen asks for storage next (request 1), and gets it. */
    protected void grantRequestedStorage() {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage(1);
    }

    protected void allowWriteSettings(final int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Mounted storage with a MediaStore to enter copies in, and write-settings in mode. */
    protected void mediaStorage(final int writeSettingsMode) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        allowWriteSettings(writeSettingsMode);
    }

    /** The last request the screen sent SetRingtoneService, or null. */
    protected Intent ringtoneRequest() {
        Intent started;
        Intent request = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                request = started;
            }
        }
        return request;
    }

    /** Runs SetRingtoneService on request and returns the default it left for type. */
    protected Uri setDefault(final Intent request, final int type) {
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** Runs SetRingtoneService on the screen's last request, which must be for type, and returns the default it left. */
    protected Uri setDefault(final int type) {
        final Intent request = ringtoneRequest();
        assertEquals(type, request.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        return setDefault(request, type);
    }

    /** The copy SetRingtoneService saves of a sound. */
    protected static File copy(final String directory, final String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /** The MediaStore entry of that copy. */
    protected static Uri mediaUri(final String directory, final String name) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy(directory, name).getPath()), 7);
    }
}
