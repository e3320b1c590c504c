/*
 * Wraps one File.delete() call in an AsyncTask so the file system is touched off the main thread.
 */
package net.ixlerel.dev423122.app651274;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports File.delete()'s result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // No path, or a null first path, yields false without touching the file system; only
        // paths[0] is used and any further paths are ignored.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
