package net.ixlerel.dev423122.app651274;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets, local files and web URIs. Screens bind
 * to it (the binder is a ServiceBinder), hand it a playlist and start it with its play, pause,
 * stop, previous and next actions. Each change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "net.ixlerel.dev423122.app651274.";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** Sent as the STATE extra of STATE_CHANGED, by name. */
    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running services, told about playlists the playlist managers load or expand. */
    private static final List<AudioService> RUNNING = new ArrayList<AudioService>();

    /** The player type of the screen that uses the service (1 = soundboard); sent with STATE_CHANGED. */
    public int playerType;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private State state = State.STOPPED;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    /** A play request waiting for the playlist with this id to be loaded, and its track. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Called by a playlist manager's worker thread when it has loaded a fresh playlist: a play
     * request waiting for that playlist now plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        for (final AudioService service : running()) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        final int index = service.pendingTrackIndex;
                        service.clearPending();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the playlist it has just expanded: a
     * stopped service holding that playlist takes the expanded one in place of its outdated copy.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        for (final AudioService service : running()) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.state == State.STOPPED && expanded != null && expanded.isSamePlaylist(service.playlist)) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    private static List<AudioService> running() {
        synchronized (RUNNING) {
            return new ArrayList<AudioService>(RUNNING);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (RUNNING) {
            RUNNING.remove(this);
        }
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
            stopSelf(startId);
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** Asks the playlist manager for the playlist (PLAYLIST_LOAD_INTENT); onPlaylistLoaded plays it. */
    private void waitForPlaylist(final String playlistId, final int index, final Intent intent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                broadcastError(e.toString());
            }
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    /**
     * Plays the track at index; -1 plays the current track, or the first. A paused current track
     * resumes where it was paused; a playing one starts again.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        final boolean sameTrack = index == playlist.getCurrentIndex();
        if (sameTrack && state == State.PAUSED && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(State.PLAYING);
            return;
        }
        // A stopped current track starts at the playlist's saved position; any other from the start.
        if (!sameTrack || state != State.STOPPED) {
            playlist.playbackPosition = 0;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** After previous or next moved the playlist's index: plays that track unless stopped. */
    private void changeTrack() {
        playlist.playbackPosition = 0;
        if (state == State.STOPPED) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastState();
        } else {
            startTrack();
        }
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(mediaPlayer, currentItem, playlist.folder);
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack();
        }
    }

    private void setDataSource(final MediaPlayer player, final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            final String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            final AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (item.uri.contains("://")) {
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        if (playlist != null && playlist.playbackPosition > 0) {
            player.seekTo(playlist.playbackPosition);
        }
        player.start();
        setState(State.PLAYING);
    }

    /** At a track's end: ONE_TRACK plays it again; otherwise the next track plays, if any. */
    @Override
    public void onCompletion(final MediaPlayer player) {
        playlist.playbackPosition = 0;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            broadcastPosition();
        } else if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        failTrack();
        return true;
    }

    private void failTrack() {
        final String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            playlist.playbackPosition = mediaPlayer.getCurrentPosition();
            setState(State.PAUSED);
            broadcastPosition();
        }
    }

    /** Stops at once and forgets the current track. */
    public void stopPlayback() {
        releasePlayer();
        if (playlist != null) {
            playlist.playbackPosition = 0;
        }
        final boolean hadTrack = currentItem != null;
        currentItem = null;
        if (hadTrack) {
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(final State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        handler.removeCallbacks(positionUpdater);
        if (state == State.PLAYING) {
            handler.post(positionUpdater);
        }
        broadcastState();
    }

    /** The screens redraw their list on this. */
    private void broadcastState() {
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the playlist, with its repeat mode. Another playlist than the one playing stops the
     * playback first; a copy of the same one (same id) keeps it going.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        if (state != State.STOPPED && (newPlaylist == null || !newPlaylist.isSamePlaylist(playlist))) {
            stopPlayback();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            if (autoPlay && state == State.STOPPED && playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether taking a playlist with a current track starts playing it. */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** True while playing a track from the web rather than from the app or the device. */
    public boolean isStreaming() {
        return state == State.PLAYING && currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, the title of a track waiting for its playlist, or no_track. */
    public String getNowPlayingText() {
        if (currentItem != null) {
            return currentItem.title;
        }
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    /** The position in the current track in ms, -1 when no track is playing or paused. */
    public int getPosition() {
        return (state == State.PLAYING || state == State.PAUSED) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The position to resume the current track at, in ms. */
    public int getPlaybackPosition() {
        final int position = getPosition();
        if (position != -1) {
            return position;
        }
        return playlist != null ? playlist.playbackPosition : 0;
    }
}
