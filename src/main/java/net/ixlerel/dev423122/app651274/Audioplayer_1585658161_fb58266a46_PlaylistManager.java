/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and keeps it only if
 * it is young enough. An expand builds a fuller playlist from four string-array resources plus the
 * current playlist's metadata. A save writes a playlist to a file. The static currentPlaylist
 * links these steps: successful loads and expands set it, and expand and save read it. Every
 * status change is also committed to private shared preferences, where the static readers such as
 * isBusy look it up, and a cancel request acts as soon as it arrives in onStartCommand rather than
 * waiting its turn in the queue.
 */
package net.ixlerel.dev423122.app651274;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class Audioplayer_1585658161_fb58266a46_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Not volatile, yet written on the worker thread by the broadcast helpers and possibly read
     * from other threads through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The broadcast and request action constants below are built from this prefix when the class
     * is initialised.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.";
    }

    public Audioplayer_1585658161_fb58266a46_PlaylistManager() {
        super("Audioplayer_1585658161_fb58266a46_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A running loader is left alone while the status is SAVING; otherwise pending or running
		// loads and expands are marked cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		
		super.onDestroy();	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel sets its
    	// flags here even while onHandleIntent is still busy with an earlier request; the intent
    	// still reaches the queue and lands in the empty CANCEL branch.
    	if (intent != null) {
		    final String action = intent.getAction();
		
		    if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
		
    			if (expander != null) {
                    expander.cancel();
                }
		
    			stopSelf();
    		}
    	}
 	
        return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null filename sends the error with no filename extra, while "" sends it with
                // an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because a cancel can arrive mid-load; the expander tested
                // here is whatever the last expand request left behind.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers not found, stale, failed and I/O error alike; the status
                // that loadPlaylist set travels in the broadcast so receivers can tell them apart.
                if (playlist != null) {
                    // Broadcast that the playlist has been loaded
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already set by an earlier load, expand or
                // setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = currentPlaylist.id;
                // Missing resource ids default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only for a non-empty filename; a null filename passes this
                // test, and savePlaylist then ends in ERROR_SAVING with an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(filesResId, titlesResId, descriptionsResId,
                            typesResId);
                }
                // Catches a cancel that arrived while the arrays were being turned into tracks.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                // replaces currentPlaylist before any save runs.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlistId, playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds, and it may be null; savePlaylist
                // sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is within maxAgeMillis; otherwise it
     * returns null. The loader is kept in a field so that cancel and onDestroy can reach it. On
     * cancel the status is left as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the age counts up to when the request
                // started rather than when reading finished.
                final long nowTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure sets ERROR_LOADING, but a cancel returns without touching the status.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                final long timeDiff = nowTime - loader.timestamp;
                // With a limit of 86,400,000 and a file stamped two hours before nowTime, timeDiff
                // is 7,200,000 and the playlist is FRESH; a timestamp later than nowTime gives a
                // negative timeDiff and counts as STALE.
                if (maxAgeMillis <= 0 || ((timeDiff >= 0) && (timeDiff <= maxAgeMillis))) {
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns null when there is no current playlist or no Resources; an id that names no string
     * array makes getStringArray throw Resources.NotFoundException, which is not caught here.
     */
    private Playlist expandPlaylist(final int filesResId, final int titlesResId,
                                    final int descriptionsResId, final int typesResId) {
        if (currentPlaylist == null)
            return null;

        Resources res = getResources();
        if (res == null)
            return null;

        Playlist playlist = null;
        // Stored in the field so a cancel can reach it; it carries over the current playlist's id,
        // title and the metadata copied below.
        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

        if (expander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            expander.description = currentPlaylist.description;
            expander.author = currentPlaylist.author;
            expander.imageUri = currentPlaylist.imageUri;
            expander.category = currentPlaylist.category;
            playlist = expander.addTracks(files, titles, descriptions, types).build();
        }

        return playlist;
    }

    /**
     * Any failure, whether a null playlist, a null or empty filename, or an IOException, ends at
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy does not cancel
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(final String filename) {
        // Each broadcast goes through LocalBroadcastManager, so it reaches receivers in this app's
        // process only.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Loading also makes this the current playlist, so a later expand or save works on it; the
        // playlist must not be null here.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before announcing it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory status and the stored one equal; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, this.status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
		// This preferences name must match the one in readStatus, or the readers would never see
		// these writes.
		SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager", MODE_PRIVATE);
		
        if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
			
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously, so the value is stored before the worker moves on
    			// to the next step.
    			prefsEditor.commit();
    		}
        }
	}

    /**
     * Gives UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING does not count as busy here.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 makes the load accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585658161_fb58266a46_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcast actions are public so receivers can register for them.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
    /**
     * Request actions are private; only createLoadIntent builds one in this class.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
    /**
     * Extras use a shorter prefix than the actions, so the two key sets never collide.
     */
    public static final String EXTRA_FILENAME = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private static final String KEY_STATUS = "STATUS";

}
