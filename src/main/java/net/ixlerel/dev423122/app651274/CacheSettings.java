package net.ixlerel.dev423122.app651274;

/** Settings of the offline audio cache. */
public final class CacheSettings {
    private static final boolean enabled = true;
    private static final boolean keepDownloaded = true;
    private static final boolean autoResumeQueued = true;

    private CacheSettings() {
    }

    /** The master switch: when false nothing is downloaded into or deleted from the cache. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Whether downloaded files whose file is still there stay pinned in the cache. */
    public static boolean isKeepDownloaded() {
        return keepDownloaded;
    }

    /** Whether items left QUEUED are downloaded again when a screen refreshes its list. */
    public static boolean isAutoResumeQueued() {
        return autoResumeQueued;
    }
}
