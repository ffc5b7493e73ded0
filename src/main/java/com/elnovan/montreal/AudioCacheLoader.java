package com.elnovan.montreal;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map (extra FILENAME, in the app's files) and registers it with
 * AudioCacheService.putCache before it broadcasts LOADED; else FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
        try {
            // The map is registered before LOADED goes out, so a receiver of LOADED finds it
            // through getCache.
            AudioCacheService.putCache(name, AudioCacheMap.load(this, name));
            broadcast("LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
