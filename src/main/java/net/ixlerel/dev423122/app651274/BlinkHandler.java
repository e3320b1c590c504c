package net.ixlerel.dev423122.app651274;

/** Holds the runnable that makes the time text blink, one toggle per run. */
public class BlinkHandler {
    final Runnable blink;

    public BlinkHandler(final Runnable blink) {
        this.blink = blink;
    }
}
