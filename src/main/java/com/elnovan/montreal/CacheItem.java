package com.elnovan.montreal;

/**
 * What the audio cache knows of one track: its state, whether its file is kept, and that file's name.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * A new item is NONE, not downloaded, with no file name and progress 0.
     */
    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept. */
    public boolean downloaded;
    /** The cached file's name, which AudioCacheService.getFilePath turns into a path. */
    public String fileName;
    /** The stored progress (playback position) of the track. */
    int progress;

    /**
     * This is a fresh object on each call, so a caller may change it without affecting others.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
