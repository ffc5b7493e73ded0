package com.elnovan.montreal;

/**
 * The tags of an audio file (its ID3 tag), as the track-info dialog shows them. A tag without a
 * field gives "" for it.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Each null becomes "", so the dialog can show any field without a null check.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
