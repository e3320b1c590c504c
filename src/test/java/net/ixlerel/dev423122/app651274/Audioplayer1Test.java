package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Screen Audioplayer_1585643525_9fba73a653, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1Test {
    private Application app;
    private ServiceController<SoundboardService> serviceController;
    private ActivityController<Audioplayer_1585643525_9fba73a653> screenController;
    private SoundboardService service;
    private Audioplayer_1585643525_9fba73a653 screen;

    /** MediaStore as far as setting a default sound needs it: every insert gets id 7. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(final Uri uri, final String[] p, final String s, final String[] a, final String o) {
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
        public int delete(final Uri uri, final String s, final String[] a) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues v, final String s, final String[] a) {
            return 0;
        }
    }

    @Before
    public void openFromLauncher() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(SoundboardService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(null));

        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.open(launcher.classNames.indexOf(Audioplayer_1585643525_9fba73a653.class.getName()));
        screenController = Robolectric.buildActivity(Audioplayer_1585643525_9fba73a653.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = screenController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service left running would take part in the next test's playlist loads. */
    @After
    public void close() {
        screenController.pause().stop().destroy();
        serviceController.destroy();
    }

    private View row(final int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(final int position) {
        return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    /** Hands the service what the screen started, as Android would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(final int viewId) {
        screen.findViewById(viewId).performClick();
        deliver();
    }

    private Menu preparedOptionsMenu() {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private ListView longPress(final int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(final ListView contextMenu, final int item) {
        contextMenu.performItemClick(contextMenu.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last request the screen sent SetRingtoneService, or null. */
    private Intent ringtoneRequest() {
        Intent started;
        Intent request = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                request = started;
            }
        }
        return request;
    }

    private void allowWriteSettings(final int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsItsSounds() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Beep", rowTitle(0));
        assertEquals("Chime", rowTitle(1));
        assertEquals("Buzz", rowTitle(2));
    }

    @Test
    public void tappingASoundPlaysItThroughTheSoundboardService() {
        row(1).performClick();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        row(0).performClick();
        deliver();
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Chime", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Beep", service.getNowPlayingText());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndTheMenuChecksTheCurrentOne() {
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

    @Test
    public void stopInTheMenuStopsPlayback() {
        row(2).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrElseTheAppName() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressShowsTheTracksContextMenu() {
        final ListView menu = longPress(1);
        final String[] expected = {"Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 0);

        // Write-settings first: the rationale, then the system's settings page.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        final Intent request = ringtoneRequest();
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "beep.wav");
        assertEquals(2444, copy.length());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Beep is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingASoundWithoutStorageToastsAndStartsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(longPress(0), 2);

        assertEquals("No storage is available to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }
}
