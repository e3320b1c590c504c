package net.ixlerel.dev423122.app651274;

/** Told when a track-info task ends: a {@link TrackMetadata} on success, null on failure. */
public interface MetadataCallback {
    void metadataUpdated(Metadata metadata);
}
