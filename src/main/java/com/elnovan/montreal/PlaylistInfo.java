package com.elnovan.montreal;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The optional text that describes a playlist. The playlist managers copy it from a playlist to
 * its expander, so the expanded playlist keeps it, and it is saved and loaded with the playlist.
 */
public class PlaylistInfo {
    public String title, artist, description, genre, author, creator, image, imageUrl, artwork, info;
    public String category, annotation, comment, subtitle, version, type, url, link, website, homepage;
    public String location, baseUrl, baseName, prefix, suffix, extra, flags, mode, shuffle, repeat;
    public String streamBase, streamFormat, files, titles, descriptions, types, trackTypes;
    public String fileSource, titleSource, descriptionSource, typeSource, sourceFilename, sourceDisplayName;
    public String currentTrack, currentPosition, tracksLoaded, errorCount, expanding, expandBy, interval;
    public String startTime, endTime, lastLoaded, lastModified, saveTimestamp, expiresOnDevice;
    public String defaultAlbumArt, maxNumberTrackRepeats;

    /**
     * Holds every public field, so a field added above is copied, saved and loaded without being
     * listed. Each field must be a String, because readInfo sets it from optString.
     */
    private static final Field[] FIELDS = PlaylistInfo.class.getFields();

    /** Copies every field of this into the other. */
    void copyInfo(PlaylistInfo to) {
        // Copying goes through JSON, so a copy and a save write the same fields. A field that is
        // null here is cleared in the other.
        JSONObject json = new JSONObject();
        writeInfo(json);
        to.readInfo(json);
    }

    /** Puts the fields that are set into the JSON object; readInfo reads them back. */
    void writeInfo(JSONObject json) {
        try {
            for (Field field : FIELDS) {
                // putOpt skips nulls, so only the fields that are set appear.
                json.putOpt(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void readInfo(JSONObject json) {
        try {
            for (Field field : FIELDS) {
                // A missing name reads as null, so every field is overwritten.
                field.set(this, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
