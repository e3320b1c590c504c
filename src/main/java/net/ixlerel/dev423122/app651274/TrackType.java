package net.ixlerel.dev423122.app651274;

/**
 * The kind of a track, named in a screen's track types array by its code: "asset" (a sound in the
 * app's assets, relative to the playlist folder), "file" (a local file), "remote" (a file on the
 * web), "stream" (a live stream) or "playlist" (a remote M3U list the playlist manager expands into
 * its tracks).
 */
public enum TrackType {
    ASSET("asset"),
    FILE("file"),
    REMOTE("remote"),
    STREAM("stream"),
    PLAYLIST("playlist");

    final String code;

    TrackType(final String code) {
        this.code = code;
    }

    /** The type with this code, ignoring case; ASSET for an unknown or missing code. */
    static TrackType fromCode(final String code) {
        for (TrackType type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return ASSET;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** True when the entry is a list the playlist manager fetches and turns into tracks. */
    public boolean isExpandable() {
        return this == PLAYLIST;
    }
}
