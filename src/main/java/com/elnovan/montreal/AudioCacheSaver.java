package com.elnovan.montreal;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under the extra FILENAME to that file in the app's files, then
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(name);
        try {
            // A name with no registered map is reported as ERROR and no file is written.
            if (cache == null) {
                throw new IOException("No cache " + name);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            cache.save(this, name);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
