package com.elnovan.montreal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file, a packaged asset file, or a link to a
 * playlist that expansion replaces with the streams it names.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, as written in a station's track_types array. */
    public enum TrackType {
        STREAM, FILE, ASSET, PLAYLIST;

        /** A live stream can't be downloaded, set as a sound or tagged. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track_types entry; an unknown or empty name is a remote file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // The match ignores case and surrounding spaces, so " stream " is STREAM. Null is
                // read as "", which matches no type.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Only this instance is excluded by isSameAs, so a separate item with the same fields can
     * still match.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two items are the same track when they have the same address and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; empty() matches nothing, not even itself.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are not compared.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** A web item: its address can be shown and shared. */
    public boolean isRemote() {
        // STREAM, FILE and PLAYLIST all count as remote.
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
