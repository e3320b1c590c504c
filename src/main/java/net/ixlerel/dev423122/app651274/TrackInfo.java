package net.ixlerel.dev423122.app651274;

/** The tags of a sound file shown in the track-info dialog. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
