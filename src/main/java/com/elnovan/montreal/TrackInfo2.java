package com.elnovan.montreal;

/**
 * A SHOUTcast server's status, read from its status page (/7.html), as the track-info dialog
 * shows it for a live stream.
 */
public class TrackInfo2 {
    /**
     * The one instance empty() returns; callers test for it by identity, so its zero fields are
     * never what marks "no status".
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the server has a source on air. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    /**
     * Takes currentListeners before status, which is not the field order; callers must pass
     * arguments in this order.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No status: callers compare a result with it by identity and then show the item alone. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song on air; "" when the server names none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
