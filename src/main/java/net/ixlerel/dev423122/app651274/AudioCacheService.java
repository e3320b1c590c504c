package net.ixlerel.dev423122.app651274;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.ixlerel.dev423122.app651274.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service runs in the background and maintains cached media files.
 *
 * Internally, all files that are being managed by this service are associated
 * with a string "key". This key is generally the URI associated with the source
 * or remote file.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    private static final String PreferencesName = "AudioCacheService";
    private String currentFilename = ""; // active service owner
    private String pendingLoadName = ""; // to be loaded once the running save is done
    private String savingFilename; // active save operation
    private String loadingFilename; // active load operation
    private long lastChangeTime; // track last change time
    private long lastSaveTime; // compare w/ last change time
    private long savingTime; // start of the active save

    LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the current cache from FileDownloader broadcasts and rebroadcasts downloading and
     * downloaded events under this service's actions. Keys outside the current cache are handled
     * only when the download was started for the current filename.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(ExtraDownloadFilename);
            // enqueueDownload stamps each request with currentFilename, so a match means the
            // download was started for the cache that is current now. After a switchCache the
            // stamp no longer matches, and events are then handled only if the key is also in the
            // current map.
            final boolean ownsFilename = filename != null && filename.equals(currentFilename);

            if ("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(ExtraFromUri);
                if (key != null && key.length() > 0 && (ownsFilename || currentCacheMap.contains(key))) {
                    String savePath = intent.getStringExtra(ExtraToPath);
                    currentCacheMap.setState(key, State.DOWNLOADING);
                    addActiveDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BroadcastDownloading);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(ExtraFromUri, key);
                    downloadingIntent.putExtra(ExtraToPath, savePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(ExtraFromUri);
                if (key != null && key.length() > 0 && (ownsFilename || currentCacheMap.contains(key))) {
                    String savePath = intent.getStringExtra(ExtraToPath);
                    currentCacheMap.setDownloaded(key, true);
                    currentCacheMap.setState(key, State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(ExtraAutoplay, false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(ExtraAutoplayIntent);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Computed before removeActiveDownload, because after the removal
                    // isDownloading(key) is false and the counter would never drop for downloads
                    // not owned by filename.
                    boolean decrementCount = ownsFilename || isDownloading(key);
                    removeActiveDownload(key);
                    broadcastDownloaded(key, savePath);
                    if (decrementCount) {
                        activeDownloads--;
                        // Clamped so extra completion broadcasts cannot drive the counter
                        // negative. At zero the cache is saved if it changed, and the foreground
                        // notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the block above already updated the current map, as long as the
                // download was not stamped with the current filename; such a download is then
                // handled both here and by AudioCacheUpdater.
                if (!ownsFilename) {
                    // if filename was not provided or does not match, the download belongs to another
                    // cache file, which gets updated by AudioCacheUpdater
                    String path = intent.getStringExtra(ExtraToPath);
                    // A broadcast lacking the filename, key or path is dropped without updating
                    // any other cache file.
                    if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
                        return;
                    }

                    Intent updaterIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The updater receives every extra of the downloader broadcast, including
                        // the autoplay flag and intent, plus filename, key and path under the
                        // updater's extra names.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra(ExtraDownloadFilename, filename);
                    updaterIntent.putExtra(ExtraKey, key);
                    updaterIntent.putExtra(ExtraPath, path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(ExtraFromUri);
                if (key != null && key.length() > 0 && (ownsFilename || currentCacheMap.contains(key))) {
                    final long curr = intent.getLongExtra("net.ixlerel.dev423122.app651274.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra("net.ixlerel.dev423122.app651274.extra.TOTAL_BYTES", 0);
                    final String title = filenameFromPath(intent.getStringExtra(ExtraToPath));
                    // The builder is shared; setContentText stays in it for every later build,
                    // which is why enqueueDownload resets the text to empty.
                    Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int)max, (int)curr, false)
                        .build();
                    // Uses the same id as startForeground, so it replaces the content of the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(ExtraFromUri);
                if (key != null && key.length() > 0 && (ownsFilename || currentCacheMap.contains(key))) {
                    currentCacheMap.setState(key, State.CANCELLED);

                    if (ownsFilename || isDownloading(key)) {
                        removeActiveDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(ExtraFromUri);
                if (key != null && key.length() > 0 && (ownsFilename || currentCacheMap.contains(key))) {
                    currentCacheMap.setState(key, State.ERROR);
                    String errorMessage = intent.getStringExtra(ExtraErrorMessage);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BroadcastError);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Same extras as broadcastErrorMessage: the message under ExtraErrorMessage
                        // and the key under FILE.
                        errorIntent.putExtra(ExtraErrorMessage, errorMessage);
                        errorIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (ownsFilename || isDownloading(key)) {
                        removeActiveDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. Plain loads are matched against loadingFilename and
     * currentFilename, and merge loads carry the MERGE_AND_DELETE flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev423122.app651274.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleteFile = false;
                        // A merge request for the current file itself is ignored.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Nothing happens, and no LOADED broadcast is sent, unless a map is
                            // registered under this file name.
                            AudioCacheMap mergeMap = getCacheMap(filename);
                            if (mergeMap != null) {
                                if (mergeMap != null) {
                                    mergeMap.deleteCallback = deleteCallback;
                                    mergeMap.statusCallback = statusBroadcaster;
                                    if (mergeMap != currentCacheMap && currentCacheMap != null) {
                                        // The current items are merged into the loaded map, not
                                        // the other way round, and the loaded map becomes current.
                                        mergeMap.merge(currentCacheMap);
                                    }

                                    currentCacheMap = mergeMap;
                                    // The merged map replaces the current one and is registered
                                    // under the current filename, not under the name it was loaded
                                    // from; that name is unregistered below.
                                    registerCacheMap(currentFilename, currentCacheMap);
                                }

                                // The merged cache file is no longer needed
                                final File mergedFile = getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // result is not used
                                        }
                                    }).execute(mergedPath);
                                }
                                // The mark makes loadAndMerge skip this file from now on, even
                                // before the background delete finishes.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
                                    cacheMapsByName.remove(filename);
                                }

                                deleteFile = true;
                            }
                        }

                        if (deleteFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // merge is true, so items gathered in the current map while the file was
                        // loading are merged into the map registered for this file.
                        activateCache(filename, true);

                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after activateCache. If activateCache finds no registered
                        // map it calls startLoad for this same file, and the marker, still set,
                        // turns that call into a no-op instead of a second load.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Loaded for another file: the loader registered its map, so the load ends.
                        loadingFilename = "";
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev423122.app651274.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so loadAndMerge will not request it again;
                    // a loader ERROR for a merge source is not marked.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev423122.app651274.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are never broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the results of downloads forwarded to AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(ExtraKey);
                if (key != null && key.length() > 0) {
                    final String savePath = intent.getStringExtra(ExtraPath);
                    boolean autoplay = intent.getBooleanExtra(ExtraAutoplay, false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(ExtraAutoplayIntent);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The counter is lowered only for keys this instance still tracks; other keys
                    // only get the DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        removeActiveDownload(key);
                        broadcastDownloaded(key, savePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, savePath);
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(ExtraKey);
                // A cancel or error from the updater for a key that is not tracked is ignored.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeActiveDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(ExtraKey);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeActiveDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Ends the save started by startSave, on success, cancel or error, and then starts any
     * deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                // Results for any file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, and only to the save's start,
                    // so changes made while it ran still count as unsaved. After a cancelled or
                    // failed save hasUnsavedChanges stays true, and the next saveCurrentCache
                    // tries again.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BroadcastSaved);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(ExtraFilename, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load deferred until the save finished starts now, whatever the save's
                    // outcome.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            if ("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(ExtraFilename);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /** Our file downloader broadcast receiver */
    private FileDownloaderReceiver downloaderReceiver;

    /** Load broadcast receiver **/
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Save broadcast receiver **/
    private AudioCacheSaverReceiver saverReceiver;

    /** Updater broadcast receiver **/
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Constants. */
    public static final String ExtraFilename = "net.ixlerel.dev423122.app651274.extra.FILENAME";
    public static final String ExtraDownloadFilename = "net.ixlerel.dev423122.app651274.extra.AUDIO_CACHE_FILENAME";
    public static final String ExtraPath = "net.ixlerel.dev423122.app651274.extra.PATH";
    public static final String ExtraKey = "net.ixlerel.dev423122.app651274.extra.KEY";
    public static final String ExtraFromUri = "net.ixlerel.dev423122.app651274.extra.FROM_URI";
    public static final String ExtraToPath = "net.ixlerel.dev423122.app651274.extra.TO_PATH";
    public static final String ExtraOverwrite = "net.ixlerel.dev423122.app651274.extra.OVERWRITE";
    public static final String ExtraAutoplay = "net.ixlerel.dev423122.app651274.extra.AUTOPLAY";
    public static final String ExtraAutoplayIntent = "net.ixlerel.dev423122.app651274.extra.AUTOPLAY_INTENT";
    public static final String ExtraStatus = "net.ixlerel.dev423122.app651274.extra.STATUS";
    public static final String ExtraErrorMessage = "net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE";

    /** String array extras */
    public static final String ExtraUnacceptableMimeTypes = "net.ixlerel.dev423122.app651274.extra.UNACCEPTABLE_MIME_TYPES";

    /** Actions. */
    public static final String ActionStart = "net.ixlerel.dev423122.app651274.AudioCache.action.START";
    public static final String ActionSaveCache = "net.ixlerel.dev423122.app651274.AudioCache.action.SAVE_CACHE";
    public static final String ActionLoadCache = "net.ixlerel.dev423122.app651274.AudioCache.action.LOAD_CACHE";
    public static final String ActionSetItem = "net.ixlerel.dev423122.app651274.AudioCache.action.SET_ITEM";
    public static final String ActionDownload = "net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD";
    public static final String ActionDelete = "net.ixlerel.dev423122.app651274.AudioCache.action.DELETE";

    /** Broadcast actions. */
    public static final String BroadcastDownloading = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.DOWNLOADING";
    public static final String BroadcastDownloaded = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.DOWNLOADED";
    public static final String BroadcastAlreadyInCache = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BroadcastSaved = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.SAVED";
    public static final String BroadcastLoaded = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.LOADED";
    public static final String BroadcastCancelled = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.CANCELLED";
    public static final String BroadcastDeleted = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.DELETED";
    public static final String BroadcastStatusChange = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BroadcastError = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.ERROR";


    /**
     * Static, so registered maps outlive any single service instance within the process.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName; // cache maps registered by filename
    /**
     * Value passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String fileName, boolean success) {
            // A failure is reported with a localized message naming the file.
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    private AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    private CacheStatusListener.StatusCallback statusBroadcaster = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, State status) {
            // Every status change marks the cache as changed, which is what saveCurrentCache and
            // ONLY_IF_CHANGED saves test.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the key and new status
            Intent intent = new Intent();
            intent.setAction(BroadcastStatusChange);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(ExtraStatus, status.name());
            intent.putExtra("net.ixlerel.dev423122.app651274.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private CacheStatusListener.StatusCallback listener;
    private boolean hasUnsavedChanges() {
        // Strictly greater. Both times start at zero, so a fresh service has nothing to save, and
        // a change in the same millisecond as the last save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private int activeDownloads; // downloads holding the foreground notification
    private Set<String> activeDownloadUrls;
    private void addActiveDownload(String key) {
        // Null means no downloads are tracked; removeActiveDownload drops the set again when it
        // empties.
        if (activeDownloadUrls == null) {
            activeDownloadUrls = new ArraySet<>();
        }
        activeDownloadUrls.add(key);
    }
    private void removeActiveDownload(String key) {
        if (activeDownloadUrls != null) {
            activeDownloadUrls.remove(key);
            if (activeDownloadUrls.isEmpty()) {
                activeDownloadUrls = null;
            }
        }
    }
    final boolean isDownloading(String key) {
        // A null key is never tracked.
        return activeDownloadUrls != null && key != null && activeDownloadUrls.contains(key);
    }
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.initDirectory(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the notification builder. Low importance
            // with no lights, vibration or badge keeps the progress notification quiet.
            NotificationChannel androidChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            notificationManager.createNotificationChannel(androidChannel);
        }

        // The field initializer already made a map, so a new one is needed only if it is missing
        // or is the shared EMPTY instance. The status broadcaster is attached here because it is
        // not set at construction.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCacheMap.statusCallback = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.ixlerel.dev423122.app651274.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ActionStart)) {
            // No-op: only makes sure the service is running
            return START_NOT_STICKY;
        }

        if (action.equals(ActionSaveCache)) {
            String filename = intent.getStringExtra(ExtraFilename);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // If no filename is provided but a filename is currently in use, this
                // should save the current cache.
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.ixlerel.dev423122.app651274.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
            // successful save. An empty filename with no current file is ignored by startSave.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }

        if (action.equals(ActionLoadCache)) {
            final String requestedFilename = intent.getStringExtra(ExtraFilename);
            // Same fallback as SAVE_CACHE: an empty name loads the current file again.
            final String filename = (requestedFilename == null || requestedFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : requestedFilename;
            startLoad(filename);
            return START_NOT_STICKY;
        }

        if (action.equals(ActionSetItem)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ActionDownload)) {
            // Get the file to download and its download location
            final String key = intent.getStringExtra(ExtraFromUri);
            final boolean overwrite = intent.getBooleanExtra(ExtraOverwrite, false);
            final boolean autoplay = intent.getBooleanExtra(ExtraAutoplay, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(ExtraAutoplayIntent);

            // Kick off the download
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals(ActionDelete)) {
            // Get the file to delete
            final String key = intent.getStringExtra(ExtraFromUri);

            // Kick off the file deletion process
            deleteCachedFile(key);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored; no branch asks the system to restart the service after it
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered, so this instance never sees the result of this
        // final save.
        saveCurrentCache();
        if (currentCacheMap != null) {
            // Maps can outlive the service in the static registry; clearing the callbacks stops
            // them from calling into the destroyed service.
            currentCacheMap.statusCallback = null;
            currentCacheMap.deleteCallback = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Gets the directory of the current cache.
     * @return String The cache directory, or an empty string if no cache is loaded.
     */
    public final String getCacheDirectory() {
        return currentCacheMap != null ? currentCacheMap.getDirectory() : "";
    }

    /**
     * Gets info about the cached item.
     * @param key The cache item's key (most likely the URL).
     * @return CacheItem The cache item with the corresponding key (or an empty item if no cache is loaded).
     */
    public final CacheItem getCacheItem(String key) {
        return currentCacheMap != null ? currentCacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Determines whether cache current contains mapping for this key.
     * @param key String The cache item's key (most likely the URL).
     * @return boolean TRUE if the mapping exists, FALSE otherwise.
     */
    public final boolean containsItem(String key) {
        return currentCacheMap != null ? currentCacheMap.contains(key) : false;
    }

    /**
     * Determines whether the cache item has been downloaded.
     * @param key String The cache item's key (most likely the URL).
     * @return boolean TRUE if downloaded, FALSE otherwise.
     */
    public final boolean isCachedComplete(String key) {
        return currentCacheMap != null ? currentCacheMap.isDownloaded(key) : false;
    }

    /**
     * Sets download status for an existing item in the media cache.
     * @param key String The item id.
     * @param downloaded boolean Download status for item.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCacheMap != null ) {
            currentCacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Sets the file size for an existing item in the media cache.
     * @param key String The item key (should be URL).
     * @param bytes int The amount of bytes for the item.
     */
    public final void setArchiveFileSize(String key, int bytes) {
        if (currentCacheMap != null) {
            currentCacheMap.setSize(key, bytes);
        }
    }

    /**
     * Sets the state of an existing item in the media cache.
     * @param key String The item key.
     * @param state The state of the item.
     */
    public final void setState(String key, State state) {
        if (currentCacheMap != null) {
            currentCacheMap.setState(key, state);
        }
    }

    /**
     * Pins or unpins an item, so that the cache keeps it.
     * @param key String The item key.
     * @param pinned boolean TRUE to keep the item.
     */
    public final void setPinned(String key, boolean pinned) {
        if (currentCacheMap != null) {
            currentCacheMap.setPinned(key, pinned);
        }
    }

    /**
     * Sets size and state of an existing item in the media cache.
     * @param key String The item key.
     * @param bytes int The amount of bytes for the item.
     * @param state State The state of the item.
     */
    public final void setSizeAndState(String key, int bytes, State state) {
        if (currentCacheMap != null) {
            currentCacheMap.setSizeAndState(key, bytes, state);
        }
    }

    /**
     * Gets the mapped path for the file associated with the URL.
     * @param key String Key string to retrieve (usually URL).
     * @return String The path associated with the URL.
     */
    public final String getFilePath(String key) {
        return currentCacheMap != null ? currentCacheMap.getPath(key) : "";
    }

    /**
     * Gets the mapped alternate path for the file associated with the URL.
     * @param key String The file's local key.
     * @return String The alternate path, if one is specified.
     */
    public final String getAlternatePath(String key) {
        return currentCacheMap != null ? currentCacheMap.getAlternatePath(key) : "";
    }

    private void showForegroundNotification(Notification notification) {
        // Only the downloader and updater receivers lower this count again; the notification is
        // dropped when it reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps repeated progress updates from alerting again, and ongoing
            // keeps the notification from being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Queues the process for downloading a file to the cache.
     * NOTE: This operation is non-blocking and will return immediately (spawns asynchronous process).
     * NOTE: if a download is already running for this key, nothing will happen.
     * @param key String The URL string to retrieve (usually URL).
     * @param overwrite boolean TRUE to download even if the file is already in the cache.
     * @return boolean TRUE if queued or already cached, FALSE otherwise.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Nothing to do if the download is already running
        if (isDownloading(key)) {
            return true;
        }

        boolean success = false;
        if (currentCacheMap != null && key != null && key.length() > 0) {
            boolean findExisting = !overwrite;
            // Needs both the downloaded flag and the file on disk; if the file was removed from
            // disk, the item is downloaded again.
            if (findExisting && currentCacheMap.isDownloaded(key)) {
                // The file already has been downloaded to this location on disk
                String alreadyThere = currentCacheMap.getPath(key);
                File alreadyThereFile = new File(alreadyThere);
                if (alreadyThereFile.exists()) {
                    // the file also still exists on disk, so throw an already downloaded message
                    currentCacheMap.setState(key, State.READY);
                    broadcastAlreadyInCache(key, alreadyThere);
                    // Returns without adding the key to the active set, so no completion broadcast
                    // is expected for it.
                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                // Shown and counted only for a queued download, whose completion lowers the count.
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                showForegroundNotification(notification);
                currentCacheMap.setState(key, State.QUEUED);
                // The mkdirs result is ignored; it is false when the directories already exist.
                new File(currentCacheMap.getDirectory()).mkdirs(); // make sure directories exist
                String localPath = currentCacheMap.createLocalPath(key);
                currentCacheMap.setPath(key, localPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(ExtraFromUri, key);
                intent.putExtra(ExtraToPath, currentCacheMap.getPath(key));
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(ExtraAutoplay, autoplay);
                // Lets the receivers tell whether the completion belongs to the cache that is
                // current when it arrives.
                intent.putExtra(ExtraDownloadFilename, currentFilename);
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(ExtraAutoplayIntent, autoplayIntent);
                }
                // The overwrite decision is made above in this method; the downloader always
                // receives false.
                intent.putExtra(ExtraOverwrite, false);

                // Mark HTML mimetypes as unacceptable in FileDownloader so it discards them
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(ExtraUnacceptableMimeTypes, unacceptableTypes);

                startService(intent);
                success = true;
                // Added only after the downloader was started, so a later call for the same key
                // returns early at the isDownloading check.
                addActiveDownload(key);
            }
        }

        return success;
    }

    /**
     * If a download is queued or in progress for this item, it is cancelled.
     * NOTE: This operation is non-blocking and will return immediately (spawns asynchronous process).
     * @param key String The URL string to retrieve (usually URL).
     */
    public final void cancelDownload(String key) {
        if (currentCacheMap != null && key != null && key.length() > 0) {
            State state = currentCacheMap.getState(key);

            // Only queued or running downloads are cancelled. The counter and the active set
            // change when the downloader's CANCELLED broadcast arrives.
            if (state == State.QUEUED || state == State.DOWNLOADING) {
                Intent intent = new Intent("net.ixlerel.dev423122.app651274.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(ExtraFromUri, key);
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(ExtraDownloadFilename, currentFilename);
                startService(intent);
            }
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra.
        intent.putExtra("net.ixlerel.dev423122.app651274.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraErrorMessage, message);
        intent.putExtra("net.ixlerel.dev423122.app651274.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFilename, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCancelled);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFilename, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastDeleted);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFromUri, key);
        intent.putExtra(ExtraToPath, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastAlreadyInCache);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFromUri, key);
        intent.putExtra(ExtraToPath, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String savePath) {
        Intent intent = new Intent();
        intent.setAction(BroadcastDownloaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFromUri, key);
        intent.putExtra(ExtraToPath, savePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Deletes the item's local cached file (if it exists).
     * NOTE: This operation is non-blocking and will return immediately (spawns asynchronous process).
     * @param key String The item's key (usually URL string).
     * @return boolean TRUE if the item is downloaded and its deletion was started, FALSE otherwise.
     */
    public final boolean deleteCachedFile(String key) {
        // Only downloaded items of an enabled cache are handled. Returns true for such an item
        // even when no path is stored and nothing is done.
        if (currentCacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && currentCacheMap.isDownloaded(key)) {
            final String path = currentCacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File fileToDelete = new File(path);
                if (fileToDelete.exists()) {
                    // Delete the file in the background
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // Runs after the background delete; the item is reset only on success.
                            if(success) {
                                currentCacheMap.setDownloaded(key, false);
                                currentCacheMap.setState(key, State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already gone from disk is reset at once, without a DELETED broadcast.
                    currentCacheMap.setDownloaded(key, false);
                    currentCacheMap.setState(key, State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts loading the cache from file.
     * NOTE: This operation is non-blocking and will return immediately (spawns asynchronous process).
     * @param filename String The cache filename.
     */
    final void startLoad(String filename) {
        // A second request for the file already loading is ignored. loadingFilename is set before
        // the loader starts so its reply can be matched.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(ExtraFilename, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Registers the specified cache map for the filename so it can be maintained in memory and reused.
     * A null cache map removes the registration.
     * @param filename
     * @param cacheMap
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName == null) {
                // ConcurrentHashMap rejects null values, which is why a null map is removed
                // instead of stored.
                cacheMapsByName = new ConcurrentHashMap<>(); // thread-safe implementation of map
            }
            if (cacheMapsByName != null) {
                if (cacheMap != null) {
                    cacheMapsByName.put(filename, cacheMap);
                } else {
                    cacheMapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * Gets the specified cache map by its name, or returns null if not currently mapped.
     * @return AudioCacheMap The cache map registered for the filename, or null.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMapsByName != null ? cacheMapsByName.get(filename) : null;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    // Stored in the preferences file PreferencesName; apply writes
                    // asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Loads a cache file to merge its items into the current cache and delete the file afterwards.
     * Files already marked as not found are skipped.
     * @param filename String The cache filename.
     */
    public final void loadAndMerge(String filename) {
        // filename must not be null.
        if (filename.length() > 0) {
            boolean doLoad = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
                // Reads the mark written by markNotFound; nothing in this class clears it.
                doLoad = prefs == null || !prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself.
            if (doLoad && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(ExtraFilename, filename);
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Makes the cache map of the given file current, loading the file if no map is registered for it
    private void activateCache(String filename, boolean merge) {
        AudioCacheMap registeredMap = getCacheMap(filename);
        // With no registered map, an empty map becomes current at once and a load is started; the
        // loaded contents arrive later with the LOADED broadcast.
        if (registeredMap == null) {
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCacheMap.statusCallback = statusBroadcaster;
            registerCacheMap(filename, currentCacheMap);
            startLoad(filename);
        } else {
            registeredMap.deleteCallback = deleteCallback;
            registeredMap.statusCallback = statusBroadcaster;
            if (merge && currentCacheMap != null && registeredMap != currentCacheMap) {
                registeredMap.merge(currentCacheMap);
            }

            currentCacheMap = registeredMap;
        }

        // Set last. The LOADED handler applies only results whose file equals this name.
        currentFilename = filename;
    }

    // Switches to the cache of the given file; the current cache is registered and saved first
    public final void switchCache(String filename) {
        // filename must not be null; an empty name does nothing.
        if (filename.length() > 0) {
            if (currentCacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // A cache that never had a filename is not saved; its items are merged into the
                // target's map if one is registered.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    activateCache(filename, true);
                    return;
                }
                // Registered before saving so a later switch back reuses this map instead of
                // loading the file again.
                registerCacheMap(currentFilename, currentCacheMap);
                saveCache(currentFilename);
            }
            // merge is false, so the outgoing items stay with the previous file.
            activateCache(filename, false);
        }
    }

    private void startSave(String filename, AudioCacheMap srcMap) {
        // A second save of the file already being saved is dropped, not queued.
        if (filename != null && filename.length() > 0 && srcMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The source map is registered under the target name before the saver starts.
            registerCacheMap(filename, srcMap);
            intent.putExtra(ExtraFilename, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCurrentCache() {
        // Saves only when a status change came after the last successful save.
        if (hasUnsavedChanges()) {
            startSave(currentFilename, currentCacheMap);
        }
    }

    private void saveCache(String filename) {
        // Saves whether or not anything changed.
        startSave(filename, currentCacheMap);
    }

    // Returns the part of the path after the last '/' (or '\' if there is none)
    private static String filenameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        // Examples: "/a/b/song.mp3" gives "song.mp3", "c:\x\t.mp3" gives "t.mp3", "dir/" gives "",
        // and a path without separators is returned whole.
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            separatorIndex++;
            return path.substring(separatorIndex);
        }
        return path;
    }
}
