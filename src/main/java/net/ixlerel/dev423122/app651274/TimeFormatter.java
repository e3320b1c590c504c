package net.ixlerel.dev423122.app651274;

/** Formats playback positions for display. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 83000 gives "1:23"; a negative position gives "0:00". */
    public static String format(final int millis) {
        final int seconds = Math.max(0, millis) / 1000;
        final int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
