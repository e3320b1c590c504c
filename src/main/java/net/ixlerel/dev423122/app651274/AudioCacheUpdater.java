/*
 * Records a finished audio download in the saved cache map, working on the IntentService worker
 * thread, and reports the result through local broadcasts. Each SET_DOWNLOADED intent loads the
 * map from the named file, marks the given key as downloaded with its path, and saves the map
 * back. It then broadcasts SAVED, CANCELLED or ERROR, each carrying the request's extras.
 * currentTask holds whichever load or save is running, so that a CANCEL seen in onStartCommand on
 * the main thread, or onDestroy, can cancel it. On Android O and later the service is put in the
 * foreground with a quiet notification while a request is handled.
 */
package net.ixlerel.dev423122.app651274;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class to handle updates of the in-app download of audio files.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Shared by onCreate, which registers the channel, and onStartCommand, which posts the
     * notification on it, so both use the same id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True only between startForeground and stopForeground, so onHandleIntent and onDestroy only
     * drop foreground state that was actually raised.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private LocalBroadcastManager broadcaster;
    /**
     * The load or save now running, or null between steps; it is written on the worker thread and
     * read on the main thread by onStartCommand and onDestroy.
     */
    private CacheTask currentTask;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so earlier versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen, with no badge, lights or vibration, so the progress
            // notice stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals the running load or save to stop when the service is torn down mid-request.
        if(currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // On O and later, each non-null intent puts the service in the foreground before super
            // queues it for the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would only reach
            // it after the request ahead of it in the queue had finished.
            if (action != null && action.equals("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.CANCEL")) {
                if(currentTask != null) {
                    currentTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                // The CANCEL intent still goes to super below and is queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be present and non-empty; otherwise ERROR is sent and no
                // file is touched.
                if(filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.KEY");
                    if(key != null && key.length() > 0) {
                        final String filePath = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.PATH");
                        if(filePath != null && filePath.length() > 0) {

                            AudioCacheMap map = new AudioCacheMap();

                            // Stored in the field so that CANCEL or onDestroy can reach it from
                            // the main thread.
                            final CacheTask loadTask = currentTask = new CacheTaskImpl();

                            boolean aborted;

                            try {

                                map.load(
                                        this,
                                        filename,
                                        loadTask);

                                // onDestroy may null the field, so the task is read from the local.
                                if(!loadTask.isCancelled()) {
                                    aborted = false;
                                } else {
                                    aborted = true;

                                    broadcastCancelled(intent);
                                }

                                currentTask = null;

                            } catch (FileNotFoundException e) {
                                // A missing cache file is not a failure: aborted stays false, so
                                // the entry is still set and the map saved to filename.
                                aborted = false;
                            } catch (IOException e) {
                                e.printStackTrace();

                                broadcastError(intent);

                                // Any other read error ends the request after ERROR is sent,
                                // leaving the file on disk as it was.
                                aborted = true;

                                currentTask = null;
                            }

                            if(!aborted) {

                                // Path, downloaded flag and DOWNLOADED state are set together for
                                // the key before the save below writes them out.
                                map.setPath(key, filePath);

                                map.setDownloaded(key, true);
                                map.setState(key, CacheItem.State.DOWNLOADED);

                                if (filename.length() > 0) {
                                    try {
                                        final CacheTask saveTask = currentTask = new CacheTaskImpl();

                                        map.save(
                                                this,
                                                filename,
                                                saveTask);

                                        // A save cancelled part-way sends CANCELLED instead of
                                        // SAVED.
                                        if (saveTask.isCancelled()) {
                                            broadcastCancelled(intent);

                                            aborted = true;
                                        } else {
                                            currentTask = null;
                                        }

                                        if (!aborted) {
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                // SAVED carries all of the request's extras, so
                                                // receivers get back the filename, key and path.
                                                broadcastIntent.putExtras(intent.getExtras());
                                            }
                                            broadcaster.sendBroadcast(broadcastIntent);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();

                                        broadcastError(intent);
                                    }
                                } else {
                                    broadcastError(intent);
                                }
                            }

                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if ("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

        // The foreground state raised in onStartCommand is dropped once this request is handled,
        // whatever its outcome.
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Copies the request's extras so listeners can tell which key was stopped.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for missing extras and for read or write failures; it copies the extras of the request
     * intent.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
