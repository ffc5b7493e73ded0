package com.elnovan.montreal;

import android.content.Context;

/** The player preferences of a screen. */
public class PodcastPreferences {
    /** The player type to use; STREAM, the only type there is. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every screen gets STREAM.
        return PlayerType.STREAM;
    }
}
