package com.elnovan.montreal;

/** Hears, on the UI thread, the tags that an AssetInfoTask or a RemoteInfoTask read. */
public interface TrackInfoCallback {
    /** The file's tags; null when it has none or could not be read. */
    void onTrackInfo(TrackInfo info);
}
