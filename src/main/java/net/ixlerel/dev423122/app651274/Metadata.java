package net.ixlerel.dev423122.app651274;

/** What a metadata task hands a {@link MetadataCallback}: a {@link TrackMetadata} when the fetch worked. */
public interface Metadata {
}
