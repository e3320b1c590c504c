/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records progress in a status value.
 * onHandleIntent dispatches by action: load reads a file and checks its age, expand appends tracks
 * from string-array resources to the playlist held in the static sharedPlaylist, and save writes a
 * playlist to a file. Finished playlists are handed over through that static field rather than in
 * broadcast extras, so expand and save depend on an earlier load, expand or setSharedPlaylist in
 * the same process. Every status change is written to shared preferences, where readStatus and its
 * helpers poll it. A cancel intent is caught in onStartCommand, before it is queued, and flags the
 * running loader or expander.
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

public class Audioplayer_1585654187_7a2a495d99_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.";

	private static final String PREFS_NAME =
		"net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager";

	private static final String EXTRA_PREFIX =
		"net.ixlerel.dev423122.app651274.PlaylistManager.";

	/**
	 * Key for the status name inside the PREFS_NAME preferences; setStatus writes it and
	 * readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";


	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";


	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * When true and a file name is given, an expand job goes straight on to save the expanded
	 * playlist to EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of zero or below turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";


	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	// For passing the latest playlist via memory.
	private static Playlist sharedPlaylist;

	/**
	 * Lets other components supply the playlist that a later expand or save works on, without a
	 * load.
	 */
	static void setSharedPlaylist(final Playlist playlist) { sharedPlaylist = playlist; }
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	public Audioplayer_1585654187_7a2a495d99_PlaylistManager() {
		super("Audioplayer_1585654187_7a2a495d99_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left running to let the
		// write finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs before the intent is queued, so the cancel reaches the job in
		// progress at once; the cancel intent itself later reaches onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent
				// passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist;

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);
				// The expander check reads a field left over from any earlier expand job in this
				// instance.
				if (!cancelled && ((loader == null) || (!loader.isCancelled()))
					&& ((expander == null) || (!expander.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers must fetch the playlist with getSharedPlaylist; the
							// broadcast carries only the file name and playlist id.
							sharedPlaylist = playlist; // Pass via memory.
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// This is reached with STALE, NOT_FOUND or ERROR_LOADING. Receivers read
						// which one from EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// This overwrites whatever status loadPlaylist set, even FRESH, after
					// AudioService.onPlaylistLoaded has already been called.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = sharedPlaylist;
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String existingPlaylistId = existingPlaylist.id;
				Playlist playlist = null;
				// All four ids have to be supplied; a missing extra reads as 0, which is never a
				// valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, so saving still runs and savePlaylist rejects
				// it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				} else if (existingPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the existing version, settings, source
							// and extras; only tracks are added.
							expander.version = existingPlaylist.version;
							expander.settings = existingPlaylist.settings;
							expander.source = existingPlaylist.source;
							expander.extras = existingPlaylist.extras;

							playlist = expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
						}
					}
				}

				// The expander can be cancelled from the main thread while addTracks runs, so this
				// is checked only after the build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist; // Pass via memory.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs in the same job, so the status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment; if it is null the result is
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// No op.
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh load; otherwise it returns null, with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that the age is measured from the request. With the one-day
				// default, a timestamp 90,000,000 ms before this gives an age above 86,400,000, so
				// the status becomes STALE.
				final long loadingStart = System.currentTimeMillis();
				loader.load(this, fileName);
				// A loader that fails without throwing sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = loadingStart - loader.timestamp;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) { // Sanity check, negative -> false positive.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist existingPlaylist, final String fileName) {
		if (existingPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, which onDestroy leaves alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(existingPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(fileName);
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * next step runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences
				.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the staleness check, so the file loads whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1585654187_7a2a495d99_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell the failure kind; the file name and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

}
