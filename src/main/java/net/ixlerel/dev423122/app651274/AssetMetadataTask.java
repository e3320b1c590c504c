package net.ixlerel.dev423122.app651274;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a sound packed in the app's assets. A sound that opens gives {@link TrackMetadata#empty()}: a file carries no
 * stream status, so the info dialog shows its title and description. One that does not open gives null.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    /** Told on the UI thread with the task's result, null on failure. */
    public interface AssetMetadataCallbacks {
        void onFetchedMetadata(TrackMetadata metadata);
    }

    public AssetMetadataTask(final TaskStatusListener listener) {
        super(listener, null, null);
    }

    public AssetMetadataTask(final MetadataCallback callback) {
        super(null, callback, null);
    }

    public AssetMetadataTask(final AssetMetadataCallbacks callbacks) {
        super(null, null, callbacks);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            errorMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            release(retriever);
            for (final AssetFileDescriptor file : files) {
                try {
                    file.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
