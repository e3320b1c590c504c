package net.ixlerel.dev423122.app651274;

/** Cancellation token of a cache load or save: cancelled on one thread, polled on another. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
