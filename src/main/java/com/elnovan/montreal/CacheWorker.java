package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's worker services (downloader, loader, saver, updater). Each runs its requests one at
 * a time on a worker thread and reports them as local broadcasts named after its class, for
 * example com.elnovan.montreal.AudioCacheSaver.broadcast.SAVED, carrying the request's extras.
 */
abstract class CacheWorker extends IntentService {
    /** Started with startForegroundService, so it goes to the foreground on AudioCacheService's channel. */
    private final boolean foreground;

    CacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or the system stops it.
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
    }

    @Override
    protected abstract void onHandleIntent(Intent request);

    void broadcast(String result, Intent request) {
        // The action carries the subclass's full name, so receivers filter per worker. For
        // example, FileDownloader sends com.elnovan.montreal.FileDownloader.broadcast.DOWNLOADED.
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so that receivers can tell which request a result
        // answers.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
