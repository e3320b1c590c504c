/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The static playlist field holds the most recently
 * loaded or expanded playlist, and it is what expand and save work on. An expand therefore fails
 * with ERROR_EXPANDING unless a load or setPlaylist has filled it first. Every status change is
 * also written to private SharedPreferences, so the static getters can read it without a service
 * instance. A cancel intent is handled in onStartCommand on the calling thread, and it sets
 * volatile flags that the worker checks after loading or expanding.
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

public class Audioplayer_1585653954_1b69cbac22_PlaylistManager extends IntentService {
    /**
     * Every action string and broadcast action starts with the value getActionPrefix returns. The
     * extra keys below use a shorter prefix without the class segment.
     */
    private static final String ACTION_LOAD = "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILE_NAME = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS ="net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID ="net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev423122.app651274.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_BROADCAST_PREFIX = "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * Preference key under which setStatus stores the status and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Each load and each save replaces this loader, so a cancel or onDestroy acts on whichever of
     * them ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status, which broadcastError and the not-loaded broadcast read. The
     * static getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance. It is set by a successful load, a successful
     * expand and setPlaylist, and it is read by expand and save.
     */
    private static Playlist playlist;
    /**
     * Only a cancel intent sets this flag, and nothing in this class clears it, so it stays true
     * for the rest of this instance.
     */
    private volatile boolean cancelled;

    static void setPlaylist(Playlist playlist) {
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    public Audioplayer_1585653954_1b69cbac22_PlaylistManager() {
        super("Audioplayer_1585653954_1b69cbac22_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save's loader, which savePlaylist put there, so
        // it is left alone. Otherwise an unfinished load is marked cancelled.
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
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // If the extra is missing the limit is one day, 1000*60*60*24 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails before any loader is created. broadcastError then
                // omits the file name if it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // This runs after loadPlaylist returns, so it catches a cancel that arrived during
                // the load. It also counts an expander cancelled by an earlier expand in this same
                // instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The static playlist is replaced before the broadcast, so a receiver that calls
                // getPlaylist sees the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1585653954_1b69cbac22_PlaylistManager.playlist = playlist;
                        broadcast.putExtra(EXTRA_FILE_NAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells the receiver why nothing was loaded: STALE, NOT_FOUND
                    // or ERROR_LOADING, as set inside loadPlaylist.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILE_NAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = Audioplayer_1585653954_1b69cbac22_PlaylistManager.playlist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;
                // Each of the four extras must name a string-array resource, because a missing
                // extra yields 0 and is passed straight to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // An empty filename turns saving off. A null filename does not, so savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // This check runs before any resources are read, so a cancel that has already
                // arrived skips all of the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title from the original playlist and
                            // copies its author, category, description and image. It then appends
                            // the tracks built from the four parallel arrays.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.description = originalPlaylist.description;
                                expander.imageUri = originalPlaylist.imageUri;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }
                // A cancel that lands while the playlist is being built wins, even if build
                // returned a playlist, and that playlist is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the static field is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1585653954_1b69cbac22_PlaylistManager.playlist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save reports its own outcome, as a saved or error broadcast, after the
                    // expanded broadcast has been sent.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist the static field holds at the time. If it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Audioplayer_1585653954_1b69cbac22_PlaylistManager.playlist;
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, and returns null otherwise.
     * The status records which case happened. loadTime is taken before the load starts, so the age
     * is measured from when the request began.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null; // loading was cancelled or aborted
                }
                // Example: with loadTime 10,000, timestamp 4,000 and a limit of 5,000, the age is
                // 6,000, so the status becomes STALE and null is returned. A timestamp later than
                // loadTime gives a negative age, which is also treated as STALE.
                final long playlistAge = loadTime - loader.timestamp;
                if (maxAgeMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only the fresh path builds a playlist and notifies AudioService.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and broadcasts the file name. A null playlist, a null or empty
     * filename, or an IOException all end at ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This overwrites the loader field, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the value synchronously, so a getStatus call from another component sees the
     * new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored enum name
     * back to its value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read only the persisted status, so after the service stops they keep reporting
     * the last status it set.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so a saved playlist loads however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1585653954_1b69cbac22_PlaylistManager.class);
        load.putExtra(EXTRA_FILE_NAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_NAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra comes from the field, so each caller calls setStatus before this. A null
     * filename or playlist id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.";
    }
}
