/*
 * Runs each load request one at a time on the IntentService worker thread. onDestroy, on the main
 * thread, cancels the load in progress through the volatile loadTask. map.load then returns early
 * without filling the map, so the reply is CANCELLED and nothing is registered.
 */
package net.ixlerel.dev423122.app651274;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap, registers the map with
 * AudioCacheService.registerCacheMap under the file's name and then broadcasts LOADED. Answers
 * FILE_NOT_FOUND, CANCELLED or ERROR otherwise. Every reply carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ExtraMergeAndDelete = "net.ixlerel.dev423122.app651274.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcaster;
    private volatile CacheTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        final CacheTask task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.ExtraFilename);
        final boolean mergeAndDelete = intent.getBooleanExtra(ExtraMergeAndDelete, false);
        // A missing or empty name still gets an ERROR reply, so a waiting receiver hears back;
        // FILENAME then carries null or "".
        if (filename == null || filename.length() == 0) {
            reply("ERROR", filename, mergeAndDelete);
            return;
        }
        // The map gets the default limit and no DeleteCallback; load drops nothing, so the limit
        // only bites once items change later.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final CacheTask task = new CacheTaskImpl();
        loadTask = task;
        try {
            map.load(this, filename, task);
            // load returns normally when cancelled, so the task tells a cancelled load from a
            // finished one.
            if (task.isCancelled()) {
                reply("CANCELLED", filename, mergeAndDelete);
            } else {
                // The service finds the loaded items only through the registry.
                AudioCacheService.registerCacheMap(filename, map);
                reply("LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the IOException one.
            reply("FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", filename, mergeAndDelete);
        } finally {
            // Cleared so a later onDestroy does not cancel a task that has ended.
            loadTask = null;
        }
    }

    private void reply(final String result, final String filename, final boolean mergeAndDelete) {
        // The result name ends the action, e.g. LOADED gives ...AudioCacheLoader.broadcast.LOADED.
        final Intent intent = new Intent("net.ixlerel.dev423122.app651274.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.ExtraFilename, filename);
        intent.putExtra(ExtraMergeAndDelete, mergeAndDelete);
        broadcaster.sendBroadcast(intent);
    }
}
