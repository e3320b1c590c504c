package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the position
 * to resume at. Built from a screen's four track arrays by PlaylistBuilder, expanded by
 * PlaylistExpander and saved and loaded by PlaylistLoader.
 */
public class Playlist {
    /** The assets sub-folder the screens' asset tracks live in. */
    static final String ASSET_FOLDER = "sounds";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Where the playlist's tracks come from; MANUAL: the screen's own track arrays. */
    public enum PlaylistSource { MANUAL }

    /** Identity: the same id is the same playlist, whatever its content. */
    public String id;
    public String title;
    /** Assets sub-folder asset tracks are relative to; null or "" for the assets root. */
    public String folder;
    /** The class name of the screen that shows this playlist. */
    public String activityClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Milliseconds into the current track to resume at; 0 starts it from the beginning. */
    public int playbackPosition;
    public String author;
    public String category;
    public String description;
    public String imageUri;
    public String options;
    public int flags;
    public String metadata;
    public String extras;
    public int version;
    public String settings;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist(final String id, final String title, final List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = ASSET_FOLDER;
        this.items.addAll(items);
    }

    /**
     * True when one of the entries must be fetched and expanded by a playlist manager, so the
     * playlist cannot be built from the arrays at once.
     */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (TrackType.fromCode(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Playlist keeps no static state that needs setting up; callers may call it before use. */
    public static void ensureInitialized() {
    }

    /** Same identity (same id); false for null. */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == null) {
            return false;
        }
        return id == null ? other == this : id.equals(other.id);
    }

    /** Same identity, title, folder and tracks. */
    public boolean isEqualTo(final Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || !equal(title, other.title) || !equal(folder, other.folder)
                || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getUri(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The current index, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an invalid index leaves no current track. */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track. From the first track it wraps to the last with ALL_TRACKS and stays
     * otherwise; with no current track the first becomes current.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves on to the track to play next and tells whether there is one. An AUTOMATIC advance
     * with ONE_TRACK stays on the current track. SHUFFLE picks another track at random. After the
     * last track, ALL_TRACKS wraps to the first; otherwise the index stays and the result is false.
     */
    public boolean next(final AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = (currentIndex + 1 + RANDOM.nextInt(items.size() - 1)) % items.size();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Builds a playlist from a screen's four parallel track arrays, one track per entry. */
    public static class PlaylistBuilder {
        /** The class name of the screen that builds the playlist. */
        public String activityClassName;
        /** Becomes the playlist's id, e.g. "screen/playlist_1". */
        public String playlistId;
        public String title;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(final Context context) {
        }

        /** Adds one track per entry of the arrays: file (uri), title, description and type code. */
        public PlaylistBuilder fromFilesArray(final Context context, final int filesRes, final int titlesRes,
                                              final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromCode(types[i])));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(playlistId, title, items);
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns the four track arrays into tracks on a worker thread, fetching each "playlist" entry
     * (an M3U list) and adding its tracks in its place. cancel() may come from another thread; it
     * stops the work at the next entry or line.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String options;
        public int flags;
        public String metadata;
        public String extras;
        public String author;
        public String category;
        public String description;
        public String imageUri;
        public int version;
        public String settings;
        public PlaylistSource source;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds the tracks of all entries; a list that cannot be fetched fails the expansion. */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                          final String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final TrackType type = TrackType.fromCode(types[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    fetchList(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Reads an M3U list: each line that is not a comment is a track URL, titled by the
         * "#EXTINF:seconds,title" line before it. A length of -1 marks a live stream.
         */
        private void fetchList(final String url, final String trackDescription) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                String trackTitle = null;
                boolean live = false;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        final String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = length.startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : line, trackDescription,
                                live ? TrackType.STREAM : TrackType.REMOTE));
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, items);
            playlist.options = options;
            playlist.flags = flags;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.version = version;
            playlist.settings = settings;
            playlist.source = source;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files, stamped with the time of saving,
     * and loads it back. A load can be cancelled from another thread by setting state to
     * CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the playlist saved in the private file; FileNotFoundException when there is none,
         * another IOException when it cannot be read or parsed.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final String text = read(context, filename);
                if (text == null) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The file's text, or null when the load was cancelled while reading. */
        private String read(final Context context, final String filename) throws IOException {
            final StringBuilder text = new StringBuilder();
            final InputStream in = context.openFileInput(filename);
            try {
                final InputStreamReader reader = new InputStreamReader(in, UTF_8);
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return text.toString();
        }

        /** The playlist that was loaded (or is to be saved). */
        public Playlist createPlaylist(final Context context) {
            return playlist;
        }

        /** Writes the playlist, with the current time as its timestamp, to the private file. */
        public void save(final Context context, final String filename) throws IOException {
            state = LoaderState.RUNNING;
            final String text;
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("playbackPosition", playlist.playbackPosition);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("description", playlist.description);
            json.put("imageUri", playlist.imageUri);
            json.put("options", playlist.options);
            json.put("flags", playlist.flags);
            json.put("metadata", playlist.metadata);
            json.put("extras", playlist.extras);
            json.put("version", playlist.version);
            json.put("settings", playlist.settings);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.code);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("genre", item.genre);
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final List<AudioItem> items = new ArrayList<AudioItem>();
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), TrackType.fromCode(string(track, "type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.genre = string(track, "genre");
                items.add(item);
            }
            final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
            playlist.folder = string(json, "folder");
            playlist.activityClassName = string(json, "activityClassName");
            final String source = string(json, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.playbackPosition = json.getInt("playbackPosition");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.description = string(json, "description");
            playlist.imageUri = string(json, "imageUri");
            playlist.options = string(json, "options");
            playlist.flags = json.getInt("flags");
            playlist.metadata = string(json, "metadata");
            playlist.extras = string(json, "extras");
            playlist.version = json.getInt("version");
            playlist.settings = string(json, "settings");
            return playlist;
        }

        /** A string value, null when absent (put() drops null values). */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
