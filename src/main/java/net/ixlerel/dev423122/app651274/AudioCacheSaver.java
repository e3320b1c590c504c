/*
 * Runs save requests one at a time on the IntentService worker thread. onStartCommand, on the main
 * thread, puts the service in the foreground with a quiet notification before each request is
 * queued, and onHandleIntent takes it out of the foreground once that request is done. onDestroy
 * cancels a save in progress through the volatile saveTask; AudioCacheMap.save then leaves the old
 * file as it was and the reply is CANCELLED.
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

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService.registerCacheMap under FILENAME to that file,
 * and answers SAVED, CANCELLED or ERROR (also when no map is registered), each with FILENAME.
 * It is started with startForegroundService, so it goes to the foreground as each request arrives.
 */
public class AudioCacheSaver extends IntentService {
    private static final String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;
    private volatile CacheTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; below that no foreground notification
        // is built at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden from the lock screen, with no badge, lights or vibration, so the short save
            // notice stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A service started with startForegroundService must call startForeground soon after each
        // start; doing it here, before the request is queued, keeps to that even while an earlier
        // save is still running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final CacheTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent leaves filename null; whenever getCacheMap gives no map the reply is ERROR
        // and nothing is written.
        final String filename = intent != null ? intent.getStringExtra(AudioCacheService.ExtraFilename) : null;
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply("ERROR", filename);
        } else {
            final CacheTask task = new CacheTaskImpl();
            saveTask = task;
            try {
                map.save(this, filename, task);
                // save returns normally when cancelled, so the task decides between CANCELLED and
                // SAVED.
                reply(task.isCancelled() ? "CANCELLED" : "SAVED", filename);
            } catch (IOException e) {
                e.printStackTrace();
                reply("ERROR", filename);
            } finally {
                // Cleared so a later onDestroy does not cancel a task that has already ended.
                saveTask = null;
            }
        }
        // Runs after every request, ERROR included, and removes the notification; IntentService
        // stops itself once its queue is empty.
        stopForeground(true);
    }

    private void reply(final String result, final String filename) {
        final Intent intent = new Intent("net.ixlerel.dev423122.app651274.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.ExtraFilename, filename);
        broadcaster.sendBroadcast(intent);
    }
}
