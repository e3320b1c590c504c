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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Screen Audioplayer_1585658161_fb58266a46, opened from the launcher, with the soundboard service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer4Test {
    private static final String P = "net.ixlerel.dev423122.app651274.";

    private Application app;
    private ServiceController<SoundboardService> serviceController;
    private SoundboardService service;
    private ActivityController<Audioplayer_1585658161_fb58266a46> controller;
    private Audioplayer_1585658161_fb58266a46 screen;

    @Before
    public void startService() {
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
    }

    /** A service left running would take part in the next test's playlist loads. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        serviceController.destroy();
    }

    /** Opens the screen as the launcher does, with the launch extra AutoPlayTrack when track is not -1. */
    private void open(final int autoPlayTrack) {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.open(launcher.classNames.indexOf(Audioplayer_1585658161_fb58266a46.class.getName()));
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (autoPlayTrack != -1) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Audioplayer_1585658161_fb58266a46.class, intent).setup();
        screen = controller.get();
        deliver();
    }

    private void open() {
        open(-1);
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
        shadowOf(Looper.getMainLooper()).idle();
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

    private String share(final int menuItem) {
        shadowOf(screen).clickMenuItem(menuItem);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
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

    private void allowWriteSettings(final int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SetRingtoneService request the screen started; the copy in folder becomes the default of type. */
    private void assertSetsDefault(final int type, final String folder, final String name) {
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        final File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertTrue(copy.length() > 0);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void listsItsSounds() {
        open();
        assertEquals("Soundboard 4", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Pop", rowTitle(0));
        assertEquals("Ding", rowTitle(1));
        assertEquals("Whistle", rowTitle(2));
    }

    @Test
    public void tappingASoundPlaysItAndHighlightsIt() {
        open();
        tap(2);

        assertTrue(service.isPlaying());
        assertEquals("Whistle", service.getNowPlayingText());
        assertTrue(row(2).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void autoPlayTrackPlaysThatSoundOnceTheServiceIsBound() {
        open(1);
        assertTrue(service.isPlaying());
        assertEquals("Ding", service.getNowPlayingText());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        open();
        tap(1);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Whistle", service.getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Pop", service.getNowPlayingText());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesWithAToastAndTheMenuChecksTheCurrentOne() {
        open();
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
    public void repeatSubmenuSetsTheModeSilentlyAndAReopenedScreenKeepsIt() {
        open();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNull(ShadowToast.getLatestToast());
        close();
        startService();
        open();
        assertTrue(preparedOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuHasNoRefreshForAPlainListAndGoToCurrentTrackToasts() {
        open();
        final Menu menu = preparedOptionsMenu();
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
        final String[] expected = {"Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getAdapter().getItem(i).toString());
        }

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 0);

        pressPositive();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:net.ixlerel.dev423122.app651274", settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertSetsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "pop.wav");
    }

    @Test
    public void setAsNotificationShowsTheStorageRationaleAndUsesTheRequestPendingWhenAnswered() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(longPress(2), 1);

        pressPositive();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertSetsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "whistle.wav");
    }

    @Test
    public void setAsAlarmWithBothPermissionsGivenSetsTheDefaultAtOnce() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audioplayer1Test.MediaProvider.class, "media");
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(longPress(1), 2);

        assertSetsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "ding.wav");
    }

    @Test
    public void decliningTheWriteSettingsRationaleDropsTheRequest() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        Intent started;
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rotatingKeepsPlayingAndKeepsTheStatusText() {
        open();
        tap(1);
        final Intent error = new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Unable to play Ding");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Ding", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = controller.get();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("Unable to play Ding", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open();
        tap(0);
        controller.pause();
        deliver();
        assertTrue(service.isStopped());
        controller.resume();
    }
}
