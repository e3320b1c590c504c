/*
 * A one-way cancellation flag: once cancel() sets it, isCancelled() stays true for good.
 */
package net.ixlerel.dev423122.app651274;

public class CacheTaskImpl implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
