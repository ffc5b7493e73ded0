/*
 * Runs a radio playlist screen. It builds or loads a playlist of stations from resource arrays,
 * lists it in a RecyclerView and drives playback through a bound AudioService, with an
 * AudioCacheService bound beside it. Buttons, list taps and context menu entries become intents
 * for those services. Local broadcasts from the service and from Radio177371_PlaylistManager come
 * back through receivers that update the title, time text, play/pause buttons and list rows.
 * Binding and receiver registration happen in onStart and are undone in onStop, so service and
 * receiver fields are only live between those calls.
 */
package com.elnovan.montreal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and the adapter's item click and
 * context menu listener, so the adapter passes row positions straight back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio177371 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Created in onCreate and used to scroll back to the row saved under "listIndex" and to read
     * the first fully visible row when the state is saved.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate; registerBroadcastReceivers and onStop both depend on it, so it must
     * exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver field means that receiver is not registered; onStop unregisters and nulls
     * each one so the next onStart registers fresh instances.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. When the service already holds a playlist that isSameAs this
     * one, this field is replaced by the service's instance, so both sides share one current index
     * and playback state.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so a running sync stops at its next item check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * method checks it for null before sending commands.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Looked up lazily and cleared in onStop; when it is null, progress updates only change the
     * time text.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the station id has not been looked up yet; onCreate fills it from StationNames, and
     * share actions fall back to that station's name.
     */
    int stationId = -1;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the live scroll view when the state
     * is saved and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running track info fetch. Cancelling the progress dialog or destroying the activity
     * cancels it; the completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the refresh action
     * is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressPending;

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, the main
     * thread, so background info callbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Sound type as a context menu group (1 ringtone, 2 notification, 3 alarm) and the row index,
     * held across the permission dialog and the system settings screen; -1 in both means nothing
     * is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the visible one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Written by the stream info error callback and read on the UI thread, hence volatile. A live
     * stream whose URL matches it is not queried again, and the value survives recreation in the
     * saved state.
     */
    volatile String lastFailedUrl;

    private TextView trackTitleView;

    private TextView timeCurrentView;
    /**
     * Polls the service once a second. Each run reschedules itself only while the service reports
     * playing, so after a pause or stop the loop ends on its next tick. A position of -1 means the
     * service has none, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, the bar and the text both follow the position; without one,
                // only the text is updated and the next tick is posted on the time view instead.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Every read and write of REPEAT_MODE and PLAYLIST_MODE goes through this one private
     * preferences file, so the modes set here are the ones restored on the next load or expand.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the track arrays need expanding by the playlist manager. The playlist is then
     * loaded or expanded asynchronously and saved on stop; otherwise onCreate builds it directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set for a fresh launch that did not come from a notification. The first chance to autoplay,
     * on service connect or adapter update, consumes it and starts track 0 if the service allows
     * it.
     */
    private boolean pendingAutoStart;

    private boolean retainingInstance;

    /**
     * True while the track info dialog (id 2) is meant to be up; its OK button and cancel clear
     * it, and it is saved across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It takes priority over
     * pendingAutoStart and is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles each playlist entry's cache record with the files on disk and, when the service
     * is bound, with the service's playback state, off the UI thread. It returns whether any
     * record changed so onPostExecute redraws the list once. The activity field must be set before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio177371 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean changed = false;
            // Read once per run; queued downloads start only while it is true.
            boolean mobileConnected = NetworkState.isMobileConnected();
            if (activity.audioService != null) {
                // When the service plays a different playlist, the current item is an empty item,
                // so no row counts as the current track in the checks below.
                boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (onCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checking cancellation before each item lets the cancel in onStop end the
                    // loop within one item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean currentTrack = item.isSameAs(currentItem);
                    // Only entries the cache lists as downloaded go through the file and state
                    // checks; the current-track state update below still runs for other entries.
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A pinned item keeps its downloaded flag only while its file still
                        // exists. Otherwise the flag is cleared.
                        if (cacheItem.downloaded) {
                            if (!Radio177371.hasFile(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else {
                            // An unpinned item marked DOWNLOADED is confirmed with its file
                            // present. Otherwise it drops back to NONE. Either way the row
                            // counts as changed.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (Radio177371.hasFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        // A queued entry starts downloading only on a mobile connection and only
                        // when it is downloadable and not a live stream; otherwise it stays
                        // queued.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!onCurrentPlaylist || !currentTrack) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's record takes the live state: STREAMING or PLAYING while
                    // playing, PAUSED while paused. A stopped service leaves the record as it is.
                    if (onCurrentPlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                            activity.audioCacheService.setItemStatus(url, state);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service bound, only the file checks run, since there is no
                // playback state to copy.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (!Radio177371.hasFile(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (Radio177371.hasFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the run finished, something changed and the list
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused, and stopBlinking forces the text visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The last toolbar swatch colour, also painted on the controls background.
     */
    private int toolbarColor;

    private String statusText;
    private static boolean enabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker activityParentChecker = new AndromoActivity.ActivityThemeChecker();
    private boolean blinkVisible = false;
    /**
     * Both colours keep a fixed start value until applyThemeColors replaces them in onCreate and
     * on each toolbar swatch.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The text shown in the track info dialog. Info tasks fill these fields, onPrepareDialog reads
     * them, and onSaveInstanceState stores them so a recreated dialog shows the same content.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a fetch in
     * progress counts as requested after recreation; the completion paths clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Bound is set once the connection arrives; binding is set as soon as the bind is requested.
     * Together they keep startAudioServiceByBinding from binding twice, and onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service instance; later steps check the field
            // for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // The UI is brought up to date first, so the autoplay decision below works from the
            // service's real state.
            updatePlayerState();
            // A service paused on this playlist starts the time text blinking, as a PAUSED
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is handed this playlist, with autoplay off, so play
                // commands can refer to its indexes.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this playlist, its instance is adopted here
                    // and in the adapter, so the current index and state the service changes are
                    // the ones the list draws.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay is allowed only while the service is stopped, or paused on another
                // playlist; a track paused on this same playlist is never replaced. For example,
                // paused with samePlaylist true gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit autoplay track wins over the pending start. Both flags are cleared
                // either way, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService field keeps its last value.
            audioServiceBound = false;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSession;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before the playlist's own cache file is
            // loaded.
            audioCacheService.setCurrentCache(CACHE_FILENAME);
            audioCacheService.ensureLoaded(PODCAST_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service's playlist is this one, so playback started
     * from another screen does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; Enum.valueOf throws for a name that matches
                // no state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blink left over from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stop clears the title unless it is the "no track" text, which stays
                    // visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title, time and the progress loop through
                    // updatePlayerState.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws so each row's playing marker matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results for the load and expand requests this activity
     * sends, and swaps the new playlist in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new instance only when it had no playlist or was holding
                // this one, so playback of another playlist is left alone.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }
                // Loaded playlists get the repeat and shuffle modes kept in the preferences; the
                // values saved with the playlist are not used.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static shared slot, not the
                // broadcast, so it is read right after the broadcast arrives.
                Playlist newPlaylist = Radio177371_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state are copied in before the adapter sees
                    // the new list, so the right row is marked.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The playlist is saved back with the preference modes applied, so the stored
                    // copy matches what is shown.
                    savePlaylist();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio177371_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned into an enum; only ERROR_EXPANDING stops the
                    // refresh animation, and other statuses leave it running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts a playlist with no tracks yet, carrying the id, current modes and class name, into the
     * manager's shared slot, then sends the resource array ids so the manager can expand and save
     * it. The slot must be filled before the service starts, because the manager reads it; the
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177371.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177371_PlaylistManager.class);
        Playlist.PlaylistExpander expanded = new Playlist.PlaylistExpander(this);
        expanded.id = "Radio177371/radio_playlist_629644_504518_177371";
        expanded.source = Playlist.PlaylistSource.AUTOMATIC;
        expanded.shuffleMode = getShuffleMode();
        expanded.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        expanded.className = getClass().getName();
        Radio177371_PlaylistManager.setSharedPlaylist(expanded.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177371_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177371_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177371_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177371_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or marks it pending until the menu item exists.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; onCreate passes
     * 86400000 ms (24 h) normally and 0 when track info is being restored. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177371.PlaylistManager.action.LOAD", null, this,
                Radio177371_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A swatch colour of -1 means none was given: the toolbar theme's text colour is used if the
     * theme attribute resolves, and otherwise themeColor keeps its previous value. The accent
     * colour comes from the same theme with themeColor as its fallback. Play, pause, stop, title
     * and time all take themeColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeAttr), themeColor);
        }
        ImageView play_button = (ImageView) findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView) findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop_button = (ImageView) findViewById(R.id.stop);
        if (stop_button != null) {
            stop_button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks external storage, the playlist, the index, that the item is not a live stream and,
     * for ringtones, that the device has telephony, and shows a toast for the first check that
     * fails. Then it sends the item, folder and type to SetRingtoneService. Here ringtoneType is a
     * RingtoneManager constant, not a menu group.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String soundName = getSoundName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, soundName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Before Android M there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called from the stream info task's callback, so all dialog work is posted to the main
     * handler. The task fields are cleared at once so a later cancel does not touch a finished
     * task. The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null info, or info that is the TrackInfo2.empty() instance, shows only the
                    // item title and hides the stream block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title from the stream goes after a blank line under the station
                        // title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists online status (any nonzero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so these are cleared and their
                    // dialog rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as queryable; any other URL counts unless it equals the last one
     * that failed.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Null or empty messages are dropped; the shared toast is created on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the playlist position, which
     * onContextItemSelected reads back. With the flags fixed below, only the info entry (group 6)
     * and share (group 4) are added; an empty slot keeps a generic header with no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no playlist position, so the menu item is left to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The menu group number is passed on as the pending sound type. Without write-settings
            // access the user is first sent to the system screen, and onActivityResult resumes
            // from there.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares the item's now-playing text, falling back to the station name when the text
            // is empty.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                text = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the item and plays it when the download finishes: a PendingIntent to the
            // service's PLAY action carries track index, playlist id, prefix and title, plus a
            // nested PendingIntent that reloads the playlist. Each uses a new IdGenerator request
            // code, since PendingIntents with equal request codes and matching intents are reused.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist pendingPlaylist = playlist;
                        String pendingTitle = audioItem.title;
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (pendingPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177371_PlaylistManager.getPrefsPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", pendingTitle);
                        }
                        Intent loadPlaylistIntent = Radio177371_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads only, without autoplay, by the same two routes.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the chosen row is the current track of the playlist the service
            // holds, so a pause on another row has no effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = false;
                    if (currentPlaylist) {
                        currentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if (currentPlaylist && currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stops under the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = false;
                    if (currentPlaylist) {
                        currentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if (currentPlaylist && currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track, playback is reset and the saved progress set to 0; for any
            // other row only the saved progress is reset. The list redraws when either happened.
            case 18:
                boolean nuked = false;
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = false;
                    if (currentPlaylist) {
                        currentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if (currentPlaylist && currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        nuked = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        nuked = true;
                    }
                    if (nuked) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above consumes the selection.
        return true;
    }

    /**
     * Builds "Title (Artist, Album, Year)", skipping empty parts; for example, title "Jazz", album
     * "Live" and year "1999" give "Jazz (Live, 1999)". Remote items get their URI appended after a
     * space, an item without a title falls back to its URI, and the result is placed into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
                } else {
                    nowPlayingText = nowPlaying;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // ringtoneType here is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setSoundWithPermission(int ringtoneType, int itemIndex) {
        // The request is parked first so the permission dialog, the permission result or the
        // settings return can resume it.
        pendingSoundType = ringtoneType;
        pendingTrackIndex = itemIndex;

        // Writing a sound file needs the storage permission; the group number doubles as the
        // permission request code so onRequestPermissionsResult knows which sound was asked for.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the user confirms first; OK requests the
            // permission, while cancel, back or other buttons drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177371.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission held, the group number is mapped to its RingtoneManager type and
            // the pending request is cleared.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to confirm, then opens the system write-settings screen for this package; the
     * return arrives in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return, access is checked again: if granted and a request is pending,
        // setSoundWithPermission resumes it, which may still ask for storage access; if not
        // granted, the request is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Request codes 1 to 3 are the sound groups; a denied or empty result does nothing. The
        // pending fields are cleared in every case, including codes handed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The playlist is handed to the service before PLAY so the track index refers to it;
            // with no playlist the index sent is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // stored mode, which defaults to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    protected RecyclerView recyclerView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action when sharing is enabled, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; an animation requested earlier
        // starts as soon as the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The current track action only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListIndex returns to it
                // when the new playlist arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they are reported unhandled and fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Uses the service's now-playing text when it has a track and the text is not the "no
            // track" string, adding the URI for remote items. Otherwise it uses the local current
            // item, and as a last resort the station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices are applied but reported unhandled, so the superclass handler
            // runs as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The mode goes to the service, the local playlist and the preferences; commit writes
     * synchronously so the next read sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is set on both the local playlist and the service's playlist, which may be the same
     * object, and stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The flags guard only the audio service, and the cache service is bound in the same step.
     * BIND_AUTO_CREATE creates either service if it is not running, and the START action carries
     * the player type.
     */
    private void startAudioServiceByBinding() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode comes first; without one the local playlist's mode, then the service's,
        // then SEQUENTIAL is used. A stored name that matches no mode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE service starts, because the
     * manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177371.PlaylistManager.action.SAVE", null,
                this, Radio177371_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio177371_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each receiver is registered only when its field is null, so repeated calls between onStart
     * and onStop never register one twice.
     */
    private void registerBroadcastReceivers() {
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached with the "material"
        // theme.
        return activityParentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * These flags are fixed, so the context menu offers only track info and share, and the
     * ringtone, notification and alarm paths run only if they are changed.
     */
    private boolean canSetNotificationSound = false;

    private boolean canShare = true;

    private boolean showShareAction = true;

    private boolean canSetAlarmSound = false;

    private boolean canSetRingtone = false;

    /**
     * File name the playlist manager loads, saves and expands into for this screen.
     */
    private final String PLAYLIST_FILENAME = "Radio177371_playlist.json";

    /**
     * The view is looked up lazily because onStop clears cached views; a missing view is skipped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing; it is saved across recreation and
        // compared against the "no track" string by the receivers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Resets the bar to 0 and the time to 0:00, looking the bar up first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Forcing the time text visible ensures a blink stopped mid-cycle never leaves it hidden.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlayerState() {
        // Does nothing until the service is bound and holds this playlist. The title is fetched
        // only when the title view is unresolved, which happens after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int position) {
        // The index is set even when playback cannot start, so the list marks the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerState fetch the new title.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind, and onServiceConnected updates
            // the UI later.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches the current one, only the state is copied. If it is a
        // different playlist that is not the same as the new one either, the method returns and
        // the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, by item
                    // and then by URI. For example, a current item found at row 4 makes 4 the new
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service holds a
                // playlist, and then becomes the service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the cache service turns
     * the name into a path and the file's existence decides.
     */
    private static boolean hasFile(Radio177371 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item, the request is
     * kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the spinner if present and drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The shared cache file made current when the cache service connects; the second name is the
     * playlist's own cache file loaded alongside it.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    static final String PODCAST_CACHE_FILENAME = "Radio177371_cache.dat";
    /**
     * Request code that links the write-settings screen to onActivityResult.
     */
    static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177371_activity_title);
    }

    private void updateAdapter() {
        // Without a list there is nothing to update, and autoplay is not attempted.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as listener; later calls only swap
        // the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio177371));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // Same autoplay rule as on service connect. If neither autoplay case applies, the method
        // returns early; otherwise pendingAutoStart is cleared after the attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only fires while the service is stopped, or is paused on another
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoStart = false;
        }
    }

    private void restoreListIndex() {
        // Reads from this activity's own preferences, separate from the audio preferences, with
        // row 0 when nothing is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final String LIST_INDEX = "listIndex";
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0; playback state and
            // current index are saved too when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist isSameAs this one, whatever the playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177371_activity_title);
        // Fills the stub with the radio controls. With the inflated id set to -1 (View.NO_ID) the
        // controls keep their own layout id, which onToolbarSwatchReady looks up.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean trackInfoRequested;
        // Restores the dialog text and flags. A saved in-progress fetch counts as a track info
        // request, which makes the playlist load below ignore the age limit.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay of the first track is only for fresh launches that did not come from a
        // notification.
        pendingAutoStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle: an expandable playlist is loaded asynchronously, and a plain
        // one is built here from the resource arrays and shown at once. When the manager is busy,
        // the result arrives by broadcast, and the spinner starts if it is expanding.
        if (!Radio177371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177371_track_types,
                    R.array.Radio177371_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is shown or requested.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177371/radio_playlist_629644_504518_177371";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio177371_track_files,
                        R.array.Radio177371_track_titles,
                        R.array.Radio177371_track_descriptions,
                        R.array.Radio177371_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                loaded.className = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start works out
            // expandability again.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177371_track_types,
                        R.array.Radio177371_track_files);
            }
            if (Radio177371_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar swatch yet, so colours come from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The track info view is kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate progress while track info loads. Cancelling stops the task and
                // removes the dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) shows its heading, line and text
        // only when its field is non-empty; otherwise all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the "no title" string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after layout, when the restored
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog starts the fetch for the remembered item; without one it only
            // removes itself.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried by StreamInfoTask unless its URL failed before, in
                    // which case the empty info is shown straight away.
                    if (isNotLastFailedUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failed URL is not queried again; onTrackInfoLoaded follows
                                // with TrackInfo2.empty().
                                lastFailedUrl = url;
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                // Tag readers for files report through this callback; the dialog work is posted to
                // the main thread, and the item title is used when the tag has none.
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file without a readable tag has none of the four.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                                album = info != null ? info.album : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are joined to the playlist folder; for example, folder "audio" and
                // URI "a.mp3" open "audio/a.mp3", and with no folder the URI is used as is.
                if (item.isAsset()) {
                    AssetInfoTask assetTagTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTagTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read remotely from its URI.
                RemoteInfoTask remoteTagTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTagTask;
                remoteTagTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, only the progress dialog is removed, posted like the other paths.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status expands again, SAVED reloads with a
        // 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here mirror those read in onCreate; the dialog's scroll offset is read live
        // while it is shown.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding comes before receiver registration; updatePlayerState does nothing until the
        // service is bound.
        playbackSource = PodcastPreferences.getPlayerType(this);
        startAudioServiceByBinding();
        registerBroadcastReceivers();
        updatePlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when expandable and the manager is not already saving or expanding.
        if (playlistExpandable && !Radio177371_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both services are unbound only once the audio connection arrived; both flags are cleared
        // so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart, and any pending
        // spinner request is discarded.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text colour goes to
        // applyThemeColors, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
