package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, SAVE and EXPAND jobs, handled as their worker thread would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String prefix : new String[] {Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix(),
                    Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix(),
                    Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix()}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent job(final String prefix, final String action, final String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The broadcast names (after ".broadcast."), and the STATUS extra when one is sent. */
    private String received() {
        shadowOf(Looper.getMainLooper()).idle();
        final StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            final String action = intent.getAction();
            names.append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                names.append('=').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            names.append(' ');
        }
        broadcasts.clear();
        return names.toString().trim();
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        final Audioplayer_1585643525_9fba73a653_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1585643525_9fba73a653_PlaylistManager.class).create().get();
        final String prefix = Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix();
        final Playlist playlist = PlaylistTest.soundsPlaylist(context);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.playbackPosition = 1234;

        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(job(prefix, "SAVE", "saved.json"));
        assertEquals("PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(manager));

        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job(prefix, "LOAD", "saved.json"));
        assertEquals("PLAYLIST_LOADED", received());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(manager));
        final Playlist loaded = Audioplayer_1585643525_9fba73a653_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.playbackPosition);
        assertEquals("TestScreen", loaded.activityClassName);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAMissingOneIsNotFound() throws InterruptedException {
        final Audioplayer_1585653954_1b69cbac22_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1585653954_1b69cbac22_PlaylistManager.class).create().get();
        final String prefix = Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix();
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.setPlaylist(PlaylistTest.soundsPlaylist(context));
        manager.onHandleIntent(job(prefix, "SAVE", "aged.json"));
        Thread.sleep(20);

        manager.onHandleIntent(job(prefix, "LOAD", "aged.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED=STALE", received());
        assertEquals(PlaylistStatus.STALE, Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(manager));

        // A max age of 0 (the manager's own load intent) takes a file of any age.
        manager.onHandleIntent(Audioplayer_1585653954_1b69cbac22_PlaylistManager.createLoadIntent(context, "aged.json"));
        assertEquals("PLAYLIST_LOADED", received());

        manager.onHandleIntent(job(prefix, "LOAD", "never-saved.json"));
        assertEquals("PLAYLIST_NOT_LOADED=NOT_FOUND", received());
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandGivesPlaylistExpandedAndSavesTheResult() {
        final Audioplayer_1585658161_fb58266a46_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1585658161_fb58266a46_PlaylistManager.class).create().get();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "test/playlist_3";
        Audioplayer_1585658161_fb58266a46_PlaylistManager.setCurrentPlaylist(builder.build());

        manager.onHandleIntent(job(Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix(), "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585658161_fb58266a46_PlaylistManager.readStatus(manager));
        final Playlist expanded = Audioplayer_1585658161_fb58266a46_PlaylistManager.getCurrentPlaylist();
        assertEquals("test/playlist_3", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("Audioplayer_1585643525_9fba73a653/buzz.wav", expanded.getUri(2));
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }
}
