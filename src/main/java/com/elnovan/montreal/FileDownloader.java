/*
 * Downloads files over HTTP on the IntentService worker thread, one request after another, and
 * coordinates cancellation through a static set of addresses shared by both threads.
 * onStartCommand runs on the main thread as each request arrives, so a CANCEL flags its address
 * before earlier queued work finishes. onHandleIntent then checks the flag, skips files already
 * present, and calls download, which streams into a temporary file and checks the flag before each
 * write. Every outcome goes out as a broadcast through CacheWorker.broadcast.
 */
package com.elnovan.montreal;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * when complete. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; at most twice a
 * second and at the end), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries the
 * request's extras. The CANCEL action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends CacheWorker {
    static final String ACTION_CANCEL = "com.elnovan.montreal.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.elnovan.montreal.extra.";
    /** Addresses whose download is to stop; a flag no download took is answered by its CANCEL request. */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so the flag is visible at
        // once to a running download's read loop and to any queued request for the same address.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Removing the flag consumes it, so exactly one request answers it: either a queued
        // download, which ends without connecting, or the CANCEL request itself when nothing else
        // took the flag.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Reaching here means the download this CANCEL stopped already consumed the flag and
        // reported CANCELLED, so nothing is left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Partial data goes to a file beside the target, so an interrupted download never leaves a
        // truncated file at TO_PATH, and the final renameTo stays within one folder.
        File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        broadcast("DOWNLOADING", intent);
        try {
            // An existing file without OVERWRITE is reported as downloaded without any network
            // access, right after the DOWNLOADING broadcast.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                broadcast("DOWNLOADED", intent);
            } else if (!download(intent, uri, temp)) {
                temp.delete();
                broadcast("CANCELLED", intent);
            } else if (temp.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // Thrown so that the catch below removes the temporary file and reports ERROR,
                // like any other failure.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Failed connections, non-200 responses, rejected types, write failures and rename
            // failures all end here. The message goes on a copy, so the request intent stays
            // unchanged.
            temp.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Writes the response to the file; false if cancelled on the way. */
    private boolean download(Intent intent, String uri, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // The match is by prefix, so a listed "text/" rejects a response typed
                    // "text/html; charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException(uri + ": " + type);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, so then done never equals
            // total and only the 500 ms spacing produces PROGRESS broadcasts.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always pass the 500 ms test, so progress is
            // reported at once.
            long reported = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The check comes before each write, so a cancel takes effect within one 16 KB
                    // chunk. The partial temporary file is left for onHandleIntent to delete.
                    if (cancelled.remove(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // For example, with total 40000 and chunks of 16384, 16384 and 7232 read
                    // within 500 ms, the first and last chunks broadcast (16384 and 40000 of
                    // 40000) and the middle one is skipped.
                    if (now - reported >= 500 || done == total) {
                        reported = now;
                        broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
