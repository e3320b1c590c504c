/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService. Each step records its status in a field and in private shared preferences, and
 * the outcome is reported through local broadcasts. Load reads a file through a PlaylistLoader and
 * publishes the result as the process-wide current playlist. Expand builds a new playlist from the
 * current one plus four string-array resources and may then save it, while save writes the current
 * playlist to a file. A cancel intent is caught in onStartCommand on the main thread, so it can
 * mark the running loader or expander cancelled while onHandleIntent is still busy, and static
 * helpers let other components read the stored status and build a load intent.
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

public class Audioplayer_1585643525_9fba73a653_PlaylistManager extends IntentService {
    /**
     * Prefix of every action this service accepts; getActionPrefix exposes it to other code.
     */
    private static final String ACTION_PREFIX = "net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use this shorter prefix rather than ACTION_PREFIX or BROADCAST_PREFIX, so senders and
     * receivers must use these exact constants.
     */
    private static final String EXTRA_PREFIX = "net.ixlerel.dev423122.app651274.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it.
     */
    private static final String BROADCAST_PREFIX = "net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Preferences file that holds the last status under KEY_STATUS, so getStatus can read it from
     * any ContextWrapper after the service is gone.
     */
    private static final String PREFS_NAME = "net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager";

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String KEY_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The current playlist loader or saver.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once true, every later load or expand handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last value given to setStatus, starting at UNKNOWN; the error and not-loaded broadcasts copy
     * its name into EXTRA_STATUS, so status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the worker thread that IntentService creates for onHandleIntent.
     */
    public Audioplayer_1585643525_9fba73a653_PlaylistManager() {
        super("Audioplayer_1585643525_9fba73a653_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled by writing the loader state directly; this is
        // skipped while status is SAVING, because savePlaylist then holds the saver in the same
        // loader field.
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
        // Cancel is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only see the intent after the current job ends; the intent is still
        // passed to super and queued, where the empty CANCEL branch ignores it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Calling stopSelf without a start id stops the service even with intents still
            // queued, and onDestroy then cancels the loader and expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle an intent.
     *
     * @param intent The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is absent; createLoadIntent always puts 0, which turns the age check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading, so a cancel that arrives while loadPlaylist runs wins
                    // over its result, even a successful one: the playlist is dropped and
                    // currentPlaylist stays as it was, though AudioService.onPlaylistLoaded has
                    // already been called for it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends here; broadcastError then omits a null
                    // filename from the intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on one playlist even
                // if setCurrentPlaylist replaces it meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four extras are string-array resource ids read with getStringArray
                    // below; an absent extra gives 0, which is no valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // still reads the flag, and a requested save then ends as ERROR_SAVING through
                    // the checks in savePlaylist.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen before any work returns at once with CANCELLED_EXPANDING and
                    // an error broadcast carrying the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // A fresh expander is built for each request and kept in the field
                                // so onStartCommand and onDestroy can cancel it; options, flags,
                                // metadata and extras are carried over from the source playlist by
                                // assignment before addTracks and build.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                String[] fileUrls = null;
                                String[] fileTitles = null;
                                String[] fileDescriptions = null;
                                String[] trackTypes = null;
                                if (expander != null) {
                                    fileUrls = resources.getStringArray(filesResId);
                                    fileTitles = resources.getStringArray(titlesResId);
                                    fileDescriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.options = playlist.options;
                                    expander.flags = playlist.flags;
                                    expander.metadata = playlist.metadata;
                                    expander.extras = playlist.extras;
                                    expandedPlaylist = expander.addTracks(fileUrls, fileTitles, fileDescriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that lands during addTracks or build wins, and the built playlist
                    // is discarded, as in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before currentPlaylist is
                            // replaced and before the expanded broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error; the
                            // stored status then ends as SAVED or ERROR_SAVING instead of
                            // EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent; a null one ends as ERROR_SAVING inside savePlaylist.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Load a playlist from a file, skipping it if it is too old.
     *
     * @param filename      The file to load the playlist from.
     * @param maxAgeMillis  The allowed max age in milliseconds of the playlist file. Set to zero for no age limit.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field, not a local, so a cancel from onStartCommand or onDestroy can reach
        // it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                Playlist loadedPlaylist;
                loader.load(this, filename);
                // A cancelled load sets no status here and leaves LOADING; the caller's cancel
                // check then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    loadedPlaylist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The time is taken before load, so time spent reading the file does not count
                    // toward the age. With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE; a timestamp in
                    // the future gives a negative age and is STALE too; maxAgeMillis 0 skips the
                    // check.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);    // Playlist was just loaded.
                    }
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Status is set to SAVING again here because the expand path calls this directly while status
     * is EXPANDED, and onDestroy relies on SAVING to leave the saver alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused to hold the saver built from the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only an IOException from save leads to ERROR_SAVING and an error broadcast; on
                // success, listeners get PLAYLIST_SAVED with the filename.
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept in memory for the broadcasts and also persisted, so other components can
     * read it through getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // A commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the name last written
     * by setStatus, which stays stored after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it reports what this service last recorded, not whether a
     * request is still queued.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a load started from this intent accepts a
     * file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1585643525_9fba73a653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers get null for whichever
     * one is absent; the status comes from the field, so callers set it first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
