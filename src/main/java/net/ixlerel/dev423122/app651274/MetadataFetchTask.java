package net.ixlerel.dev423122.app651274;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("/7.html") of the Shoutcast server a live stream comes from and reads
 * its comma-separated fields: current listeners, status, peak listeners, maximum listeners,
 * unique listeners, bitrate and the song now playing. Executed with the stream's URL.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** Told of a stream's metadata, and of a failed fetch with its URL (code -1 or -3: a URL not to fetch again). */
    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);

        void onMetadataError(String url, int code);
    }

    /** Told with the fetched stream's URL and its metadata, or null when the fetch failed. */
    public interface MetadataFetchCallbacks {
        void onFetchedMetadata(String url, TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final MetadataFetchCallbacks fetchCallbacks;
    private String url;

    public MetadataFetchTask(final TaskStatusListener listener) {
        super(listener, null, null);
        fetchCallbacks = null;
    }

    public MetadataFetchTask(final MetadataCallback callback) {
        super(null, callback, null);
        fetchCallbacks = null;
    }

    public MetadataFetchTask(final AssetMetadataTask.AssetMetadataCallbacks callbacks) {
        super(null, null, callbacks);
        fetchCallbacks = null;
    }

    public MetadataFetchTask(final MetadataFetchCallbacks callbacks) {
        super(null, null, null);
        fetchCallbacks = callbacks;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        url = (urls.length > 0) ? urls[0] : null;
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(url);
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + connection.getResponseCode() + " from " + statusUrl;
                return null;
            }
            final TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                errorMessage = "No stream status at " + statusUrl;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            errorMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        super.onPostExecute(result);
        if (fetchCallbacks != null) {
            fetchCallbacks.onFetchedMetadata(url, result);
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The metadata in a status page, or null when the page does not hold the seven fields. */
    static TrackMetadata parse(final String html) {
        final String text = Html.fromHtml(html).toString().trim();
        // The song title comes last and may itself hold commas.
        final String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
