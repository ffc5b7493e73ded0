/*
 * Groups the per-item calls into setters for an item's progress, state and kept flag, requests to
 * download, cancel or delete its file, and queries of its record, its cached state and its final
 * and temporary paths.
 */
package com.elnovan.montreal;

import android.app.PendingIntent;

/** What a bound activity asks of AudioCacheService, by cache key (the item's address). */
public interface CacheBinding {
    void setItemProgress(String key, int progress);

    void setItemStatusAt(String key, int position, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemDownloaded(String key, boolean downloaded);

    boolean download(String key, boolean override, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getTempPath(String key);
}
