package com.elnovan.montreal;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Reads the ID3 tag of an MP3 on a web server. Execute it with the file's URL. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = open(urls[0]);
            try {
                // getContentLength is -1 when the server sends no length.
                return readTags(connection.getInputStream(), connection.getContentLength());
            } finally {
                // Disconnects whether readTags returns or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Also called with null after an I/O failure, so the callback must accept null.
        callback.onTrackInfo(info);
    }
}
