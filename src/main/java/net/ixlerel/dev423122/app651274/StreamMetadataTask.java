package net.ixlerel.dev423122.app651274;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a sound file by its URL or path. A sound that opens gives {@link TrackMetadata#empty()}: a file carries no
 * stream status, so the info dialog shows its title and description. One that does not open gives null.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(final TaskStatusListener listener) {
        super(listener, null, null);
    }

    public StreamMetadataTask(final MetadataCallback callback) {
        super(null, callback, null);
    }

    public StreamMetadataTask(final AssetMetadataTask.AssetMetadataCallbacks callbacks) {
        super(null, null, callbacks);
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
            }
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            errorMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            AssetMetadataTask.release(retriever);
        }
    }
}
