package com.elnovan.montreal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared Playlist with a MediaPlayer. A station binds it with the START intent and sends
 * it the PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local
 * broadcasts of category DEFAULT: STATE_CHANGED (STATE, PLAYER_TYPE), POSITION_CHANGED
 * (SEEK_POSITION, every second while playing), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * TRACK_CHANGED and ERROR (ERROR_MESSAGE). A downloaded copy in the shared cache is played instead
 * of the remote file. While a track is on, a notification reopens the playlist's station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no player is held. Preparing runs from prepareAsync until onPrepared. A Paused
     * player resumes with start.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.elnovan.montreal.audio.action.START";
    public static final String ACTION_PLAY = "com.elnovan.montreal.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.elnovan.montreal.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.elnovan.montreal.audio.action.STOP";
    public static final String ACTION_NEXT = "com.elnovan.montreal.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.elnovan.montreal.audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = "com.elnovan.montreal.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.elnovan.montreal.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.elnovan.montreal.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.elnovan.montreal.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.elnovan.montreal.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.elnovan.montreal.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.elnovan.montreal.extra.ERROR_MESSAGE";
    public static final String STATE_CHANGED = "com.elnovan.montreal.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = "com.elnovan.montreal.broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = "com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED = "com.elnovan.montreal.broadcast.TRACK_CHANGED";
    public static final String ERROR = "com.elnovan.montreal.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_service";
    /** The running service, to which the playlist hooks hand a playlist it waits for. */
    private static volatile AudioService instance;

    /** The player type a station passes (always 3); it goes out with the state broadcasts. */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by play for every track, and left as it is after a stop.
     */
    private boolean streaming;
    /** A PLAY intent for a playlist this service does not hold waits for that list to be loaded. */
    private boolean autoPlay;
    /**
     * The pending id and index only count while autoPlay is set; adopt compares a loaded list's id
     * with this one.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only one chain of ticks runs at a time: setState removes it before posting it again, and
     * onDestroy removes it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            // It reposts itself, so it repeats every 1000 ms until it is removed.
            handler.postDelayed(this, 1000);
        }
    };

    /** Called by a playlist manager on its worker thread once a playlist is loaded; may be null. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** Called by a playlist manager with the playlist that it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * A service started from a notification or an autoplay intent for a list it did not hold takes
     * the list whose id equals the pending PLAYLIST_ID and plays the pending track, unless a station
     * has since called setAutoPlay(false). A list of that identity it already holds is kept.
     */
    private static void adopt(final Playlist playlist) {
        // Read once, because onDestroy may clear the field in the meantime.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // The hooks run on a worker thread. Posting to the main looper keeps the service's fields
        // on one thread, in order with onStartCommand and the player callbacks.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list is matched to the pending request by id; lists for other stations are
                // ignored.
                if (service.autoPlay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a later load or expansion of the same list does not start
                    // the track again.
                    service.autoPlay = false;
                    // Keeping the held object when the ids match keeps the station and the service
                    // on one shared Playlist.
                    if (!playlist.isSameAs(service.playlist)) {
                        service.setPlaylist(playlist);
                    }
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the last player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 means no track is named; playOrResume then takes the current track or the first
            // one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named list the service does not hold is loaded first. A PLAY with no id, or with
            // the held list's id, acts at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a started player is paused; a PAUSE while preparing or stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance and previous move the shared list's index, and play starts that track. When
            // they return false at the end of a list that does not repeat, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    /** Keeps the request and has the list's playlist manager load it (PLAYLIST_LOAD_INTENT). */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoPlay = true;
        // The station's title is shown before its list arrives.
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getString(R.string.listening_to, title)));
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // With the load intent cancelled no list will come, so a list loaded later must
                // not start playing.
                autoPlay = false;
            }
        }
    }

    /** A paused track resumes when it is asked for again or no track is named (index -1). */
    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // With no current track (-1), this is track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The index alone is not enough, because the list may have been replaced by one whose item
        // at that index differs.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one player exists at a time, and releasing it ends its callbacks.
        releasePlayer();
        // The shared index moves before the broadcasts, so receivers that read the list see the
        // new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only a downloadable item is looked up in the cache. An asset is used before a cached
            // copy, and a cached copy before the network.
            String cached = currentItem.isDownloadable() ? AudioCacheMap.findCachedFile(currentItem.uri) : null;
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "stations" and uri "a.mp3" open "stations/a.mp3"; an empty
                // folder opens the uri alone.
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The caller may close the descriptor as soon as setDataSource returns.
                asset.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing is announced before prepareAsync; onPrepared then moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        stop();
        // play sets currentItem before any player exists, so its uri is available here.
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, currentItem.uri)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player must be started here because it was prepared asynchronously.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The list moves on as its shuffle and repeat modes say; at the end of a list that does not repeat, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After COMPLETED with ONE_TRACK, advance keeps the index, so the same track plays again.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Records and broadcasts the state, runs the position broadcasts while playing, and shows or removes the notification. */
    private void setState(PlaybackState state) {
        this.state = state;
        // The list keeps a copy, so screens holding the list can read the state without the
        // service.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Removing before reposting keeps a single chain, and the first tick is sent at once.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if (state == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        } else {
            // Posting with the same id replaces the notification, so each state change updates its
            // icon and title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Its intent reopens the activity named by the playlist's className, marked fromNotification. */
    private Notification buildNotification() {
        Intent open = new Intent().putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (playlist != null && playlist.className != null) {
            open.setClassName(this, playlist.className);
        }
        // FLAG_IMMUTABLE is required from API 31. With request code 0 and FLAG_UPDATE_CURRENT, one
        // PendingIntent is reused and its extras are replaced.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    private void broadcast(Intent intent) {
        // Receivers filter on category DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the ticks before the player they read is released.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // From here on, adopt ignores loaded lists.
        instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from the network, not from a downloaded copy or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * "title (artist, album, year)" without the empty parts; the address alone when there is no
     * title; no_track when there is no track. The screens wrap it in listening_to and add the
     * address of a web item when they share it.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        String text = item.uri;
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            for (String detail : new String[] {item.artist, item.album, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            // For example, "Song" with artist "A", no album and year "1999" gives "Song (A,
            // 1999)".
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "");
        }
        return text;
    }

    /** The position in ms of a playing or paused track, else -1. */
    public int getPosition() {
        // getCurrentPosition is only asked of a started or paused player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Seeks the playing or paused track back to its start. */
    public void resetPlayback() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
            // Sent at once so screens need not wait for the next tick. Nothing happens while
            // stopped or preparing.
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, this is SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list, the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    /** false cancels a pending start from a notification or an autoplay intent: the station has handed its own list. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
