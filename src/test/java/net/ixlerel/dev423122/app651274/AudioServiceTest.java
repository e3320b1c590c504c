/*
 * Drives the audio service straight through onStartCommand and records each local broadcast it
 * sends as short text, so a test can compare a whole run of broadcasts at once. Each test starts a
 * SoundboardService over the sounds playlist, sends it play, pause, next, previous or stop
 * intents, and advances the main looper's clock so that playback runs and tracks end. received()
 * returns and clears the record, so each check covers only what happened since the last call. One
 * test swaps in a plain AudioService to show that a play for a playlist it lacks waits until
 * onPlaylistLoaded supplies it.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The audio service playing the shipped asset sounds; each sound lasts 500 ms here. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "net.ixlerel.dev423122.app651274.";
    /**
     * Broadcasts of a track starting, in the receiver's format: the state broadcasts read
     * state/player type, and the player type is the 1 that play() sends.
     */
    private static final String NEW_TRACK = "[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, PREPARING/1, PLAYING/1]";

    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void start() {
        AudioScreenTest.soundsLastHalfASecond();
        final Context context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                final String action = intent.getAction();
                // Keeps the action's last segment, so "...broadcast.TRACK_CHANGED" becomes
                // "TRACK_CHANGED"; a state broadcast becomes, for example, "PLAYING/1", and an
                // error becomes "ERROR:" plus its message.
                String text = action.substring(action.lastIndexOf('.') + 1);
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    text = intent.getStringExtra(PREFIX + "extra.STATE") + "/" + intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
                } else if (intent.hasExtra(PREFIX + "extra.ERROR_MESSAGE")) {
                    text += ":" + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                }
                broadcasts.add(text);
            }
        }, filter);
        playlist = PlaylistTest.soundsPlaylist(context);
        use(SoundboardService.class);
    }

    private void use(final Class<? extends AudioService> serviceClass) {
        controller = Robolectric.buildService(serviceClass).create();
        service = controller.get();
    }

    @After
    public void destroy() {
        // Destroys whichever service use() built last.
        controller.destroy();
    }

    /** Starts the service with an action, as a screen's startService does, and runs the main looper. */
    private void send(final String action) {
        send(new Intent(action));
    }

    private void send(final Intent intent) {
        // Flags 0 and start id 1; idling afterwards runs what the service posted, so its
        // broadcasts are recorded before received() is read.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(final int trackIndex) {
        // An index of -1 resumes the paused track where it stopped, as the pause test shows.
        send(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 1));
    }

    private String received() {
        final String text = broadcasts.toString();
        broadcasts.clear();
        return text;
    }

    private void playFor(final long millis) {
        // Moves the looper's clock forward, letting the 500 ms sounds advance and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsTrackNOfThePlaylistAndBroadcastsTheChanges() {
        // The binder keeps a reference back to the service it came from.
        final ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(PREFIX + "soundboard.action.START"));
        assertSame(service, binder.serviceReference.get());
        service.setPlaylist(playlist);

        play(1);

        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Audioplayer_1585643525_9fba73a653/chime.wav", service.getCurrentItem().uri);
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(NEW_TRACK, received());
        playFor(200);
        assertTrue(service.getPosition() >= 200);
    }

    @Test
    public void pauseStopNextAndPreviousChangeTheStateAndTrack() {
        service.setPlaylist(playlist);
        play(0);
        playFor(100);
        // Drops the broadcasts of starting track 0, so only those of pause and resume are
        // compared.
        received();
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        final int pausedAt = service.getPosition();
        playFor(100);
        // While paused, the position does not move even though 100 ms pass.
        assertEquals(pausedAt, service.getPlaybackPosition());
        play(-1);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());
        assertEquals("[PAUSED/1, PLAYING/1]", received());

        send(service.getNextAction());
        assertEquals("Audioplayer_1585643525_9fba73a653/chime.wav", service.getCurrentItem().uri);
        assertEquals(NEW_TRACK, received());
        send(service.getPreviousAction());
        assertEquals("Audioplayer_1585643525_9fba73a653/beep.wav", service.getCurrentItem().uri);
        assertEquals(NEW_TRACK, received());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, STOPPED/1]", received());
    }

    @Test
    public void atATracksEndOneTrackReplaysItAndOffMovesOnUntilTheLast() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 650 ms is past the 500 ms end of the track, so under ONE_TRACK it restarts and sits
        // about 150 ms into the replay.
        playFor(650);
        assertTrue(service.isPlaying());
        assertEquals("Audioplayer_1585643525_9fba73a653/chime.wav", service.getCurrentItem().uri);
        assertTrue(service.getPosition() < 500);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the replay ends in about 350 ms and playback moves on to track 2.
        playFor(500);
        assertTrue(service.isPlaying());
        assertEquals("Audioplayer_1585643525_9fba73a653/buzz.wav", service.getCurrentItem().uri);
        // Track 2 is the last one, so at its end playback stops and the index stays at 2.
        playFor(600);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        service.setPlaylist(new Playlist("test/broken", "Broken",
                Collections.singletonList(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET))));
        play(0);

        assertTrue(service.isStopped());
        // Only the tail is checked; the broadcasts before the error are left free.
        assertTrue(received().endsWith(", ERROR:Unable to play Missing]"));
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItsManagerLoadsIt() {
        // use() replaces the controller, so the soundboard service from start() is destroyed here
        // first.
        controller.destroy();
        use(AudioService.class);
        final Context context = RuntimeEnvironment.getApplication();
        final Intent load = Audioplayer_1585643525_9fba73a653_PlaylistManager.createLoadIntent(context, "saved.json");
        final Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.TITLE", "Buzz")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service has no playlist with this id, so it stays stopped, shows the title from the
        // intent and fires the load intent.
        send(play);

        assertTrue(service.isStopped());
        assertEquals("Buzz", service.getNowPlayingText());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Handing over the loaded playlist is what starts the waiting play of track 2.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertSame(playlist, service.getPlaylist());
        assertEquals("Audioplayer_1585643525_9fba73a653/buzz.wav", service.getCurrentItem().uri);
    }
}
