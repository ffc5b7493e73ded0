/*
 * Drives a radio playlist screen: it builds or requests the playlist, lists it in a RecyclerView,
 * and sends play, pause, stop, skip and mode commands to a bound AudioService through intents.
 * Loading and expanding go through Radio177360_PlaylistManager; the playlist object travels
 * through the manager's static loaded-playlist slot, and results come back as local broadcasts
 * that PlaylistManagerReceiver applies. AudioServiceReceiver turns the service's state, position
 * and title broadcasts into button, seek bar, time and title updates, but only while the service
 * plays this activity's list. The order of calls matters: onStart binds the audio and cache
 * services and registers the receivers, onServiceConnected reconciles the activity's playlist with
 * the service's and may start playback once, and onStop saves, unbinds and unregisters. Repeat and
 * shuffle modes persist in a named preferences file, the list position in the activity's own
 * preferences, and dialog and title state in the instance bundle.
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
 * Implements the list's item click and context menu callbacks itself, so refreshList passes this
 * activity to PlaylistAdapter for both, and onCreate registers it as the click listener of the
 * play, pause and stop buttons.
 */
public class Radio177360 extends AndromoActivity implements View.OnClickListener
                                                , PlaylistAdapter.ItemClickListener
                                                , PlaylistAdapter.ItemContextMenuListener
                                                {

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it whether this activity's theme counts as
     * "material", which decides whether up navigation is offered.
     */
    static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog by these values,
     * onPrepareDialog fills it on every show, and removeDialog with the same id discards the
     * cached instance so the next show builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request. The storage permission requests use the ringtone types 1 to 3 as
     * their codes instead, and those results arrive in onRequestPermissionsResult.
     */
    private static final int SHOW_WRITE_SETTINGS_FOR_RINGTONE_REQUEST = 50;
    /**
     * Delay in milliseconds between progressUpdater runs; each run reposts itself with this delay
     * only while the service reports playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the remaining track
     * info and refresh keys are written there as plain literals and must match the literals read
     * in onCreate.
     */
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_KEY_PENDING_ITEM = "GettingTrackInfo";

    /**
     * Id set on each playlist this activity builds from resources, or asks the manager to expand,
     * in onCreate and refreshPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio177360/radio_playlist_629644_504518_177360";
    /**
     * File name the playlist manager uses for this activity's load, save and expand requests;
     * context menu group 11 also builds its playlist load intent from it.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio177360_playlist.json";
    /**
     * Cache index file that cacheConnection asks the bound AudioCacheService to load once it
     * connects.
     */
    private static final String CACHE_FILE_NAME = "Radio177360_cache.dat";
    /**
     * Package named in the package: URI that opens this app's own page of the write-settings
     * screen.
     */
    private static final String RESOURCE_PACKAGE = "com.elnovan.montreal";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Track info dialog contents, filled by showTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog, displayed by onPrepareDialog and copied into the instance bundle so a
     * recreated dialog shows the same text; an empty or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState while the dialog
     * shows and reapplied after layout in onPrepareDialog; reset to 0 for every newly fetched
     * item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO), cleared
     * when the result arrives, on cancel, on failure and in onDestroy. It is saved as a
     * Parcelable, and onCreate treats a restored one as a track info dialog in progress.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null whenever no fetch is pending.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info came back null or empty; isNewHtml returns false for
     * it, so onPrepareDialog shows empty info instead of querying it again. Kept across recreation
     * through the bundle, and volatile so a write from the stream task's listener is seen by later
     * reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * loading and building in onCreate, triggers the save in onStop and the reload in onRestart,
     * and is kept in the bundle because a recreation does not recompute it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    /**
     * Start the first track once, on a fresh launch that was not opened from the notification;
     * cleared by whichever of onServiceConnected or refreshList makes the autoplay decision first.
     */
    private boolean autoStart;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose expanded action view serves as the refresh indicator; null until
     * onCreateOptionsMenu finds it, and null when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * The indicator was requested before the menu item existed; onCreateOptionsMenu starts it once
     * the item is found. Saved in the bundle so a recreated activity resumes showing it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable when the
     * list is set up in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK and cancel handlers,
     * it gates onPrepareDialog's fill and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After reconciliation with the service it may be the service's own
     * instance, so index, mode and state changes made here then also change what the service
     * plays.
     */
    private Playlist playlist;

    private CacheBinding cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id used for the fallback share text; -1 until onCreate looks it up, and looked up
     * only once per instance.
     */
    int stationId = -1;
    /**
     * Ringtone request awaiting a permission result: type 1 ringtone, 2 notification, 3 alarm,
     * plus the row index. -1 in both means nothing pending, and every path that completes, refuses
     * or cancels the request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors replaces them; accentColor is computed there but only
     * stored.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private String statusText;

    /**
     * True once audioConnection has connected; onStop unbinds both services only in that case.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested, so onStart does not issue a second bind before the
     * connection arrives; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * While one of these is false the matching context menu entry is not added and a selection of
     * its group is ignored; canShare and showShareAction start true, and showShareAction pins the
     * share action in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Bound audio service. The reference is kept after a disconnect and after onStop and cleared
     * only in onDestroy, which is why most uses null-check it rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Visibility the next blink tick gives the time view; flipped on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; info
     * fetch results are moved onto that thread through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; played at most once, when the service is stopped
     * or paused on another list, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver lives from onStart to onStop; null means not registered, which onStart checks
     * before creating and registering a new one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to AudioService. Connecting refreshes the controls, reconciles the activity's
     * playlist with the service's and makes the one-time autoplay decision; disconnecting only
     * clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the null checks that follow cover the
            // case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused track of this same list is shown by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Three cases: the service holds a non-empty list that isSameAs ours, so ours is
            // replaced by the service's instance and the adapter follows it; the service holds no
            // list or an empty one, so it is given ours; or it holds another list, which is left
            // alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the player type this activity writes every time it hands the
                        // service a playlist or command; autoplay in the service is switched off
                        // as well.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay never interrupts current playback or a paused track of this same list;
                // it proceeds only when the service is stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over autoStart, and both are cleared so the
                // decision happens once. Example: AutoPlayTrack 2 with the service stopped plays
                // row 2; with the service already playing, nothing starts and both flags still
                // clear.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playItemAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                    return;
                }
                if (autoStart) {
                    if (canAutoPlay) {
                        playItemAt(0);
                    }
                    autoStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results; the new list itself is read from the manager's
     * static loaded-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the reloaded list unless it is unbound or already holds a
                // different list. Example: service bound with no playlist gives true; service
                // holding another station's list gives false.
                boolean useServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useServicePlaylist = false;
                }
                // Repeat and shuffle come from preferences and override whatever the loaded file
                // held; the stored names are written with name() by setRepeatMode and
                // setShuffleMode, and the default is "OFF", so valueOf receives a constant name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist reloadedPlaylist = Radio177360_PlaylistManager.getLoadedPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state move onto the new list before the
                    // adapter shows it, and the list is then written back through the manager with
                    // the current modes.
                    replacePlaylistState(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the resource arrays are expanded instead,
                // which ends in a PLAYLIST_EXPANDED broadcast handled below.
                refreshPlaylist();
            } else if ("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load except that nothing is saved here, since the expand request
                // already asked the manager to save; the refresh indicator stops whether or not a
                // list arrived.
                boolean useServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist reloadedPlaylist = Radio177360_PlaylistManager.getLoadedPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistState(playlist);
                    refreshList();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if (!"com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_EXPANDING: stopRefreshIndicator(); break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts onto the control bar, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list's playback are dropped here so they cannot change this
            // screen.
            if (!isPlayingThisPlaylist()) return;

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: bar and time go back to zero, play is shown, blinking stops with
                    // the time left visible, and the title is cleared unless it already shows the
                    // no-track text.
                    case Stopped: {
                        int progress = 0;
                        // The bar is looked up lazily because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(progress);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    }
                    // Paused keeps the shown time but blinks it until another state stops the
                    // blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Playing refreshes title and time and restarts the progress updates; a blink
                    // may have left the time hidden, so it is made visible again.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the service's now playing text and the pause button straight
                    // away, with the position reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows so any per-row playback marks follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives the bar and the formatted time; without a bar
                // only the time text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text arriving while the
                // service is stopped is blanked, unless the title already shows no-track. Example:
                // service stopped, title "Listening to X", new text "Y" gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // hands the reloaded playlist to the service, keeping the service's current track if it plays the same list
    private void replacePlaylistState(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list matches the activity's previous list, the new list keeps
                // its own index and only takes the playback state. Otherwise the service must hold
                // a list that isSameAs the new one, or the method returns without handing anything
                // over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first with indexOf
                    // and then by uri. Example: the current item moved from row 2 to row 4 in the
                    // reloaded list, so index becomes 4.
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
                    // -1 or any other out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state onto the list lets saveListState and the screen read
                // it from the list itself.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Pause is shown and play hidden only when asked and the service plays this list; in every
     * other case play is shown. Both buttons are looked up on demand.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null and for the uri already recorded as giving no info; onPrepareDialog uses it
     * to decide whether a stream query is worth making.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; false when unbound and
     * for a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The task references are cleared at once, while all dialog work is posted to the handler's
     * thread, so this can be called from the stream listener wherever it runs.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo;
                    // Compared by reference with the shared empty instance; that instance or null
                    // gives a dialog with only the item title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String br = System.getProperty("line.separator");
                        // The song title from the stream follows the item title after a blank
                        // line. Example: item "Jazz Radio" and song "Blue" give "Jazz Radio", an
                        // empty line, then "Blue"; an empty song title leaves "Jazz Radio" alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
                        // Five lines follow: online or offline from a non-zero or zero status,
                        // current and unique listeners, peak, maximum, and bitrate, each through a
                        // formatted string resource.
                        trackInfo = getString(info.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + br +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Streams carry no artist, album or year here, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that switches on which, and the cancel listener covers
     * dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request is recorded first because the permission callback receives only a request code.
     * The ringtone type doubles as that code, 1 to 3, and onRequestPermissionsResult maps it back
     * to a RingtoneManager type.
     */
    private void checkStoragePermissionAndSet(final int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is requested only after OK; Cancel, any
            // other button or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio177360.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                ringtoneType);
            }
        } else {
            // Permission already held: the sound is applied at once, types other than 1 to 3 doing
            // nothing, and the pending request is cleared.
            switch (ringtoneType) {
                case 1: {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Keeps the request pending while the user visits the write-settings screen; onActivityResult
     * resumes it with the storage permission check when writing was granted and clears it
     * otherwise.
     */
    private void requestWriteSettings(int type, int index) {
        final int ringtoneType = type;
        final int itemIndex = index;
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + RESOURCE_PACKAGE));
                            startActivityForResult(intent, SHOW_WRITE_SETTINGS_FOR_RINGTONE_REQUEST);
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * One Toast is created on first use and reused afterwards with new text; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the text color from the toolbar theme; without a toolbar theme textColor
     * keeps its previous value. The accent follows the text color unless the theme supplies one.
     * Play, pause and stop icons are tinted and the title and time take the text color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when a ringtone is asked for. Each failure shows a long toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use; nothing is set while the layout lacks the view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The list's current index moves first, even when nothing can play; then the service gets this
     * list and a play intent with the row as TRACK_INDEX.
     */
    private void playItemAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is read from the adapter, so without an adapter, an item at that row or a bound
        // service no playback starts.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null; // forces updateNowPlaying() to refresh the title
            // if the service is not bound yet, playback state is picked up in onServiceConnected()
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is kept even when the view is missing, so the bundle and the Stopped checks in
     * AudioServiceReceiver still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws
     * IllegalArgumentException. Its only caller, setItemAsSound, receives one of the three.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(name);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A playlist built without tracks, carrying the id, modes and class name, goes into the
     * manager's static slot; the manager is then asked to expand the resource arrays into it and
     * save the result. The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177360.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio177360_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177360_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio177360_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio177360_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio177360_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio177360_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit in
     * milliseconds is passed through unchanged.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177360.PlaylistManager.action.LOAD", null,
        this, Radio177360_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
        startService(intent);
    }

    /**
     * The mode goes onto the activity's list and the service's list, which may be the same object,
     * and is stored as PLAYLIST_MODE with a blocking commit so getPlaylistMode reads it back at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // preserve this as the default
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes through the service's setter rather than its playlist field, and is stored as
     * REPEAT_MODE so lists loaded or expanded later pick it up.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // preserve this as the default
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The title gets any album, artist and year in parentheses. Example: title "Song", album "A",
     * no artist, year "1999" gives "Song (A, 1999)"; artist "B" and year alone give "Song (B,
     * 1999)". Remote items add a space and their uri, untitled items use the uri alone, and the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAl = album != null && album.length() > 0;
                boolean hasAr = artist != null && artist.length() > 0;
                boolean hasY = year != null && year.length() > 0;
                String fullTrack = track;
                if (hasAl || hasAr || hasY) {
                    fullTrack += " (";
                    if (hasAl) {
                        fullTrack += album;
                        if (hasAr) {
                            fullTrack += ", " + artist;
                        }
                        if (hasY) {
                            fullTrack += ", " + year;
                        }
                    } else if (hasAr) {
                        fullTrack += artist;
                        if (hasY) {
                            fullTrack += ", " + year;
                        }
                    } else if (hasY) {
                        fullTrack += year;
                    }
                    fullTrack += ")";
                }
                nowPlaying = item.isRemote() ? (fullTrack.length() > 0 ? fullTrack + " " : fullTrack) + item.uri : fullTrack;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The intent carries only the file name, so the list to save is handed to the manager through
     * its static slot before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177360.PlaylistManager.action.SAVE", null, this,
                Radio177360_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio177360_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when themeChecker accepts the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 leaves the control bar background alone; the contrast color goes to applyThemeColors,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrast) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrast);
    }

    /**
     * Play, pause and stop become service intents and do nothing without a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here; with the permission the pending
        // request goes on to the storage check, without it the request is dropped.
        if (requestCode == SHOW_WRITE_SETTINGS_FOR_RINGTONE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices count as handled only with a playlist; the shuffle choices set the mode
        // but are still passed to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's current track, with the uri appended for remote
            // items; else from the activity's current item; else from the station name. Example:
            // remote track "News" gives the listening_to text for "News", a space, then the item's
            // uri.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    boolean remote = item2 != null && item2.isRemote();
                    if (remote) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Always just shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before the refresh replaces the adapter's data, so
            // refreshList can restore it.
            case R.id.refresh: {
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Share is pinned to the action bar with its icon, or removed. Refresh stays only when
        // refreshNeeded, and a deferred indicator request starts now that the item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in checkStoragePermissionAndSet; only a
        // granted first result applies the pending row, and the pending request is cleared
        // whatever the code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant; earlier versions need none.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
        // absence.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshIndicator() {
        // Expanding the item's action view is the indicator; without the item yet, the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears a deferred request, so a later menu build does not restart the indicator.
        refreshPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved state, then either waits for a running
        // manager job, asks the manager to load an expandable list, or builds the list directly
        // from resource arrays.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177360_activity_title);

        // The control bar is inflated from a stub; NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicButtons = musicStub.inflate();
            if (musicButtons == null) {
                musicStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean wasShowingTrackInfo = false;
        boolean arrivedFromNotification = false;
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        // Restores dialog, title and refresh state; a saved pendingItem means an info fetch was
        // under way, which counts as showing track info.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_PENDING_ITEM);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launching intent may name a track to autoplay and may mark the launch as coming from
        // the notification.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            arrivedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Autostart only on a fresh launch that did not come from the notification; a recreation
        // never restarts playback by itself.
        autoStart = (savedInstanceState == null) && !arrivedFromNotification;
        // While the manager is already loading or expanding, no new request is made and its
        // broadcast will deliver the list. Only a fresh start computes expandability in that case,
        // and an expansion in progress shows the indicator.
        boolean expandByDefault = !Radio177360_PlaylistManager.isLoadingOrExpanding(this);
        if (!expandByDefault) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177360_track_types, R.array.Radio177360_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio177360_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177360_track_types, R.array.Radio177360_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 while track info was showing, otherwise 86400000 ms, which is one
                // day.
                long maxAgeMillis = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // with the stored modes and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Radio177360_track_files,
                        R.array.Radio177360_track_titles,
                        R.array.Radio177360_track_descriptions,
                        R.array.Radio177360_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each tick sets the time view visible or invisible from blinkOn and flips it; started for a
     * paused track of this list and stopped by the other states, which then force the view
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Uses isSameAs rather than reference equality, so a reloaded copy of the same list still
     * counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the service position and reposts itself every PROGRESS_UPDATE_INTERVAL while the
     * service is playing, so a pause or stop ends the chain. A position of -1 shows 0:00. It is
     * posted on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(formatTime(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service plays this list. The title is set only when trackTitleView is
     * null, which playItemAt and onStop arrange to force a refresh; a playing track also starts
     * the progress updates.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setCurrentTimeText(seekPos == -1 ? "0:00" : formatTime(seekPos));
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel stops the running fetch and discards the dialog; the track
        // info dialog's OK and cancel clear showingTrackInfo so it is not treated as open
        // afterwards.
        Dialog dialog;
        switch (id) {

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true /* mayInterruptIfRunning */);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog: the info dialog is filled from the trackInfo fields, and the
        // progress dialog starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Artist, album, year, stream info and description each show their heading,
                // divider and text only when the text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView details = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (details != null) {
                            details.setText(trackInfoArtist);
                            details.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (details != null) details.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    details = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (details != null) {
                            details.setText(trackInfoAlbum);
                            details.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (details != null) details.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    details = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (details != null) {
                            details.setText(trackInfoYear);
                            details.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (details != null) details.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    details = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (details != null) {
                            details.setText(trackInfoShoutcast);
                            details.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (details != null) details.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    details = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (details != null) {
                            details.setText(trackInfoDescription);
                            details.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it happens after the new text is laid out;
                            // trackInfoScrollY restores the position saved before recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (details != null) details.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the uri already returned
                    // nothing, in which case the empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 info) {
                                    // remember streams without usable metadata so they are not queried again
                                    if (info == null || info == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                // The empty info that follows marks the stream as bad.
                                @Override
                                public void onError(String url, int code) {
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // File items get album, artist and year from TrackInfo; a null result
                        // leaves them empty and hides those sections.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = result != null ? result.album : "";
                                            trackInfoArtist = result != null ? result.artist : "";
                                            trackInfoYear = result != null ? result.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items open a file descriptor under the playlist folder. Example:
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty
                        // folder opens "a.mp3". An IOException drops the request and removes the
                        // progress dialog.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String mediaUri = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String assetPath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + mediaUri : mediaUri;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are fetched by uri through RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Saves the list scroll position each time the activity leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored PLAYLIST_MODE wins; otherwise the activity's list, then the service's mode,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListState in the activity's own preferences, or to row
        // 0.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, 0 when none is, and with a playlist also its
            // playback state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, as name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status leads to a new
        // expansion, a SAVED one to a load accepting a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(STATE_KEY_PENDING_ITEM, pendingItem);
        }
        state.putString(STATE_KEY_LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll is read from the live view only while it shows; otherwise no scroll
        // is written and onCreate reads 0 for it.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds both services once per start; serviceBinding blocks a second bind until onStop
        // resets it. The audio bind intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
        // reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
            "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // On a restart audioService still holds the earlier reference, since only onDestroy clears
        // it, so the screen can update before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true /* mayInterruptIfRunning */);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it, cancels
        // the cache sync, unbinds both services when the audio connection had come through, and
        // unregisters the receivers.
        if (playlistExpandable && !Radio177360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true /* mayInterruptIfRunning */);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgetting these views makes the next start look them up again, and a null
        // trackTitleView lets updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playItemAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row, which
        // onContextItemSelected decodes. Track info is offered for any non-null item; the ringtone
        // entry also needs telephony.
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
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are row positions, so -1 goes to the superclass, as do unknown groups; every
        // handled group returns true.
        int index = menuItem.getItemId();
        if (index == -1) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm first need write-settings permission, then storage
            // permission, each requested when missing.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // Shares the row's now playing text, falling back to the station name when it is
            // empty.
            case 4: {
                if (canShare) {
                    String shareText = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareText = nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Track info: the row becomes pendingItem and onPrepareDialog for the progress dialog
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent with the row, playlist id, manager prefix, title
            // and a pending playlist load intent is wrapped in a PendingIntent for the cache
            // service to fire. Fresh request codes from IdGenerator keep these PendingIntents from
            // replacing one another, since extras alone do not distinguish them.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent originalIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                        originalIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                        originalIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            originalIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        originalIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177360_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            originalIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio177360_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        originalIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, originalIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playItemAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only to the row the service is currently on in this same list.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Reset progress: for the current row of the playing list the service also resets
            // playback; other rows only get their stored progress zeroed, which needs the cache
            // service. Rows redraw when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needToRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needToRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        needToRefresh = true;
                    }
                    if (needToRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * On connect, selects the cache and loads this activity's cache file; on disconnect, clears
     * the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Reconciles cache entries with files on disk and with what the service plays; the caller must
     * set activity before executing. doInBackground runs off the UI thread and returns whether any
     * entry changed, and onPostExecute then redraws the rows unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177360 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist thisPlaylist = activity.playlist;
            boolean cacheReset = false;
            if (thisPlaylist != null && activity.cacheService != null) {
                boolean mobile = NetworkState.isMobileConnected();
                // With a service, playback marks are synced too; the current stream is the
                // service's item only when it plays this list.
                if (activity.audioService != null) {
                    boolean currentListIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentStream = currentListIsPlaying
                    ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentStream = audioItem.isSameAs(currentStream);
                            // Only entries the cache service reports as downloaded are examined.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    // A downloaded entry whose file is gone is marked not
                                    // downloaded.
                                    if (!(activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cacheReset = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheReset = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // When NetworkState.isMobileConnected is true, a QUEUED
                                // downloadable file is started; a PLAYING or STREAMING mark on any
                                // item other than the current one becomes STOPPED.
                                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentListIsPlaying || !isCurrentStream)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheReset = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (currentListIsPlaying && isCurrentStream) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheReset = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheReset = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; consistent entries are skipped
                    // with continue so they do not count as changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheReset = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return cacheReset;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean cacheChanged = (Boolean) obj;
            // Redraws only for a changed cache and a task that was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on first use, with this activity as click and context menu listener,
        // or swaps the playlist into the existing one, then restores the scroll position.
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // With a bound service the same one-time autoplay rules as onServiceConnected apply:
        // AutoPlayTrack first, then autoStart from row 0, only when the service is stopped or
        // paused on another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTargetList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTargetList)) {
                    playItemAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoStart nothing more is decided here.
                if (!autoStart) return;
                boolean isTargetList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTargetList)) {
                    playItemAt(0);
                }
            }
            autoStart = false;
        }
    }

}
