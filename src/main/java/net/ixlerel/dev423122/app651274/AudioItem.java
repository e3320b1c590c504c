package net.ixlerel.dev423122.app651274;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String title;
    public String description;
    /** Asset path relative to the playlist folder, local file path, or web URL; the cache key. */
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or are the same track. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same uri, title and type; an item without uri is the same as nothing. */
    public boolean isSameAs(final AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track played from the web (a file that can be cached, or a live stream). */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** True when the uri is a web link worth sharing. */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
