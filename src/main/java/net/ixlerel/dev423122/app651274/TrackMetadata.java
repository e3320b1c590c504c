package net.ixlerel.dev423122.app651274;

/**
 * What a stream server reports about a live stream: whether it is online, its listener counts,
 * bitrate and the song now playing.
 */
public class TrackMetadata implements Metadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero when the server is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;

    /** The one shared "nothing known" instance, so callers may compare with ==. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when unknown. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
