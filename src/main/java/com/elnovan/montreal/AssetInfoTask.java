/*
 * Reads a packaged MP3's tags with readTags from a stream on the descriptor, then passes the
 * TrackInfo, or null when reading fails, to the callback in onPostExecute.
 */
package com.elnovan.montreal;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tag of a packaged MP3. Execute it with the asset's AssetFileDescriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; try-with-resources closes the stream on success and
        // on failure.
        try (InputStream in = files[0].createInputStream()) {
            return readTags(in, files[0].getLength());
        } catch (IOException e) {
            // A read failure yields null, which the callback still receives.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
