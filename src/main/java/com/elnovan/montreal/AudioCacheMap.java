package com.elnovan.montreal;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's record of tracks by key (the item's address): state, downloaded flag, file name and
 * progress. It keeps at most maxSize entries; the least recently used entry beyond that is dropped
 * and its downloaded file deleted, which the DeleteListener hears of. Other threads read it through
 * AudioCacheService's registry, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String file, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The cache file every station shares, whose downloaded copies are played and set as sounds. */
    static final String SHARED_CACHE = "audio_cache.dat";
    /** A download is written to its path plus this suffix and renamed when complete. */
    static final String TEMP_SUFFIX = ".part";
    /** The folder of the cached files, set by AudioCacheService from its context. */
    static volatile String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int maxSize;
    /**
     * With access order true, every get or put moves the entry to the newest end. Reads through
     * getItem and isCached therefore change which entry is evicted next. removeEldestEntry runs
     * after each put. With maxSize 0, as in EMPTY, the entry just added is removed at once, so
     * EMPTY stays empty.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only downloaded entries own a file. The listener hears of the deletion even when
            // delete() failed, with success false.
            if (item.downloaded) {
                String path = getFilePath(item.fileName);
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Creating an entry can evict the least recently used one and delete its file.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setStatusAt(String key, int position, CacheItem.CacheState state) {
        entry(key).progress = position;
        setStatus(key, state);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /** The key has an entry. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** The key's file is downloaded and kept. */
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /** The path of the key's file; a key without an entry is taken as a file name in the cache folder. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // A null or empty name gives "", never a bare directory path.
        return name == null || name.length() == 0 ? "" : getDirectory() + "/" + name;
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last segment is kept, so the file is always looked up in the current cache
        // folder. For example, "/x/y/a.mp3" is stored as "a.mp3".
        entry(key).fileName = new File(path).getName();
    }

    public synchronized String getTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the cache folder named after the key's last segment, with the key's hash against clashes. */
    public String generateFilePath(String key) {
        // For example, key "a/b/song.mp3" gives directory + "/" + hex hash + "_song.mp3". A
        // negative hash prints as eight hex digits, because toHexString reads it unsigned.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + new File(key).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Takes every entry of the other map, replacing its own entries with the same key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and put in under this one. The two locks are
        // never held together, so two maps merging into each other can't deadlock. The CacheItem
        // objects themselves are shared between both maps.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Merging can push the size past maxSize and evict, deleting those entries' files.
            items.putAll(copy);
        }
    }

    /** The path of the downloaded copy of the key in the shared cache, or null if there is none on disk. */
    static String findCachedFile(String key) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        // A file removed from disk without the map being updated still counts as not cached.
        String path = cache != null && cache.isCached(key) ? cache.getFilePath(key) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    /** Reads the map saved under the name in the app's files; FileNotFoundException if there is none. */
    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        // The layout is an entry count, then for each entry: key, state name, downloaded flag,
        // file name and progress. This must match save().
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // Entries were saved oldest first, so reinserting them restores the recency order.
            // More than maxSize entries evicts the oldest, deleting their files with no listener.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                // An unknown state name throws IllegalArgumentException. It is rethrown as
                // IOException, so callers report ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                // A null file name was saved as "", which getFilePath reads as having no path.
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String name) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            // The whole write is under this map's lock, so the count matches the entries written.
            // Iterating does not change the access order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName == null ? "" : item.fileName);
                out.writeInt(item.progress);
            }
        }
    }
}
