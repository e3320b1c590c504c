package net.ixlerel.dev423122.app651274;

/**
 * Status changes of cache items. It declares no member type named State, as AudioCacheService
 * implements it and imports CacheItem.State.
 */
public interface CacheStatusListener {

    /** Called by an AudioCacheMap whenever the state of an item is set. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
