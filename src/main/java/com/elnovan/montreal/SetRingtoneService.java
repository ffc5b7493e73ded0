package com.elnovan.montreal;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (extra RINGTONE_TYPE, a RingtoneManager
 * type). The track (AUDIO_ITEM) is an asset in the playlist's folder (AUDIO_FOLDER) or a file in the
 * shared audio cache. It is copied to external storage in the folder of that sound type, registered
 * with MediaStore and made the default. Broadcasts RINGTONE_SET, or ERROR when the track has no such
 * file or a step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.elnovan.montreal.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.elnovan.montreal.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so every early exit reports
        // ERROR.
        String result = ERROR;
        // try-with-resources closes the source stream. A null stream is allowed and is not closed.
        try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            // Neither an asset nor a cached file exists, so nothing is set and ERROR is sent.
            if (in != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                result = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // reported as ERROR
        }
        // Sent on every path. A receiver's filter must list CATEGORY_DEFAULT to match this intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The asset, or the downloaded copy of a remote file; null when there is neither. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is the folder joined with item.uri. With no folder, item.uri alone is
            // the path.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // A remote track is read only from its downloaded copy, never from the network.
        String cached = AudioCacheMap.findCachedFile(item.uri);
        return cached != null ? new FileInputStream(cached) : null;
    }

    /** Copies the track into the sound type's folder of external storage and returns its MediaStore uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment, e.g. shows/ep1.mp3 gives ep1.mp3.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Guessed from the extension. The result may be null for an unknown extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Each flag is true only for its own sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file and hands out its stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // If insert returns null, nothing is written and the check below throws.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            // Before Q the file is written directly and its path is given as DATA. A file of the
            // same name is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            // The result of mkdirs is ignored. A missing folder surfaces as the FileOutputStream
            // exception.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Both branches end here. A null uri becomes an IOException, so onHandleIntent reports
        // ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        return uri;
    }

    /**
     * Closes out but not in; onHandleIntent closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream to = out) {
            byte[] buffer = new byte[16384];
            // Stops at end of stream, where read returns -1. Copies up to 16 KB per read.
            for (int count; (count = in.read(buffer)) > 0; ) {
                to.write(buffer, 0, count);
            }
        }
    }
}
