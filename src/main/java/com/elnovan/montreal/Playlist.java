package com.elnovan.montreal;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A station's list of tracks with its current index, its shuffle and repeat modes and the playback
 * state. The activity, its adapter and AudioService share one object.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    /** The identity that "same playlist" compares. */
    public String id;
    public String name;
    /** The asset folder that asset items' uris are relative to. */
    public String folder = "";
    /** The class name of the activity that shows this list. */
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String title;
    public String artist;
    public String description;
    public String genre;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items;
    private volatile int currentIndex = -1;
    private final Set<Integer> shufflePlayed = new HashSet<Integer>();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<AudioItem>(items);
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the item at the index: its address. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. Repeating one track keeps it when
     * it has completed; a user's request still moves on. Returns false at the end of a list that
     * does not repeat, and the index then stays.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        boolean wrap = repeatMode != RepeatMode.OFF;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shufflePlayed.add(currentIndex);
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!shufflePlayed.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                if (!wrap) {
                    return false;
                }
                shufflePlayed.clear();
                shufflePlayed.add(currentIndex);
                for (int i = 0; i < size; i++) {
                    if (i != currentIndex || size == 1) {
                        left.add(i);
                    }
                }
            }
            currentIndex = left.get(RANDOM.nextInt(left.size()));
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (wrap) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; from the first one it wraps to the last only when repeating. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** The same identity, not the same object. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True when a station's track types name a playlist link that expansion must fetch. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }
}
