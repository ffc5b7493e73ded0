package com.elnovan.montreal;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extras KEY and PATH) in a cache other than the
 * current one (extra AUDIO_CACHE_FILENAME), in its registered map or else its saved file, and saves
 * it. Broadcasts SAVED, with the request's extras (AUTOPLAY, AUTOPLAY_INTENT, …), or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elnovan.montreal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnovan.montreal.extra.KEY");
        try {
            // A registered map is preferred, so its newer in-memory state is not replaced by the
            // saved file.
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map. A damaged file goes to ERROR instead, so
                    // it is never overwritten.
                    cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                }
            }
            // The path and flag are set before setStatus, so a status listener sees a complete
            // entry.
            cache.setFilePath(key, intent.getStringExtra("com.elnovan.montreal.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, name);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
