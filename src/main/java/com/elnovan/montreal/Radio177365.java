/*
 * An Android screen that lists a radio station's tracks and drives playback through a bound
 * AudioService, with AudioCacheService bound alongside it for downloads and cached copies.
 * onCreate either builds the playlist straight from four resource arrays or, when those arrays
 * need expanding, asks Radio177365_PlaylistManager to load or expand it. The manager's results
 * come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and
 * hands it to the service. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters, so service broadcasts reach this screen only while
 * it is started. Context-menu actions on a row run permission checks before passing the track to
 * SetRingtoneService, or go to the cache service to download, cancel, reset or delete.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons, and refreshListAdapter passes it to
 * PlaylistAdapter; as both adapter listener types it receives row taps in onItemClick and builds
 * row menus in onCreateItemContextMenu.
 */
public class Radio177365 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Appended to the "Radio177365/" prefix to form the playlist id, both in onCreate's direct
     * build and in expandPlaylist's seed playlist, so the two paths give the same id.
     */
    private static final String PLAYLIST_NAME = "radio_playlist_629644_504518_177365";

    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * An empty override, so leaving through Home runs none of the base class's leave-hint
     * handling.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout. onCreate looks up music_controls, recycler and
     * contentAdLayout in it, and it uses recycler without a null check, so this layout must
     * contain that view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One static checker shared by every instance; isParentReachable passes it this activity and
     * the "material" argument.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker =
            new AndromoActivity.ActivityThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177365_activity_title);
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
     * Cancelled and cleared in onStop. Its onPostExecute refreshes the list rows when the
     * background pass changed any cache entry.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Most playback paths
     * null-check it because the binding may not have completed yet.
     */
    private AudioService audioService;

    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop. The null checks in onStart are what prevent a second registration of the
     * same receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog(2) and onSaveInstanceState; null
     * until the track-info dialog has first been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is read from the live scroll view in
     * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by showTrackInfo and saved and restored across recreation.
     * onPrepareDialog(2) shows each section only when its string is non-null and non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. While non-null it is saved as GettingTrackInfo, so
     * a recreated screen knows a fetch was running. It is cleared when showTrackInfo runs or the
     * progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the StreamInfoTask error callback and compared in isNewHtml. A live stream whose
     * URI equals this value gets an empty info dialog at once, with no new StreamInfoTask. It is
     * volatile so that a write made on any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager. Only then does onStop
     * save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first of the service
     * connection callback or refreshListAdapter that has both a playlist and a service plays track
     * 0, if auto-play is allowed, and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null when the menu is not built yet or when needsRefresh was
     * false and the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefresh;
    /**
     * True from showTrackInfo until the track-info dialog is confirmed or cancelled; it is saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. On connect it may be replaced by the service's equivalent
     * instance, and after a load or expand by the manager's result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView statusMessageView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * -1 until onCreate asks StationNames for the id. It picks the station name used in share text
     * when no track text is available.
     */
    int stationId = -1;

    /**
     * Holds a set-as-sound request across the permission dialog and the system write-settings
     * screen; -1 means none. Codes 1, 2 and 3 mean ringtone, notification and alarm.
     */
    private int   pendingRequestCode = -1;
    private int   pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the play, pause and stop buttons and colors the title and time text.
     * applyThemeColors replaces both initial values from the theme or a toolbar swatch.
     */
    private int   primaryColor = -536870913;
    private int   secondaryColor = -536870913;
    /**
     * Top swatch from onToolbarSwatchReady, used as the background of the music_controls bar.
     */
    private int   toolbarColor;

    /**
     * audioServiceBound is set by the connection callback. serviceBindRequested is set when
     * binding starts. Together they keep onStart from binding twice before the callback arrives,
     * and onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. As set here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * The state the next blink tick applies to the time view; the tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main looper. It is used to run dialog changes after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. It takes priority over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last put in the title view. It is saved and restored, and it is compared
     * against no_track when playback stops.
     */
    private String statusText;

    /**
     * Connection to AudioService. Each connect reconciles this screen's playlist with the
     * service's playlist and then decides whether a pending auto-play may start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's serviceRef, and the code null-checks
            // audioService after this read even though audioServiceBound is set to true
            // regardless.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;
            // The first UI sync that can read the service's position and state; the call at the
            // end of onStart does nothing while audioService is still null.
            updatePlaybackUi();

            // When the service holds this playlist and is paused, the time display starts
            // blinking, as it does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation: a service with no playlist or an empty one is given this screen's
            // playlist without auto-play, while a service holding an equivalent playlist keeps its
            // own, and this screen adopts it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopts the service's instance, so the service's current index and playback
                    // state show in the list and later shuffle or index changes act on one shared
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Recomputed after the possible setPlaylist above, so a playlist just handed over
                // counts as this screen's.
                boolean isPlaylistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. A service paused on this playlist is left alone.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying);
                // Example: launched with AutoPlayTrack=2 while the service is stopped, so track 2
                // plays. If the service were paused on this same playlist, nothing would play, but
                // autoPlayTrack would still be reset to -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are cleared whether or not they fired, so a later
                    // reconnect cannot start playback unexpectedly.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection to AudioCacheService. The cache service is used directly for downloads and cache
     * state once connected, and through intents before then.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is selected before ensureLoaded is called with this screen's
            // own cache file name; the two names differ.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177365_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending binding is dropped together with the bound flag.
            pendingService = null;
        }
    };

    /**
     * Each tick flips the time view. When blinkVisible is false the view is hidden and the flag
     * becomes true, so the next tick shows it again. It is started while this playlist is paused
     * and stopped on Preparing, Playing and Stopped, which also force the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms only
     * while the service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none: the seek bar is given -1 and
                    // the label shows "0:00" instead of a formatted time.
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar when one exists, otherwise on the time view, so
                        // the next tick runs on whichever view is present.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base class sets up the content view and toolbar before
        // any lookups here.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177365_activity_title);

        // Replaces the music_controls stub with the radio_controls layout. If inflation gives
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known, and gets this activity as its click
        // listener when it exists.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check here and in many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only when unset, so a value already assigned is kept.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Becomes true when the dialog was showing or a fetch was running; a true value later
        // picks a max age of 0 for loadPlaylist.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight fetch item counts as restoring track info even if the dialog
            // itself was not showing.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status line back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras: AutoPlayTrack picks a track to start, and fromNotification suppresses the
        // default auto-play.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation recreates the screen with a saved Bundle, so this is false and
        // nothing auto-plays. A first launch from the launcher is true, and a launch from the
        // notification is false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Starts no new playlist work while the manager is already loading or expanding; the
        // running job reports through PlaylistManagerReceiver once onStart registers it.
        if (!Radio177365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio177365_track_types, R.array.Radio177365_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // The usual limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. 0 is passed
                // instead when track info is showing or being restored.
                long maxAgeMS =
                        (showingTrackInfo || restoringTrackInfo)
                                ? 0
                                : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Radio177365/" + PLAYLIST_NAME;

                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                                                R.array.Radio177365_track_files,
                                                R.array.Radio177365_track_titles,
                                                R.array.Radio177365_track_descriptions,
                                                R.array.Radio177365_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
                // name; setRepeatMode stores only name() values, and "OFF" is the default.
                loaded.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                loaded.className = this.getClass().getName();

                playlist = loaded.build();

                // Attaches or updates the adapter, restores the scroll position, and may auto-play
                // if the service is already bound.
                refreshListAdapter();
            }
        }
        else {
            // Only on a fresh launch is the flag recomputed; after recreation the saved value
            // stays.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio177365_track_types, R.array.Radio177365_track_files);

                needsRefresh = playlistExpandable;
            }

            // The refresh spinner is shown while an expansion is still running.
            if (Radio177365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the toolbar menu. The share entry is pinned to the bar or removed, and the refresh
     * entry is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // setShowAsAction is applied twice with the same value, then the icon is set.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, so a spinner requested earlier through
        // startRefreshAnimation can start now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        }
        else {
            // refreshItem is reset to null so startRefreshAnimation defers instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument menu method with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Shuffle cases leave handled false, so the base class also sees them, while
     * repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            // The jump-to-current-track entry only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so refreshListAdapter can restore it after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Share text comes from the service's now-playing title plus the item URI when the
            // item is remote, otherwise from the playlist's current item. If it is still empty,
            // the station name is used.
            case R.id.share:
                String listening = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // A title equal to no_track counts as no title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listening =
                                getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        // A single space separates the title text from the URI. With no title,
                        // only the URI is used.
                        if (listening.length() > 0) {
                            listening += " ";
                        }

                        listening += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                // Reached with an empty string when the service has a track but no usable title
                // and the item is not remote.
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as a service intent carrying the service's own stop action.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text from an item. The title is followed by album, artist and year in
     * parentheses, joined by ", " and left out when empty, and the URI is appended for remote
     * items. Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
     * 1999)". The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String extraInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // A remote item adds its URI after a space. Title is known non-empty here, so the
                // space is always added.
                if (audioItem.isRemote()) {
                    extraInfo = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    extraInfo = title;
                }
            }
            else {
                // Without a title, the URI alone is used, or the empty string if there is no URI.
                String streamUrl = audioItem.uri;

                if (streamUrl != null && streamUrl.length() > 0) {
                    extraInfo = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, extraInfo);
    }

    /**
     * Creates the managed dialogs once. Id 2 is the track-info view, and id 3 is the indeterminate
     * progress shown while info loads. onPrepareDialog fills or starts them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running task and removes the dialog, so the next
                // showDialog(3) creates a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the cached strings into the views,
     * and for 3 it starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    String title = (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                                       ? trackInfoTitle
                                       : getString(R.string.track_has_no_title);

                    titleView.setText(title);
                }

                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown or hidden together,
                // keyed on whether its string is non-empty. The album, year, status and
                // description blocks below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);

                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);

                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                TextView yearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);

                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // The trackInfoShoutcast block holds the server status text from showTrackInfo. It
                // is empty for non-stream items, so it stays hidden for them.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);

                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);

                        descriptionView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new description text is laid
                        // out; scrolling now would be clamped to the old content height.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The fetch starts only for a pending item. Live streams use StreamInfoTask, asset
            // files use AssetInfoTask, and other items use RemoteInfoTask.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network request and shows the
                    // dialog with no metadata at once.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo, null);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only the error content is recorded here; the progress dialog is
                                // not dismissed by this callback.
                                lastBadHtml = html;
                            }
                        });

                        // Stored so a cancel of the progress dialog or onDestroy can cancel it.
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[] {
                            item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty(), null);
                    }
                }
                else {
                    // File-type items get tags through TrackInfoCallback and no server status, so
                    // showTrackInfo receives the shared empty TrackInfo2.
                    trackInfoItem = item;

                    TrackInfoCallback taskCallbacks =
                            new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(taskCallbacks);

                        trackInfoTask = assetInfoTask;

                        try {
                            String url = item.uri;

                            // A non-empty playlist folder is prefixed. Example: folder "music" and
                            // uri "a.mp3" open "music/a.mp3" from the assets.
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                url = playlist.folder + "/" + url;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(url);

                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog is
                            // shown with only the item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(taskCallbacks);

                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(new String[] {
                            item.uri });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed from a posted runnable,
                // after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the first fully visible row and the playback state each time the screen pauses.
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed from the manager's state: if already expanded it is
        // expanded again, and if saved it is reloaded with the one-day limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177365_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed every time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound in one step, guarded by the audio flags; onStop unbinds both
        // under the same audio flag.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries the START action and player type 3 so the service sees them
            // in the bind request.
            Intent bindIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receives the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.ERROR");

            // The default category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts for this
        // screen's action prefix.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the UI if the service is already bound; otherwise the connection callback does it.
        updatePlaybackUi();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels an in-flight info task so it does not deliver into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one. This may
     * happen, for example, if another activity is being launched, or if an
     * existing activity is being brought in front of this one.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist when the manager is idle, so a running load or expansion is not
        // overlapped.
        if (playlistExpandable && !Radio177365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when the audio connection completed.
        if (audioServiceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next access look them up again with
        // findViewById.
        statusMessageView = null;
        seekBar = null;

        // Also clears startProgressOnReady, so a pending spinner is not restarted.
        stopRefreshAnimation();
    }

    /**
     * Result of a storage request made by requestStorageThenSetSound; request codes 1, 2 and 3
     * apply the ringtone, notification or alarm to the pending track when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not, including codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is saved so the recreated screen restores it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value is not saved.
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

        // The refresh and expandability flags are saved so onCreate can restore them when the
        // manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base call, marking that the screen is being recreated for a configuration
        // change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Transport and indicator buttons. Play, pause and stop go to the service as intents, and
     * previous and next go to the service only when it holds this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;

            int id = view.getId();

            // Handle click events for buttons
            if (id == R.id.play) {
                // Play gives the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int index = playlist != null
                                        ? playlist.getCurrentIndex()
                                        : 0;

                    serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // local selection and redraw the rows.
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the stored mode rather
                // than the playlist's field.
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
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
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu actions. The item id is the track index, and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs two grants: write-settings first, when missing, then
                    // storage. Each step records the request in the pending fields.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetSound(1, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetSound(2, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetSound(3, trackIndex);
                        }
                    }

                    handled = true;
                    break;
                case 4:
                    // Shares text from buildListeningText for the chosen row, with a toast when
                    // there is no playlist or no item.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String listening = buildListeningText(audioItem);

                                // buildListeningText returns the listening_to string, so this
                                // station-name fallback applies only if that string is empty.
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                // Download then play: only for downloadable, non-live items. A PLAY intent for
                // this track is wrapped in a PendingIntent for the cache service to fire when the
                // download finishes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            Intent scheduleDownloadIntent;

                            int uniqueId = IdGenerator.next();

                            // Refers to the same playlist object, not a copy.
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            scheduleDownloadIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                    null, this, AudioService.class);

                            scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", trackIndex);
                            scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                            if (playlistCopy != null) {
                                scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }

                            // The manager prefix and a pending load intent travel with the play
                            // intent, so the playlist can be loaded again when it is fired.
                            scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177365_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio177365_PlaylistManager.createLoadIntent(this,
                                    "Radio177365_playlist.json");

                            // A PendingIntent with flags 0 that matches an existing one by intent
                            // and request code reuses it, so each gets a request code from
                            // IdGenerator.next().
                            PendingIntent pendingLoadIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            scheduleDownloadIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId,
                                    scheduleDownloadIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent carrying the same URI,
                                // auto-play flag and play intent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false,
                                            true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                                            audioItem.uri);

                                    downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
                                            true);

                                    downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Download only, with auto-play false, for downloadable non-live items.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                                        audioItem.uri);

                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
                                        false);

                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Cancelling needs the bound cache service; otherwise nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                // Both play groups start the chosen track.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(serviceIntent);
                    }

                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(serviceIntent);
                    }

                    handled = true;
                    break;
                // Reset progress: for the current track of a playing playlist the service rewinds
                // as well, and in either case the cached progress for that URI is set to 0 and the
                // rows redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                        0);
                            }

                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex),
                                    0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                                        audioItem.uri);

                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the
                // fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
            }
        }

        // Each group sets handled, so the base class sees only unknown groups or an id of -1.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int topSwatch, int bottomSwatch) {
        // -1 means no top swatch; the bar then keeps its current background.
        if (topSwatch != -1) {
            toolbarColor = topSwatch;

            LinearLayout colorBar =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (colorBar != null) {
                colorBar.setBackgroundColor(toolbarColor);
            }
        }

        // The bottom swatch, or -1 for the theme color, decides the control tint.
        applyThemeColors(bottomSwatch);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index, meaning no row, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu only for a valid index. The group ids added here are what
     * onContextItemSelected switches on, and the item id carries the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Null or empty messages are not shown.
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
     * swatch -1 takes the text color from the toolbar theme, leaving primaryColor unchanged if
     * that theme attribute is not set. Any other value is used as is. The secondary color is then
     * the theme's accent, based on the primary color.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        else {
            primaryColor = swatch;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which recolors their opaque
        // pixels and keeps their shapes.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);

        if (statusView != null) {
            statusView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of setting a sound. When storage permission is missing, it shows a rationale or
     * asks directly, and the result continues in onRequestPermissionsResult; when granted, it
     * applies the sound now.
     */
    private void requestStorageThenSetSound(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request is made only after OK and uses pendingRequestCode;
            // Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);

                showPermissionRationale(title,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177365.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale, it asks at once; the code chosen is echoed back to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio177365.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Permission already held: the sound type follows the request code, and the pending
            // request is cleared since no callback will come.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing: after the rationale's OK, it opens the
     * system screen for this package with request code 50, and onActivityResult continues.
     */
    private void requestWriteSettingsThenSetSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);

        showPermissionRationale(title,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI targets this app's own write-settings page.
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * still pending, the storage step runs; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode,
                            pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        // Cleared before posting, so onSaveInstanceState no longer saves a fetch that has
        // finished.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed on the main thread before the result dialog
                    // is shown.
                    removeDialog(3);

                    String shoutcast = "";

                    // TrackInfo2.empty() is compared by reference, so only the shared empty
                    // instance means no metadata. Any other result, even one with zero values,
                    // builds the server status block.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The system line separator joins the parts of the title and status text.
                        String newLine = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Live Set" give "Station",
                        // a blank line, then "Live Set". An empty song title leaves just the item
                        // title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine +
                                                                     info.getSongTitle() : item.title;

                        // A non-zero status shows as online, 0 as offline, followed by
                        // current/unique, peak and max listeners and the bitrate, one per line.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online
                                                                 : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                  Integer.valueOf(info.currentListeners),
                                                  Integer.valueOf(info.uniqueListeners)) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                  Integer.valueOf(info.peakListeners)) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                  Integer.valueOf(info.maxListeners)) + newLine +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags when given; otherwise they
                    // are empty strings, so their sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";

                    // The description comes from the playlist item itself, not from the fetched
                    // info.
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) reaches onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves the playlist to the track, then asks the service to play it. Nothing is sent unless
     * the adapter returns an item and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter, so an index the adapter cannot resolve stops the
        // request.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem =
                (adapter != null)
                        ? (AudioItem)adapter.getItem(trackIndex)
                        : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the view reference makes updatePlaybackUi refresh the title from the
            // service's now-playing text.
            statusMessageView = null;

            // If the service was started but not yet bound, it is bound with the same play intent,
            // and the connection callback later syncs the UI.
            if (!audioServiceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even if the title view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (statusMessageView == null) {
            statusMessageView = (TextView)findViewById(R.id.track_title);
        }

        if (statusMessageView != null) {
            statusMessageView.setText(message);
        }
    }

    /**
     * Applies a track as a ringtone, notification or alarm through SetRingtoneService. It needs
     * mounted external storage, a valid index, and an item that is not a live stream; a ringtone
     * also needs telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    // Live streams cannot be set as sounds, and the toast names the sound type.
                    if (selectedItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                             soundTypeName),
                                              Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only ringtones
                    // need it.
                    if (hasTelephony() ||
                            soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);

                        setIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", selectedItem);

                        // The playlist folder is sent along so the service can locate the item's
                        // file.
                        setIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(setIntent);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service holds a playlist isSameAs this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                   playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                       Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (telephonyManager == null ||
                       telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. The callers here pass only the three sound types.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);

                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMS. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent loadIntent = new Intent("com.elnovan.montreal.Radio177365.PlaylistManager.action.LOAD", null,
                this, Radio177365_PlaylistManager.class);

        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                "Radio177365_playlist.json");

        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elnovan.montreal.Radio177365.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177365_PlaylistManager.class);

        // The seed playlist carries the id, source, shuffle and repeat modes and class name. It is
        // placed in the manager's shared current-playlist slot before the EXPAND intent is sent.
        Playlist.PlaylistExpander boot_playlist = new Playlist.PlaylistExpander(this);
        boot_playlist.id = "Radio177365/" + PLAYLIST_NAME;
        boot_playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        boot_playlist.shuffleMode = getShuffleMode();
        boot_playlist.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        boot_playlist.className = this.getClass().getName();

        Radio177365_PlaylistManager.setCurrentPlaylist(boot_playlist.build());

        // The four resource array ids tell the manager what to expand, and the file name tells it
        // where to save.
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177365_track_files);

        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177365_track_titles);

        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                       R.array.Radio177365_track_descriptions);

        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                       R.array.Radio177365_track_types);

        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                              "Radio177365_playlist.json");

        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elnovan.montreal.Radio177365.PlaylistManager.action.SAVE", null,
                this, Radio177365_PlaylistManager.class);

        saveIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                "Radio177365_playlist.json");

        // The playlist goes into the manager's shared slot before the SAVE intent, which reads it
        // from there.
        Radio177365_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position, then applies a pending auto-play under the same rule as the service connection
     * callback.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                                   playlist,
                                                                   R.layout.audio_list_row_radio177365));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restored after the data changes, so the position applies to the new rows.
        restoreListPosition();

        // Auto-play is attempted only with both a playlist and a connected service; otherwise the
        // flags stay for the connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isPlaylistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }

            // Also reached after an explicit track, so both auto-play requests are consumed
            // together.
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // Reads listIndex from this activity's private preferences, defaulting to the top row.
        if (prefs != null) {
            // Retrieve list position
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (index -1), plus the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visItem == -1) {
                visItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Otherwise it uses the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise startProgressOnReady
     * makes onCreateOptionsMenu do it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean needToStart = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            needToStart = false;
        }

        startProgressOnReady = needToStart;
    }

    /**
     * Clearing the deferred flag as well keeps a later menu build from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressOnReady = false;
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and preferences in that order, then
     * toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatChangedMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences repeatPrefs = getAudioPreferences();

        if (repeatPrefs != null) {
            SharedPreferences.Editor editor = repeatPrefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatChangedMessage != null && repeatChangedMessage.length() > 0) {
            showToast(repeatChangedMessage);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, then stores it in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleChangedMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist = null;

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences shufflePrefs = getAudioPreferences();

        if (shufflePrefs != null) {
            SharedPreferences.Editor editor = shufflePrefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleChangedMessage != null &&
                shuffleChangedMessage.length() > 0) {
            showToast(shuffleChangedMessage);
        }
    }

    /**
     * One listener serves both OK and Cancel, and its which argument tells them apart; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily, so this works after onStop drops references.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Syncs title, time and buttons only when the service holds this playlist. The title is
     * refreshed only when statusMessageView is null, and the progress ticker is scheduled one
     * second ahead while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (statusMessageView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setTimeText("0:00");
                }

                // The first tick is one second away, and the ticker reposts itself afterwards.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility: pause shows only while playing this playlist. Example:
     * playing=true with another playlist in the service shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show_play = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(show_play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(show_play ? View.VISIBLE : View.GONE);
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void restorePlaybackState(Playlist newPlaylist) {
        // Runs when a new playlist arrives. If the service's playlist is neither the old local one
        // nor equivalent to the new one, it returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // When the service holds the old local playlist, only the playback state is
                // copied; otherwise the current track is carried over by index.
                if (!currentPlaylist.matches((Object)playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only if it points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI.
                    if (index == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one the search could not find, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // The service always receives the new playlist here unless the early return was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, gets the stored modes, inherits the service's position, and is shown; a not-loaded
     * result falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when we receive a broadcast Intent.
         *
         * @param context   the {@link android.content.Context} context
         * @param intent    the {@link android.content.Intent} intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the old local one.
                boolean wasPlaying = ((audioService != null) &&
                                             (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's shared current-playlist slot, not from the
                // broadcast.
                Playlist incomingPlaylist = Radio177365_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaybackState(playlist);

                    refreshListAdapter();
                    // Saves the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // Hands the new playlist to the service only if it was playing nothing or this
                    // screen's old one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The time display blinks if the service is paused on this playlist, as on the
                    // service connection.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = ((audioService != null) &&
                                             (audioService.getPlaylist() == null ||
                                                     audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incomingPlaylist = Radio177365_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaybackState(playlist);

                    refreshListAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            }
            else if ("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status text must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when we receive a broadcast Intent.
         *
         * @param context   the {@link android.content.Context} context
         * @param intent    the {@link android.content.Intent} intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when we receive a broadcast Intent.
         *
         * @param context   the {@link android.content.Context} context
         * @param intent    the {@link android.content.Intent} intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, ends any blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    // Playing resyncs through updatePlaybackUi, which also schedules the progress
                    // ticker.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped resets seek bar and time and shows play. The title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Rows are redrawn after any state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when present, and the time label follow the reported position.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);

                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos =
                            intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and the title shows real
                // text, the title is blanked instead.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            }
            else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a null message leaves it unchanged.
                String message =
                        intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when we receive a broadcast Intent.
         *
         * @param context   the {@link android.content.Context} context
         * @param intent    the {@link android.content.Intent} intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Background pass matching cache entries to files on disk and to the service's current item.
     * owner supplies the playlist and both services; onPostExecute redraws the rows when anything
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask
                        extends AsyncTask<Void, Integer, Boolean> {
        Radio177365 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() &&
                    modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist once. A check against the playing item is added only when the audio
         * service is bound, and cancellation is checked before each item.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if (owner.playlist != null &&
                    owner.audioCacheService != null) {
                // Read once for the whole pass.
                boolean isMobileNetwork =
                        NetworkState.isMobileConnected();

                boolean isPlaylistPlaying = false;
                AudioItem currentAudioItem = null;

                // With the service bound, each item's play state is compared too; the else branch
                // below does only the file checks.
                if (owner.audioService != null) {
                    isPlaylistPlaying =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    if (isPlaylistPlaying) {
                        currentAudioItem =
                                owner.audioService.getCurrentItem();
                    }
                    else {
                        // When another playlist is playing, an empty item is used for the
                        // comparison instead of the service's current item.
                        currentAudioItem = AudioItem.empty();
                    }

                    // Size is read once before the loop.
                    int trackTotal = owner.playlist.size();

                    for (int i = 0; i < trackTotal; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Marks the row holding the service's current item.
                            boolean nowPlaying =
                                    audioItem.isSameAs(currentAudioItem);

                            // Only entries the cache service reports as downloaded are checked
                            // against disk.
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(uri);

                                // Update the cache state

                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = false;

                                    // The local file is checked whenever a file name is recorded.
                                    // If it is missing, hasLocalFile stays false and the entry is
                                    // marked not downloaded.
                                    if (owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.audioCacheService
                                                .getFilePath(cacheItem.fileName));

                                        if (localFile.exists()) {
                                            hasLocalFile = true;
                                        }
                                    }

                                    if (!hasLocalFile) {
                                        // We had a local cached copy of our
                                        // file at some point, but it has been
                                        // deleted from the file system
                                        owner.audioCacheService.setItemDownloaded(uri, false);

                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = false;

                                    if (owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.audioCacheService
                                                .getFilePath(cacheItem.fileName));

                                        hasLocalFile = localFile.exists();
                                    }

                                    if (!hasLocalFile) {
                                        // We had a local cached copy of our
                                        // file at some point, but it has been
                                        // deleted from the file system
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    }

                                    modified = true;
                                }

                                // Read after the updates above, from the same CacheItem object.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Handle changes in download states

                                if (isMobileNetwork &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // A queued entry starts downloading on a mobile connection
                                    // only if it is downloadable and not a live stream.
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                                 cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // current track of this playlist is set to STOPPED.
                                    if (!isPlaylistPlaying || !nowPlaying) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        modified = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused.
                            if (isPlaylistPlaying && nowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackTotal = owner.playlist.size();

                    for (int i = 0; i < trackTotal; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(uri);

                                // Update the cache state

                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = false;

                                    if (owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.audioCacheService
                                                .getFilePath(cacheItem.fileName));

                                        if (localFile.exists()) {
                                            hasLocalFile = true;
                                        }
                                    }

                                    if (!hasLocalFile) {
                                        // We had a local cached copy of our
                                        // file at some point, but it has been
                                        // deleted from the file system
                                        owner.audioCacheService.setItemDownloaded(uri, false);

                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = false;

                                    if (owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.audioCacheService
                                                .getFilePath(cacheItem.fileName));

                                        hasLocalFile = localFile.exists();
                                    }

                                    if (!hasLocalFile) {
                                        // We had a local cached copy of our
                                        // file at some point, but it has been
                                        // deleted from the file system
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any entry was changed, which makes onPostExecute redraw the rows.
            return modified;
        }
    }
}
