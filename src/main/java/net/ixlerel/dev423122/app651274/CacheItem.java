package net.ixlerel.dev423122.app651274;

/**
 * One entry of an AudioCacheMap: where the cached file of a key lives and what is happening to it.
 * The map hands out copies, so changing a returned item does not change the map.
 */
public class CacheItem {

    /** What the cache or the player is doing with the item. */
    public enum State {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String path = "";
    public String alternatePath = "";
    /** Name of the local file (the last part of path), resolved in the map's directory. */
    public String fileName = "";
    public int size;
    public State state = State.NONE;
    public boolean downloaded;
    /** Kept in the cache and never evicted. */
    public boolean pinned;

    public CacheItem() {
    }

    CacheItem(final CacheItem other) {
        path = other.path;
        alternatePath = other.alternatePath;
        fileName = other.fileName;
        size = other.size;
        state = other.state;
        downloaded = other.downloaded;
        pinned = other.pinned;
    }

    /** An item with no file and state NONE, for keys that are not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
