package net.ixlerel.dev423122.app651274;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call so no two intents replace each other. */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
