package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.webkit.URLUtil;

import net.ixlerel.dev423122.app651274.CacheItem.State;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key (usually the remote URL), kept in least-recently-used order.
 *
 * A map made with a size limit drops its least recently used items once it holds more than that
 * many, deleting their downloaded files and reporting each through the DeleteCallback. Pinned
 * items and items that are QUEUED or DOWNLOADING are never dropped. Every state change is
 * reported through the StatusCallback. Both callbacks may be null. The map is used from the main
 * thread and from worker threads, so every access is synchronized; callbacks run outside the lock.
 */
public class AudioCacheMap {

    /** Reports a file the map deleted by itself when it dropped an item. */
    public interface DeleteCallback {
        void onDeleted(String key, String fileName, boolean success);
    }

    /** Shared placeholder, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int MAGIC = 0x41434d31;
    private static final int VERSION = 1;

    /** Directory of downloaded files; set from the app's context by initDirectory. */
    private static volatile String directory = "";

    volatile DeleteCallback deleteCallback;
    volatile CacheStatusListener.StatusCallback statusCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /** A map without a size limit and without callbacks. */
    public AudioCacheMap() {
        this(0, null);
    }

    /**
     * @param maxSize int Most items kept (0 for no limit).
     * @param deleteCallback Told about files deleted when items are dropped, or null.
     */
    public AudioCacheMap(final int maxSize, final DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** Puts the cache directory inside the app's private files. */
    static void initDirectory(final Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A file path in the cache directory for the key: readable, with the key's extension, and unique per key. */
    public String createLocalPath(final String key) {
        String name = URLUtil.guessFileName(key, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        final String hash = Integer.toHexString(key.hashCode());
        final int dot = name.lastIndexOf('.');
        name = dot > 0 ? name.substring(0, dot) + "_" + hash + name.substring(dot) : name + "_" + hash;
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean contains(final String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the key's item, or an empty item if the key is not in the map. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized State getState(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : State.NONE;
    }

    /**
     * The local path of the key's file. A key that is not in the map but is a bare file name (as
     * CacheItem.fileName) gives that file in the cache directory; any other unknown key gives "".
     */
    public synchronized String getPath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        if (item != null) {
            return item.path;
        }
        if (key != null && key.length() > 0 && key.indexOf('/') < 0 && key.indexOf('\\') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    public synchronized String getAlternatePath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.alternatePath : "";
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (key == null) {
                return;
            }
            itemFor(key).downloaded = downloaded;
            dropped = trim(key);
        }
        deleteFiles(dropped);
    }

    public void setState(final String key, final State state) {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (key == null) {
                return;
            }
            itemFor(key).state = state;
            dropped = trim(key);
        }
        deleteFiles(dropped);
        notifyStatus(key, state);
    }

    public void setSize(final String key, final int bytes) {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (key == null) {
                return;
            }
            itemFor(key).size = bytes;
            dropped = trim(key);
        }
        deleteFiles(dropped);
    }

    public void setSizeAndState(final String key, final int bytes, final State state) {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (key == null) {
                return;
            }
            final CacheItem item = itemFor(key);
            item.size = bytes;
            item.state = state;
            dropped = trim(key);
        }
        deleteFiles(dropped);
        notifyStatus(key, state);
    }

    /** Sets the local path; the item's fileName becomes the path's last part. */
    public void setPath(final String key, final String path) {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (key == null) {
                return;
            }
            final CacheItem item = itemFor(key);
            item.path = path;
            item.fileName = path != null ? new File(path).getName() : "";
            dropped = trim(key);
        }
        deleteFiles(dropped);
    }

    /** Pins or unpins the item; reported as a status change so the cache counts as changed. */
    public void setPinned(final String key, final boolean pinned) {
        final List<Map.Entry<String, CacheItem>> dropped;
        final State state;
        synchronized (this) {
            if (key == null) {
                return;
            }
            final CacheItem item = itemFor(key);
            item.pinned = pinned;
            state = item.state;
            dropped = trim(key);
        }
        deleteFiles(dropped);
        notifyStatus(key, state);
    }

    /** Copies every item of other into this map; other's items win on a key clash. */
    public void merge(final AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        final List<Map.Entry<String, CacheItem>> copies = other.copyItems();
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                items.put(entry.getKey(), entry.getValue());
            }
            dropped = trim(null);
        }
        deleteFiles(dropped);
    }

    /**
     * Reads the file from the app's private files into this map. Stops without changing the map
     * when the task is cancelled. Neither callback is called and nothing is dropped.
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    public void load(final Context context, final String filename, final CacheTask task) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            final int count = in.readInt();
            final List<Map.Entry<String, CacheItem>> loaded = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = readString(in);
                item.alternatePath = readString(in);
                item.fileName = readString(in);
                item.size = in.readInt();
                item.state = stateNamed(in.readUTF());
                item.downloaded = in.readBoolean();
                item.pinned = in.readBoolean();
                loaded.add(new AbstractMap.SimpleEntry<>(key, item));
            }
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : loaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the whole map to the file in the app's private files. It writes a temporary file and
     * renames it at the end, so a cancelled or failed save leaves the old file as it was.
     */
    public void save(final Context context, final String filename, final CacheTask task) throws IOException {
        final List<Map.Entry<String, CacheItem>> snapshot = copyItems();
        final File target = context.getFileStreamPath(filename);
        final File temp = context.getFileStreamPath(filename + ".tmp");
        final FileOutputStream fileOut = new FileOutputStream(temp);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
        boolean saved = false;
        try {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                writeString(out, item.path);
                writeString(out, item.alternatePath);
                writeString(out, item.fileName);
                out.writeInt(item.size);
                out.writeUTF((item.state != null ? item.state : State.NONE).name());
                out.writeBoolean(item.downloaded);
                out.writeBoolean(item.pinned);
            }
            out.flush();
            fileOut.getFD().sync();
            out.close();
            if (task != null && task.isCancelled()) {
                return;
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            saved = true;
        } finally {
            if (!saved) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                temp.delete();
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> copyItems() {
        final List<Map.Entry<String, CacheItem>> copies = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return copies;
    }

    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Removes least recently used items past the limit, never the kept key, pinned or busy ones. */
    private List<Map.Entry<String, CacheItem>> trim(final String keptKey) {
        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (maxSize > 0 && items.size() > maxSize && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            final CacheItem item = entry.getValue();
            if (!entry.getKey().equals(keptKey) && !item.pinned && item.state != State.QUEUED && item.state != State.DOWNLOADING) {
                it.remove();
                dropped.add(entry);
            }
        }
        return dropped;
    }

    private void deleteFiles(final List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            final CacheItem item = entry.getValue();
            if (item.downloaded && item.path != null && item.path.length() > 0) {
                final File file = new File(item.path);
                if (file.exists()) {
                    final boolean success = file.delete();
                    final DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(entry.getKey(), item.path, success);
                    }
                }
            }
        }
    }

    private void notifyStatus(final String key, final State state) {
        final CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    private static State stateNamed(final String name) {
        try {
            return State.valueOf(name);
        } catch (IllegalArgumentException e) {
            return State.NONE;
        }
    }

    private static String readString(final DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(final DataOutputStream out, final String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }
}
