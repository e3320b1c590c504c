package net.ixlerel.dev423122.app651274;

/** Whether remote episodes are streamed or downloaded first. */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
