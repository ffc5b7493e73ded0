/*
 * Starts SetRingtoneService with a track already in the shared audio cache and checks that the
 * ringtone, notification and alarm types each end up as a distinct MediaStore audio entry holding
 * the track's bytes, every success announced by a RINGTONE_SET broadcast. A stream the cache does
 * not hold produces an ERROR broadcast instead and leaves the alarm sound unchanged.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StationServer;

/** SetRingtoneService started as a station starts it, with a track the shared cache holds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsACachedTrackAsRingtoneNotificationAndAlarmSoundOrReportsAnError() throws Exception {
        byte[] tone = StationServer.toneWav(1);
        String url = "http://127.0.0.1/files/tone.wav";
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // The cache directory is static and is set to the app's external files dir before the file
        // is written and registered.
        AudioCacheMap.directory = app.getExternalFilesDir(null).getPath();
        cache.setFilePath(url, Files.write(new File(AudioCacheMap.directory, "tone.wav").toPath(), tone).toString());
        // The file path and the downloaded flag together describe a complete cached copy of this
        // URL.
        cache.setDownloaded(url, true);
        // Registered under the shared key, where the service is expected to find the track.
        AudioCacheService.putCache(AudioCacheMap.SHARED_CACHE, cache);
        List<String> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. RINGTONE_SET or ERROR.
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        };
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        AudioItem item = new AudioItem(url, "Tone", "", AudioItem.TrackType.FILE);
        Set<Uri> sounds = new HashSet<>();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            setSound(item, type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // Each type must get its own MediaStore external audio URI; sounds.add returns false
            // on a repeat.
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) && sounds.add(sound));
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The stream URL has no cached file, so the service reports ERROR and the alarm URI stays
        // as set above.
        setSound(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds the start intent by hand and calls onHandleIntent directly, then idles the main
     * looper so the service's local broadcast reaches the receiver before the assertions.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", "Radio1");
        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        AudioServiceTest.idle(0);
    }
}
