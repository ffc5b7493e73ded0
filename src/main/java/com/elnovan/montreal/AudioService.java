package com.elnovan.montreal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the shared Playlist. (The playlist hooks only; the player is written by the playback work.)
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Called by a playlist manager on its worker thread once a playlist is loaded; may be null. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager with the playlist that was loaded before it was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
