/*
 * Exercises the four playlist manager services' LOAD, SAVE, EXPAND and CANCEL jobs by calling
 * onHandleIntent directly on the test thread. Before each test, a local broadcast receiver is
 * registered for every manager's result actions and collects the intents they send. received()
 * delivers those intents and reduces them to a short string the assertions compare. Each manager's
 * playlist is set and read through its own static accessors (setCurrentPlaylist, setPlaylist or
 * setSharedPlaylist), and its status through getStatus or readStatus. The test that shares one
 * playlist with an AudioService checks that all four managers hand their expanded playlist to that
 * service.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, SAVE and EXPAND jobs, handled as their worker thread would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as FILENAME, STATUS, MAX_AGE_MILLISECS or
     * SAVE_AFTER_EXPANDING.
     */
    private static final String EXTRA = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.";

    /**
     * Filled by the receiver as broadcasts arrive and emptied by received(), so each assertion
     * sees only what was sent since the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Five result names for each of four manager prefixes give twenty actions, of the form
        // prefix + "broadcast." + name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String prefix : new String[] {Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix(),
                    Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix(),
                    Audioplayer_1585654187_7a2a495d99_PlaylistManager.getActionPrefix(),
                    Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix()}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent only matches a filter that lists every category it carries, so
        // CATEGORY_DEFAULT is added for broadcasts that set it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent job(final String prefix, final String action, final String filename) {
        // The job action is prefix + "action." + name. The filename may be null, as in the CANCEL
        // jobs, or empty, as in the expands that only change the playlist in memory.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND job on the first screen's track arrays. */
    private Intent expand(final String prefix, final String filename) {
        // The first screen's resource arrays are used even for the other managers, so every expand
        // yields the same three tracks.
        return job(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1585643525_9fba73a653_track_types);
    }

    /** The broadcast names (after ".broadcast."), and the STATUS extra when one is sent. */
    private String received() {
        // LocalBroadcastManager delivers its broadcasts through the main looper, so it is idled
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            final String action = intent.getAction();
            // Only the text after the last dot is kept, so "...broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS "STALE" becomes "PLAYLIST_NOT_LOADED=STALE"; several broadcasts are joined by
            // spaces in arrival order, and the trailing space is trimmed.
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
        // The repeat mode, index 1 and position 1234 are set off their defaults so the round trip
        // shows they are written and read back.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.playbackPosition = 1234;

        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(job(prefix, "SAVE", "saved.json"));
        assertEquals("PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(manager));

        // The current playlist is cleared first, so whatever is current after LOAD must come from
        // the file.
        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job(prefix, "LOAD", "saved.json"));
        assertEquals("PLAYLIST_LOADED", received());
        // After a successful load the status becomes FRESH, replacing SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(manager));
        final Playlist loaded = Audioplayer_1585643525_9fba73a653_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        // A different object that isEqualTo the original shows a real read from disk.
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
        // Sleeping 20 ms makes the file older than the 10 ms max age below; the SAVE broadcast is
        // not drained, so both results show up in one received() string.
        Thread.sleep(20);

        // The max age is put as a long (10L).
        manager.onHandleIntent(job(prefix, "LOAD", "aged.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED=STALE", received());
        assertEquals(PlaylistStatus.STALE, Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(manager));

        // A max age of 0 (the manager's own load intent) takes a file of any age.
        manager.onHandleIntent(Audioplayer_1585653954_1b69cbac22_PlaylistManager.createLoadIntent(context, "aged.json"));
        assertEquals("PLAYLIST_LOADED", received());

        // A name that was never saved gives NOT_LOADED with the NOT_FOUND status.
        manager.onHandleIntent(job(prefix, "LOAD", "never-saved.json"));
        assertEquals("PLAYLIST_NOT_LOADED=NOT_FOUND", received());
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandGivesPlaylistExpandedAndSavesTheResult() {
        final Audioplayer_1585658161_fb58266a46_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1585658161_fb58266a46_PlaylistManager.class).create().get();
        // A builder given only an id yields a shell with no tracks, which EXPAND then fills from
        // the resource arrays.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "test/playlist_3";
        Audioplayer_1585658161_fb58266a46_PlaylistManager.setCurrentPlaylist(builder.build());

        // SAVE_AFTER_EXPANDING makes the same job also write the file, so EXPANDED and SAVED
        // arrive in that order.
        manager.onHandleIntent(expand(Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix(), "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585658161_fb58266a46_PlaylistManager.readStatus(manager));
        final Playlist expanded = Audioplayer_1585658161_fb58266a46_PlaylistManager.getCurrentPlaylist();
        assertEquals("test/playlist_3", expanded.id);
        assertEquals(3, expanded.size());
        // Index 2 is the third of the three expanded tracks.
        assertEquals("Audioplayer_1585643525_9fba73a653/buzz.wav", expanded.getUri(2));
        // getFileStreamPath points into the app's private files folder, where the save put
        // expanded.json.
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    /** A stopped audio service that holds the playlist a manager expands takes the expanded one. */
    @Test
    public void aStoppedAudioServiceTakesTheExpandedPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "test/playlist_1";
        // One shell is given to the audio service and to all four managers, so each manager's
        // expand is checked against the playlist the service holds.
        final Playlist shell = builder.build();
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(shell);
        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(shell);
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.setPlaylist(shell);
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(shell);
        Audioplayer_1585658161_fb58266a46_PlaylistManager.setCurrentPlaylist(shell);

        Robolectric.buildService(Audioplayer_1585643525_9fba73a653_PlaylistManager.class).create().get()
                .onHandleIntent(expand(Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix(), ""));
        assertEquals("PLAYLIST_EXPANDED", received());
        // assertSame shows the service now holds the manager's new playlist object and not a copy.
        assertSame(Audioplayer_1585643525_9fba73a653_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        Robolectric.buildService(Audioplayer_1585653954_1b69cbac22_PlaylistManager.class).create().get()
                .onHandleIntent(expand(Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix(), ""));
        assertEquals("PLAYLIST_EXPANDED", received());
        assertSame(Audioplayer_1585653954_1b69cbac22_PlaylistManager.getPlaylist(), audio.get().getPlaylist());
        Robolectric.buildService(Audioplayer_1585654187_7a2a495d99_PlaylistManager.class).create().get()
                .onHandleIntent(expand(Audioplayer_1585654187_7a2a495d99_PlaylistManager.getActionPrefix(), ""));
        assertEquals("PLAYLIST_EXPANDED", received());
        assertSame(Audioplayer_1585654187_7a2a495d99_PlaylistManager.getSharedPlaylist(), audio.get().getPlaylist());
        Robolectric.buildService(Audioplayer_1585658161_fb58266a46_PlaylistManager.class).create().get()
                .onHandleIntent(expand(Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix(), ""));
        assertEquals("PLAYLIST_EXPANDED", received());
        assertSame(Audioplayer_1585658161_fb58266a46_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        assertEquals(3, audio.get().getPlaylist().size());
        // The audio service is destroyed so it does not outlive this test.
        audio.destroy();
    }

    /** An expand handled after a cancel ends cancelled, with one error broadcast. */
    @Test
    public void anExpandAfterACancelIsReportedAsCancelledOnly() {
        final Playlist playlist = PlaylistTest.soundsPlaylist(context);
        final String first = Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix();
        final Audioplayer_1585643525_9fba73a653_PlaylistManager firstManager =
                Robolectric.buildService(Audioplayer_1585643525_9fba73a653_PlaylistManager.class).create().get();
        Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(playlist);
        // The cancel is delivered through onStartCommand, as a startService call would be, before
        // the expand job is handled.
        firstManager.onStartCommand(job(first, "CANCEL", null), 0, 1);
        firstManager.onHandleIntent(expand(first, ""));
        // The expand that follows sends a single ERROR broadcast with status CANCELLED_EXPANDING
        // and no PLAYLIST_EXPANDED.
        assertEquals("ERROR=CANCELLED_EXPANDING", received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(firstManager));

        // The same sequence is repeated for the second and third managers, each with its own
        // accessors and its own status reader.
        final String second = Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix();
        final Audioplayer_1585653954_1b69cbac22_PlaylistManager secondManager =
                Robolectric.buildService(Audioplayer_1585653954_1b69cbac22_PlaylistManager.class).create().get();
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.setPlaylist(playlist);
        secondManager.onStartCommand(job(second, "CANCEL", null), 0, 1);
        secondManager.onHandleIntent(expand(second, ""));
        assertEquals("ERROR=CANCELLED_EXPANDING", received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(secondManager));

        final String third = Audioplayer_1585654187_7a2a495d99_PlaylistManager.getActionPrefix();
        final Audioplayer_1585654187_7a2a495d99_PlaylistManager thirdManager =
                Robolectric.buildService(Audioplayer_1585654187_7a2a495d99_PlaylistManager.class).create().get();
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(playlist);
        thirdManager.onStartCommand(job(third, "CANCEL", null), 0, 1);
        thirdManager.onHandleIntent(expand(third, ""));
        assertEquals("ERROR=CANCELLED_EXPANDING", received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1585654187_7a2a495d99_PlaylistManager.readStatus(thirdManager));
    }
}
