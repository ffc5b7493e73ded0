/*
 * Drives AudioCacheService the way a station binds it, against a local StationServer, and checks
 * the broadcasts the service sends. setUp clears the shared cache entry, listens for status
 * change, DELETED and SAVED broadcasts, binds the service, selects the audio_cache.dat cache and
 * drains the worker services that this starts, so each test begins with an empty event list. Every
 * cache call must be followed by runStartedServices, because Robolectric only records started
 * services and the downloads run inside them. The tests cover a download that is saved, played and
 * deleted, a repeat request for a cached file, and a failed download.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.StationServer;

/** AudioCacheService bound as a station binds it, downloading from the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.elnovan.montreal.extra.STATUS");
            // A status broadcast adds its status extra, such as QUEUED. Any other broadcast adds
            // the last dot-separated part of its action, so an action ending in ".SAVED" adds
            // SAVED.
            events.add(status != null ? status : intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    private StationServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(0);
        // Drops any shared cache map an earlier test left, so it does not carry over into this
        // one.
        AudioCacheService.putCache(AudioCacheMap.SHARED_CACHE, null);
        IntentFilter filter = new IntentFilter("com.elnovan.montreal.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.elnovan.montreal.AudioCache.broadcast.DELETED");
        filter.addAction("com.elnovan.montreal.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and its weak reference yields the service while the
        // controller holds it.
        cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        cache.setCurrentCache("audio_cache.dat");
        runStartedServices();
        // Cleared after the setup drain, so the assertions see only the broadcasts a test causes.
        events.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop();
    }

    /** Plays the system's part for the cache's worker services the cache service started. */
    private void runStartedServices() throws Exception {
        // Each recorded intent names a CacheWorker subclass. The loop builds that worker, runs
        // onHandleIntent on the test thread and idles the main looper so its broadcasts arrive. It
        // repeats until nothing is left, including services that a worker started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends CacheWorker> type = Class.forName(intent.getComponent().getClassName()).asSubclass(CacheWorker.class);
            Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
            AudioServiceTest.idle(0);
        }
    }

    @Test
    public void downloadsAFileSavesTheCachePlaysTheCopyAndDeletesIt() throws Exception {
        String url = server.baseUrl() + "/files/tone.wav";
        assertTrue(cache.download(url, false, false, null));
        runStartedServices();
        File file = new File(cache.getFilePath(url));
        // The download passes through QUEUED, DOWNLOADING and DOWNLOADED, then the cache map is
        // written, which gives SAVED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        assertEquals(StationServer.toneWav(2).length, file.length());
        assertTrue(cache.isCached(url) && file.getParent().equals(cache.getCacheDirectory()));
        // Reloading the map from its file shows that the save wrote the entry.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));

        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // ShadowMediaPlayer needs media info for the copy's path (2000 ms long, no preparation
        // delay), or playback of it would not start.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.get().setPlaylist(AudioServiceTest.playlist("Radio1/list", new AudioItem(url, "Tone", "", AudioItem.TrackType.FILE)));
        player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        AudioServiceTest.idle(100);
        assertTrue(player.get().isPlaying() && !player.get().isStreaming());
        player.destroy();

        assertTrue(cache.deleteCachedFile(url));
        // Deletion completes off the test thread. The loop polls 100 times at 20 ms, about 2 s in
        // all, idling the looper until DELETED is seen.
        for (int i = 0; i < 100 && !events.contains("DELETED"); i++) {
            Thread.sleep(20);
            AudioServiceTest.idle(0);
        }
        // The first four events came from the download. Deleting then adds READY and DELETED.
        assertEquals(Arrays.asList("READY", "DELETED"), events.subList(4, events.size()));
        assertFalse(file.exists() || cache.isCached(url));
    }

    @Test
    public void aRequestForAFileAlreadyInTheCacheLeavesNoDownloadNotification() throws Exception {
        String url = server.baseUrl() + "/files/tone.wav";
        cache.downloadFile(url);
        runStartedServices();
        assertTrue(cache.downloadFile(url));
        // The file is already cached, so the service stops being foreground and leaves no download
        // notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception {
        String url = server.baseUrl() + "/files/missing.txt";
        cache.downloadFile(url);
        runStartedServices();
        // A missing file still ends with the map saved. Neither the file nor its temporary copy is
        // left behind.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR", "SAVED"), events);
        assertFalse(new File(cache.getFilePath(url)).exists() || new File(cache.getTempPath(url)).exists());
    }
}
