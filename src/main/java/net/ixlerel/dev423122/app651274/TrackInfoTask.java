package net.ixlerel.dev423122.app651274;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background. On the UI thread it hands the
 * result (null on failure) to whichever listener the task was made with; a cancelled task tells no one.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** Told on the UI thread when the task ends. */
    public interface TaskStatusListener {
        void onSuccess(TrackMetadata result);

        void onError(String errorMessage);
    }

    private final TaskStatusListener statusListener;
    private final MetadataCallback metadataCallback;
    private final AssetMetadataTask.AssetMetadataCallbacks assetMetadataCallbacks;

    /** Why the task failed, set by doInBackground when it returns null. */
    protected String errorMessage;

    TrackInfoTask(final TaskStatusListener statusListener, final MetadataCallback metadataCallback,
            final AssetMetadataTask.AssetMetadataCallbacks assetMetadataCallbacks) {
        this.statusListener = statusListener;
        this.metadataCallback = metadataCallback;
        this.assetMetadataCallbacks = assetMetadataCallbacks;
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        if (statusListener != null) {
            if (result != null) {
                statusListener.onSuccess(result);
            } else {
                statusListener.onError(errorMessage);
            }
        }
        if (metadataCallback != null) {
            metadataCallback.metadataUpdated(result);
        }
        if (assetMetadataCallbacks != null) {
            assetMetadataCallbacks.onFetchedMetadata(result);
        }
    }
}
