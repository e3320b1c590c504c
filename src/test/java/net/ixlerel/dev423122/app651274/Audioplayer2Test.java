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
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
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

/** Screen Audioplayer_1585653954_1b69cbac22, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer2Test {
    private Application app;
    private ServiceController<SoundboardService> serviceController;
    private ActivityController<Audioplayer_1585653954_1b69cbac22> screenController;
    private SoundboardService service;
    private Audioplayer_1585653954_1b69cbac22 screen;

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
        launcher.open(launcher.classNames.indexOf(Audioplayer_1585653954_1b69cbac22.class.getName()));
        screenController = Robolectric.buildActivity(Audioplayer_1585653954_1b69cbac22.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = screenController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    private String rowText(final int position, final int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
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

    private void tap(final int position) {
        row(position).performClick();
        deliver();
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

    /** Runs SetRingtoneService on the screen's last request and returns the default it left for type. */
    private android.net.Uri setDefault(final int type) {
        final Intent request = ringtoneRequest();
        assertEquals(type, request.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private static android.net.Uri mediaUri(final String directory, final String name) {
        final File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 7);
    }

    private void allowWriteSettings(final int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsItsSounds() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell", rowText(0, R.id.audio_row_title));
        assertEquals("A short burst of noise", rowText(1, R.id.audio_row_description));
        assertEquals("Whistle", rowText(2, R.id.audio_row_title));
    }

    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals("Drum", service.getNowPlayingText());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Drum", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bell", service.getNowPlayingText());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatSubmenuAndIndicatorSetTheModeAndTheMenuChecksIt() {
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // The indicator goes on from there: all, off, one.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningTextFromTheMenuAndFromARow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Soundboard", sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Whistle", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(longPress(1), 3);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Drum", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressShowsTheTracksContextMenu() {
        final ListView menu = longPress(2);
        final String[] expected = {"Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(2), 0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(mediaUri(Environment.DIRECTORY_RINGTONES, "whistle.wav"), setDefault(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Whistle is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withBothPermissionsHeldNotificationAndAlarmAreSetAtOnce() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(longPress(0), 1);
        assertEquals(mediaUri(Environment.DIRECTORY_NOTIFICATIONS, "bell.wav"), setDefault(RingtoneManager.TYPE_NOTIFICATION));
        choose(longPress(1), 2);
        assertEquals(mediaUri(Environment.DIRECTORY_ALARMS, "drum.wav"), setDefault(RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void refusingEitherPermissionEndsTheRequestWithoutSettingAnything() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back from the settings page later does not take up the refused request.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        choose(longPress(0), 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ringtoneRequest());
    }

    @Test
    public void keepsPlaybackModeAndStatusAcrossARotation() {
        tap(1);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        final Intent error = new Intent("net.ixlerel.dev423122.app651274.broadcast.ERROR")
                .putExtra("net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE", "Network lost");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network lost", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        RuntimeEnvironment.setQualifiers("+land");
        screenController.recreate();
        screen = screenController.get();
        shadowOf(Looper.getMainLooper()).idle();
        deliver();

        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        assertEquals("Network lost", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        tap(0);
        screenController.userLeaving();
        deliver();
        assertTrue(service.isStopped());
    }
}
