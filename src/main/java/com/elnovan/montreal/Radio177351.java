/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps download and cache state. A fixed list is built directly
 * from resource arrays in onCreate. An expandable list is loaded or expanded by
 * Radio177351_PlaylistManager, which reports back through local broadcasts; the receiver then
 * replaces the playlist and hands it to the service. onStart binds both services and registers the
 * receivers, and onStop saves the list, unbinds and unregisters. Service broadcasts update the
 * title, elapsed time, buttons and rows, and context-menu actions fetch track info or set sounds
 * after permission checks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the adapter's click and context-menu listener, so row taps arrive in onItemClick and
 * long-press menus are built in onCreateItemContextMenu with the row position.
 */
public class Radio177351 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound to the thread that constructs the activity; task callbacks post their dialog work
     * through it so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity passes the
     * "material" theme check.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Null until onCreate builds a fixed list or a PlaylistManager broadcast delivers one. When
     * the service already holds the same playlist, the service's instance replaces this one so
     * both share a cursor and state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string, so a stop clears only a real title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBinding is set as soon as bindService is issued and blocks a second bind in onStart
     * before the connection callback sets serviceBound; onStop resets both only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu; with these starting values only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private int rotation = -1;
    /**
     * Track index to start automatically, read from the launching intent; -1 means none. It is
     * consumed once, by whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification; after recreation or a
     * notification tap, the current playback is left alone.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * Pending sound request while the user passes through the settings screen or the permission
     * dialog. The code is a REQUEST_SET_RINGTONE_* value and the type holds the row position; -1
     * in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Shared preferences that hold REPEAT_MODE and PLAYLIST_MODE; the list position keys below go
     * to the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_FILENAME = "com.elnovan.montreal.AudioActivity";

    /**
     * Keys written by saveListPosition: the playback state name, the current track index and the
     * first fully visible row.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bundle keys under which the track info dialog's fields and scroll offset survive recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private boolean retainedForConfig;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState, and it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved while the dialog shows and reapplied
     * after layout, and each newly shown info resets it to 0.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * refreshItem is the menu's refresh entry, whose action view is expanded while the list
     * expands. refreshInProgress records that the indicator should show but the menu did not exist
     * yet. needsRefresh decides whether the refresh entry stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needsRefresh;

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys for lastHtml and for the item whose info was being fetched, so a restored activity
     * knows a fetch was under way.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * True from the moment fetched info is shown until the dialog is confirmed or cancelled. It
     * decides whether onPrepareDialog fills the view and whether the scroll offset is saved.
     */
    private boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private int toolbarSwatch;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getStationId; it is later passed to
     * StationNames.getName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Both are recomputed by applyToolbarColors, from the theme or the palette accent, before any
     * control is tinted.
     */
    private int primaryColor = -536870913;
    private int accentSwatch = -536870913;

    /**
     * pendingItem is the row whose info is being fetched and pendingTask is the task fetching it.
     * Both are cleared when the info is shown, when an asset cannot be opened, or when the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose info request reported an error. It is volatile, so a write made
     * on any thread is seen by the thread that reads it next.
     */
    volatile String lastHtml;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility the blink runnable applies on its next tick. It flips after each tick, so the
     * elapsed time alternates between shown and hidden.
     */
    private boolean timeVisible = false;

    private LocalBroadcastManager broadcastManager;
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as permission request codes and as the choice of sound kind in
     * startRingtoneSetting and onRequestPermissionsResult; 50 marks the return from the
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE_SYSTEM = 1;
    private static final int REQUEST_SET_RINGTONE_NOTIFICATION = 2;
    private static final int REQUEST_SET_RINGTONE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Values sent to SetRingtoneService under EXTRA_RINGTONE_TYPE and turned into display names by
     * getRingtoneTypeName, which rejects any other value.
     */
    private static final int RINGTONE_TYPE_RING = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry is added with one of these as its group and the row position as its
     * item id, so onContextItemSelected recovers the action from the group and the row from the
     * id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_AND_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Written to the service's playerType field and to EXTRA_PLAYER_TYPE on play and start
     * intents.
     */
    private static final int PLAYER_TYPE_AUDIO = 3;

    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Extras shared with AudioService intents and broadcasts; the receiver reads the state,
     * position, now-playing text and error message under these keys.
     */
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.elnovan.montreal.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "com.elnovan.montreal.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.extra.PLAYLIST_ID";
    private static final String EXTRA_STATE = "com.elnovan.montreal.extra.STATE";
    private static final String EXTRA_SONG_TITLE = "com.elnovan.montreal.extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = "com.elnovan.montreal.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.elnovan.montreal.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.elnovan.montreal.extra.ERROR_MESSAGE";

    /**
     * Extras that carry the item, its folder and the sound kind to SetRingtoneService.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_FOLDER = "com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_AUDIO_ITEM = "com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM";

    private static final String EXTRA_PLAYLIST_LOAD = "com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT";

    /**
     * On connect, adopts the service's copy of the list when it is the same playlist, or gives the
     * service this list when it has none, then runs any pending autoplay. A service that already
     * holds a different non-empty list keeps it.
     */
    private final ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries only a reference to the service; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Title, time and buttons are refreshed at once, so a service already playing this
            // list shows its state without waiting for a broadcast.
            updatePlaybackUi();

            // No Paused broadcast arrives for a pause that happened before binding, so the
            // blinking time display is started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service's instance replaces this one so both share one current index and
                    // playback state, and the adapter is pointed at it as well.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setAutoPlay(false);
                }
                // Because && binds tighter than ||, this reads as stopped, or paused on another
                // list. Example: a service paused on this same list gives false, so autoplay does
                // not restart the user's paused track; a service playing anything also gives
                // false.
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playThisPlaylist = audioService.isStopped() || audioService.isPaused() && !isAudioServicePlaylist;
                // An explicit track from the intent wins over autoPlayOnStart. Both are cleared
                // and the method returns, so autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (playThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // With no explicit track, a fresh launch starts from the first row, again only
                // when playThisPlaylist holds.
                if (autoPlayOnStart) {
                    if (playThisPlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps a direct handle to the cache service so downloads and cache state go through method
     * calls rather than start commands; cacheBinding is dropped on disconnect.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache(CACHE_FILENAME);
            audioCacheService.ensureLoaded("Radio177351_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag holds the visibility to apply now. Flipping it afterwards makes the
                // next tick apply the opposite, so each tick toggles the view.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mediaPosition = audioService.getPosition();
                    // -1 means the service has no position yet, and the text then shows 0:00.
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        setTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        seekBar.setProgress(mediaPosition);
                        setTimeText("0:00");
                    }
                    // The next run is posted on the seek bar when there is one, and on the time
                    // view otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int mediaPosition = audioService.getPosition();
                    if (mediaPosition != -1) {
                        setTimeText(TimeFormatter.format(mediaPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.elnovan.montreal.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.elnovan.montreal.R.string.Radio177351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.elnovan.montreal.R.array.activity_000_classes);
    }

    /**
     * Lower-cases the activity type, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Navigation to the parent is allowed only when the shared theme checker accepts the
     * "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state, and reads the launch
     * intent for autoplay. It then either asks the playlist manager to load or expand the list or
     * builds a fixed list directly; service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.elnovan.montreal.R.string.Radio177351_activity_title);

        // The placeholder is swapped for the radio_controls layout. With NO_ID as the inflated id,
        // the new root keeps the id it has in its own layout.
        ViewStub musicControls = (ViewStub) findViewById(com.elnovan.montreal.R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(com.elnovan.montreal.R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View musicLayout = musicControls.inflate();
            if(musicLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are looked up here, and each
        // one gets this activity as its click listener.
        if(playButton == null)
            playButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(com.elnovan.montreal.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is still -1 on a new instance, so the station id is fetched once here.
        if(accentColor == -1) {
            accentColor = StationNames.getStationId(this);
        }
        // True when the info dialog was open or a fetch was under way before recreation; either
        // case shortens the load's maximum age below.
        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingOrGettingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A restored status text is put back into the title view at once.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the refresh indicator and menu state, so a recreated activity still
            // shows a running expansion.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Autoplay on start needs both a fresh launch and an ordinary one. Rotating the screen or
        // tapping the notification leaves playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the list is obtained now. When it is already loading or
        // expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Radio177351_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.elnovan.montreal.R.array.Radio177351_track_types, com.elnovan.montreal.R.array.Radio177351_track_files);
            if(playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours, so a saved list up to a day old may be reused. With
                // track info showing or being fetched, the request asks for a maximum age of 0
                // instead.
                long maxAgeMillis = 86400000L;
                if(showingTrackInfo || showingOrGettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the track file, title,
                // description and type arrays, with the stored shuffle and repeat modes, and then
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177351/radio_playlist_629644_504518_177351";
                expander = expander.addTracks(this, com.elnovan.montreal.R.array.Radio177351_track_files, com.elnovan.montreal.R.array.Radio177351_track_titles, com.elnovan.montreal.R.array.Radio177351_track_descriptions, com.elnovan.montreal.R.array.Radio177351_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getDefaultRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored expandable and refresh flags stand; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.elnovan.montreal.R.array.Radio177351_track_types, com.elnovan.montreal.R.array.Radio177351_track_files);
                needsRefresh = playlistExpandable;
            }
            // While the manager is expanding, the refresh indicator is shown, or it is marked
            // pending until the menu exists.
            if (Radio177351_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.montreal.R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // If no display is returned, the rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no palette accent yet, so the controls take the toolbar theme's text
        // color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Keeps share as an always-visible action when shareMenuVisible is set, and removes it
     * otherwise. The refresh entry is kept only while the list can be refreshed, and a refresh
     * that started before the menu existed expands its indicator now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(com.elnovan.montreal.R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(com.elnovan.montreal.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the correct share item icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(com.elnovan.montreal.R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(com.elnovan.montreal.R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(com.elnovan.montreal.R.id.refresh);
            // refreshItem has just been set, so showRefreshOption can expand it and clear
            // refreshInProgress.
            if (refreshInProgress) {
                showRefreshOption();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.elnovan.montreal.R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Items not matched here, or matched without setting result (such as the shuffle entries), are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Each repeat choice applies only when a playlist exists; without one, the item falls
            // through to the superclass.
            case com.elnovan.montreal.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.elnovan.montreal.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.elnovan.montreal.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // No navigation happens here; a toast reports that there is no current track.
            case com.elnovan.montreal.R.id.goto_current_track:
                result = true;
                Toast toast = Toast.makeText(this, com.elnovan.montreal.R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            case com.elnovan.montreal.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.elnovan.montreal.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The shared text prefers the service's now-playing text plus the uri of a remote
            // item, then the playlist's current row, then the station name. Example: now-playing
            // "Song" on a remote item with uri U gives listening_to("Song"), a space, and U.
            case com.elnovan.montreal.R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.elnovan.montreal.R.string.no_track))) {
                        listeningTo = getString(com.elnovan.montreal.R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                // Falls back to naming the station when nothing else produced text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(com.elnovan.montreal.R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                result = true;
                break;
            case com.elnovan.montreal.R.id.refresh:
                // The scroll position is stored first so the rebuilt list can scroll back to it in
                // refreshPlaylistView.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case com.elnovan.montreal.R.id.stop:
                // The stop is sent as a start command carrying the service's stop action. Without
                // a service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every entry carries the row position as its item id. Track info needs an item in that row,
     * the ringtone entry also needs telephony, and the other entries follow their flags. An
     * invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, com.elnovan.montreal.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.elnovan.montreal.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, com.elnovan.montreal.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, com.elnovan.montreal.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, com.elnovan.montreal.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, com.elnovan.montreal.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Every group except track info goes through the switch; track info is handled in the
            // else branch.
            if (groupId != GROUP_TRACK_INFO) {
                switch (groupId) {
                    case GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // Setting a sound first needs the system write-settings permission.
                            // When it is missing, the user is sent to the settings screen and the
                            // request resumes in onActivityResult; startRingtoneSetting then
                            // checks storage permission.
                            if (canWriteSettings()) {
                                startRingtoneSetting(REQUEST_SET_RINGTONE_SYSTEM, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE_SYSTEM, position);
                            }
                        }
                        break;
                    case GROUP_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startRingtoneSetting(REQUEST_SET_RINGTONE_NOTIFICATION, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE_NOTIFICATION, position);
                            }
                        }
                        break;
                    case GROUP_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startRingtoneSetting(REQUEST_SET_RINGTONE_ALARM, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE_ALARM, position);
                            }
                        }
                        break;
                    // Builds the share text for the long-pressed row and falls back to the station
                    // name; a missing list or item shows a toast and nothing is sent.
                    case GROUP_SHARE:
                        if (shareEnabled) {
                            Intent intent = null;
                            if(playlist != null) {
                                AudioItem ai = playlist.getItem(position);
                                if (ai != null) {
                                    String listeningTo = buildListeningText(ai);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(com.elnovan.montreal.R.string.listening_to, StationNames.getName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this, com.elnovan.montreal.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // A PLAY intent for this row is wrapped in a PendingIntent under a fresh
                    // IdGenerator id and handed to the cache service as the download's autoplay
                    // intent. A second PendingIntent carries a load request for the saved
                    // playlist. Live streams and rows that cannot be downloaded are skipped.
                    case GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                int cid = IdGenerator.next();
                                Playlist list = playlist;
                                String title = ai.title;
                                Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                                if (list != null) {
                                    playIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                }
                                playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177351_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(EXTRA_SONG_TITLE, title);
                                }
                                Intent loadIntent = Radio177351_PlaylistManager.createLoadIntent(this, "Radio177351_playlist.json");
                                playIntent.putExtra(EXTRA_PLAYLIST_LOAD, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlay = PendingIntent.getService(this, cid, playIntent, 0);
                                if (autoPlay != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // start command with the autoplay extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(ai.uri, false, true, autoPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoPlay);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.elnovan.montreal.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // A plain download goes through the bound service when there is one, or else
                    // through a start command with autoplay off.
                    case GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(ai.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                        break;
                    // Play and resume both start the row through playTrack.
                    case GROUP_PLAY:
                    case GROUP_RESUME:
                        playTrack(position);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; a long-press on any other row does nothing.
                    case GROUP_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_AUDIO;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_AUDIO;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Resets the row's stored progress to 0, and resets playback too when the row
                    // is the service's current track. Rows are redrawn only when something
                    // changed, which needs either that current track or a bound cache service.
                    case GROUP_STOP_AND_RESET:
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = PLAYER_TYPE_AUDIO;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the row's cached file, either directly or through a DELETE start
                    // command.
                    case GROUP_DELETE:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", ai.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(ai.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    pendingItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Any group handled by the switch consumes the selection, even when its checks stopped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play, pause and stop go to the service as start commands. Previous and next go to the
     * service when it plays this list; otherwise they only move this list's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.elnovan.montreal.R.id.play) {
                // Play hands this list to the service and starts at the list's current index, or
                // at 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.elnovan.montreal.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == com.elnovan.montreal.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == com.elnovan.montreal.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.elnovan.montreal.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.elnovan.montreal.R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.elnovan.montreal.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.elnovan.montreal.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.elnovan.montreal.R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the
                // stored mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.elnovan.montreal.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.elnovan.montreal.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.elnovan.montreal.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the scroll position, playback state and current index whenever the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state. The scroll offset is read from the dialog only while it is
     * showing; otherwise it is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.elnovan.montreal.R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services once per start cycle and registers the three local
     * receivers, all of which onStop undoes. The final updatePlaybackUi does nothing while
     * audioService is still null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // One flag guards both binds, so a start that comes while a bind is pending does not bind
        // again.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and the player type travel on the bind intent.
            Intent startIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is registered, so repeated starts
        // do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Acts only for expandable lists: a finished expansion is run again, and a saved list is
     * reloaded with a one-day maximum age. Any other manager state leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio177351_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then releases
     * everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio177351_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background work, and the task's loops also stop on
            // isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next lookups find the views again. updatePlaybackUi
        // rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the references held for it before the activity
        // goes away.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request code gives the kind of sound and permissionRequestType holds the row; the sound
     * is set only when the first result is a grant. The pending fields are cleared after every
     * request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_SYSTEM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RINGTONE_TYPE_RING);
                }
                break;
            }
            case REQUEST_SET_RINGTONE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_RINGTONE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * A swatch of -1 means none was extracted, so the controls bar keeps its background, but the
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int uiAccent) {
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout layout = (LinearLayout) findViewById(com.elnovan.montreal.R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(uiAccent);
    }

    /**
     * Picks the control color: the toolbar theme's text color when uiAccent is -1, otherwise
     * uiAccent. It then derives accentSwatch from the theme with that color as fallback, tints the
     * play, pause and stop icons with SRC_IN, and colors the title and time texts.
     */
    private void applyToolbarColors(int uiAccent) {
        if (uiAccent == -1) {
            int primaryStyleResId = ThemeUtils.resolveAttr(this, com.elnovan.montreal.R.attr.toolbar_theme);
            if (primaryStyleResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, primaryStyleResId));
            }
        } else {
            primaryColor = uiAccent;
        }
        accentSwatch = primaryColor;
        // A theme attribute that resolves to 0 leaves accentSwatch equal to primaryColor.
        int primaryStyleResId = ThemeUtils.resolveAttr(this, com.elnovan.montreal.R.attr.toolbar_theme);
        if (primaryStyleResId != 0) {
            accentSwatch = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, primaryStyleResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(com.elnovan.montreal.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.elnovan.montreal.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.elnovan.montreal.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(com.elnovan.montreal.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(com.elnovan.montreal.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the menu item exists, its action view is expanded and no retry is needed. Without it,
     * refreshInProgress is set so that onCreateOptionsMenu expands it later. Example: an expansion
     * started in onCreate runs before the menu exists, so the flag stays true until the menu is
     * built.
     */
    private void showRefreshOption() {
        boolean haveItem = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            haveItem = false;
        }
        refreshInProgress = haveItem;
    }

    /**
     * Collapses the indicator if the menu item exists and clears any pending expansion.
     */
    private void hideRefreshOption() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system screen where this
     * package can be granted write-settings access, and the result is handled in onActivityResult;
     * Cancel, any other button, or dismissing the dialog clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = requestType;

        String message = getString(com.elnovan.montreal.R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Back from the settings screen, the permission is checked again. If it is granted and a
     * request is pending, the flow continues to the storage check; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    startRingtoneSetting(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: external storage write permission. If it is missing, a
     * rationale dialog may come first, and the request reuses the same code so the answer reaches
     * onRequestPermissionsResult. If it is already granted, the code picks the sound kind at once
     * and the pending state is cleared.
     */
    private void startRingtoneSetting(int requestCode, int requestType) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = requestType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.elnovan.montreal.R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // permissionRequestCode is read when OK is pressed, so it must
                                // still hold the code stored above at that point.
                                ActivityCompat.requestPermissions(Radio177351.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE_SYSTEM:
                    setRingtoneFromTrack(requestType, RINGTONE_TYPE_RING);
                    break;
                case REQUEST_SET_RINGTONE_NOTIFICATION:
                    setRingtoneFromTrack(requestType, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_RINGTONE_ALARM:
                    setRingtoneFromTrack(requestType, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Counts as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager is treated as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager retval = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return retval == null || retval.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three sound kinds to their display strings for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RING:
                resId = com.elnovan.montreal.R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = com.elnovan.montreal.R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = com.elnovan.montreal.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a track that is not a live
     * stream, and telephony for the ring kind only; each failure shows its own toast. On success,
     * the item, the playlist folder and the kind go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.elnovan.montreal.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RINGTONE_TYPE_RING) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.elnovan.montreal.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.elnovan.montreal.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.elnovan.montreal.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the saved list file with maxAgeMillis as its maximum age;
     * the outcome comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177351.PlaylistManager.action.LOAD", null, this, Radio177351_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177351_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a list built without tracks that carries this playlist's id, source, modes
     * and class, plus the resource ids of the track arrays. It asks for an expansion followed by a
     * save under the same file name, and the refresh indicator shows until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177351_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177351/radio_playlist_629644_504518_177351";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getDefaultRepeatMode();
        expander.className = getClass().getName();
        Radio177351_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", com.elnovan.montreal.R.array.Radio177351_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", com.elnovan.montreal.R.array.Radio177351_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elnovan.montreal.R.array.Radio177351_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elnovan.montreal.R.array.Radio177351_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177351_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * The list to save is passed by setting the manager's current playlist before the SAVE command
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177351.PlaylistManager.action.SAVE", null, this, Radio177351_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177351_playlist.json");
        Radio177351_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player state in
     * the background, then redraws the rows if anything changed. The activity field must be set
     * before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio177351 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // view skips the redraw.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * With a bound audio service, the download flags are repaired and the play states on cache
         * records follow the player; without one, only the download flags are repaired. Example: a
         * record flagged as downloaded whose file is gone has its flag cleared, and the rows are
         * redrawn.
         */
        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When NetworkState reports a mobile connection, queued rows that can be
                // downloaded and are not live streams are started below.
                boolean mobile = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead of a
                    // real current item, and the current-item branch further down is skipped
                    // because isPlayingThisPlaylist is false.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A file counts as cached only with the file present;
                                    // otherwise the flag is cleared.
                                    if (!(activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !itemIsCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state the row is left
                            // untouched.
                            if (isPlayingThisPlaylist && itemIsCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the download flags are checked; rows that are
                    // already consistent are skipped with continue, so they do not set
                    // dataChanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }
    }

    /**
     * Loads the content ad again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.montreal.R.id.contentAdLayout));
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a new view into trackInfoView, and
     * both its OK button and its cancel clear showingTrackInfo; the progress dialog's cancel stops
     * a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.elnovan.montreal.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.elnovan.montreal.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a fetch that is still running is cancelled; once showTrackInfo has
                        // cleared pendingTask, a cancel does nothing.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills each section and hides a section's
     * heading, divider and text when its value is empty; for the progress dialog it starts the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.title_text);
                    if(view != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(com.elnovan.montreal.R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after the new
                            // text has been laid out; this happens only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.elnovan.montreal.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for pendingItem each time the progress dialog is prepared:
                // stream status for live streams, tags from an asset file, or remote tags by uri.
                // Each result arrives through showTrackInfo.
                final AudioItem trackInfoItem = pendingItem;
                if(trackInfoItem != null) {
                    if(trackInfoItem.type.isLiveStream()) {
                        // A stream whose uri equals lastHtml reported an error last time, so its
                        // info is shown at once with empty stream data. Example: the first request
                        // for stream U runs the task; if it errors, lastHtml becomes U, and the
                        // next request for U skips the task.
                        if (isNewHtml(trackInfoItem.uri)) {
                            pendingItem = trackInfoItem;
                            StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(trackInfoItem, trackInfo, null);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    lastHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingItem = trackInfoItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(trackInfoItem, null, trackInfo);
                            }
                        };
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetFileName = trackInfoItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when it has one.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFileName = audioFolder + "/" + assetFileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(trackInfoItem, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are fetched by uri
                            // with RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * May be called from a task callback; the dialog work is posted to the main handler. A file's
     * tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        // Clearing these first means a later cancel of the progress dialog finds no task to
        // cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo, tags);
                    // Newly shown info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream data other than the TrackInfo2.empty() instance, the title gains the current
     * song after a blank line, and a status block lists online state, listeners, peak, maximum and
     * bitrate. Example: item "Radio X" and song "Tune" give "Radio X", two line separators, then
     * "Tune". Otherwise the title is the item's alone and the stream block is empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo, TrackInfo tags) {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastInfo = getString(trackInfo.status != 0 ? com.elnovan.montreal.R.string.metadata_status_online : com.elnovan.montreal.R.string.metadata_status_offline) + lineSeparator
                    + getString(com.elnovan.montreal.R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                    + getString(com.elnovan.montreal.R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
                    + getString(com.elnovan.montreal.R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                    + getString(com.elnovan.montreal.R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from a file's tags; otherwise they are blanked, so those rows
        // stay hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's cursor to the row. If the adapter has an item there and a service is known,
     * the service gets this list and a play command; when it is not bound, the play intent is also
     * used to bind, and onServiceConnected updates the UI instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);

            // Clearing the title view reference makes updatePlaybackUi write the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty text; otherwise one lazily created Toast gets the text and is shown
     * again.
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
     * Stops the blinking and leaves the elapsed time visible; without a time view, nothing is
     * stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.elnovan.montreal.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist syncList) {
        if (audioService != null && syncList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // If the service's list already matches this list, only the playback state is
                // copied. Otherwise the service's list must be the same playlist as syncList, or
                // nothing changes. The current track is kept when the service's index still points
                // at its current item; otherwise it is searched for in syncList, first by item and
                // then by uri.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(syncList)) {
                        return;
                    }
                    // Example: the service's index 3 holds item X but the service plays Y, found
                    // at index 5 of syncList, so syncList's index becomes 5. If Y is not found, -1
                    // fails isValidIndex and the index stays as it is.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = syncList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = syncList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (syncList.isValidIndex(currentTrack)) {
                        syncList.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto syncList before syncList replaces
                // the service's list.
                syncList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(syncList);
            audioService.playerType = PLAYER_TYPE_AUDIO;
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this list; broadcasts about other
     * lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for any other string or for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, switches to the pause button and
                    // zeroes the time. Stopped resets the bar and clears a real title. Playing
                    // refreshes everything, which restarts the one-second updater. Paused starts
                    // the blinking.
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.elnovan.montreal.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track string. A real text is blanked only
                // while the service is stopped and the title holds something other than no_track.
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Keep the title cleared once playback has stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(com.elnovan.montreal.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(com.elnovan.montreal.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // An error message, when present, replaces the title.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one
     * with the stored modes and goes to the service, a missing saved list triggers an expansion,
     * and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when a service exists and either has
                // no list or holds the same playlist as the old one. Example: a service with no
                // list gives true, so the new list is handed to it below.
                boolean isCurrentList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list over unless the service holds a different
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back at once.
                    savePlaylist();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }

                    updatePlaybackUi();

                    // Blinking restarts when the adopted list belongs to a paused player.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio177351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                }

                // The refresh indicator is hidden whether or not a list came back.
                hideRefreshOption();
            } else if ("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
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
     * Stored repeat mode, OFF when unset; the stored string must be a RepeatMode name.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * The stored mode; without one, the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // getString is reached only when the key exists, so its null default is never returned
        // here.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_FILENAME, 0);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index; commit writes synchronously before it returns.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context listeners, or
     * swaps the list into the existing adapter. It then restores the scroll and runs any pending
     * autoplay by the same rule as onServiceConnected; with no playlist or no service yet, the
     * autoplay waits.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.elnovan.montreal.R.layout.audio_list_row_radio177351));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playThisPlaylist = audioService.isStopped() || audioService.isPaused() && !isAudioServicePlaylist;
                if(playThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playThisPlaylist = audioService.isStopped() || audioService.isPaused() && !isAudioServicePlaylist;
                if(playThisPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // autoPlayOnStart is also cleared after an explicit track, so a later connection
            // cannot start row 0.
            autoPlayOnStart = false;
        }
    }

    /**
     * True when both exist and the service's list is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks up the time view on first use; when no view is found, the text is dropped.
     */
    private void setTimeText(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.elnovan.montreal.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Applies the mode to the service and to this list when they are present, and stores it so
     * getDefaultRepeatMode and any newly built list use it. A toast appears only for non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The service's list may be a different playlist, yet it receives the mode too. The mode is
     * stored under PLAYLIST_MODE, which getPlaylistMode then prefers.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Builds listening_to text from the title with any of artist, album and year in parentheses,
     * held here in artist, composer and performer. A remote item adds its uri, and an untitled
     * item uses the uri alone. Example: title "Jazz", artist "A", no album and year "1999" give
     * "Jazz (A, 1999)".
     */
    private String buildListeningText(AudioItem ai) {
        String trackTitle = "";
        if (ai != null) {
            String aiTitle = ai.title;
            if (aiTitle != null && aiTitle.length() > 0) {
                String artist = ai.artist;
                String composer = ai.album;
                String performer = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasPerformer = performer != null && performer.length() > 0;
                if (hasArtist || hasComposer || hasPerformer) {
                    aiTitle += " (";
                    if (hasArtist) {
                        aiTitle += artist;
                        if (hasComposer) {
                            aiTitle += ", " + composer;
                        }
                        if (hasPerformer) {
                            aiTitle += ", " + performer;
                        }
                    } else if (hasComposer) {
                        aiTitle += composer;
                        if (hasPerformer) {
                            aiTitle += ", " + performer;
                        }
                    } else if (hasPerformer) {
                        aiTitle += performer;
                    }
                    aiTitle += ")";
                }
                if (ai.isRemote()) {
                    trackTitle = (aiTitle.length() > 0 ? aiTitle + " " : aiTitle) + ai.uri;
                } else {
                    trackTitle = aiTitle;
                }
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = ai.uri;
                }
            }
        }
        return getString(com.elnovan.montreal.R.string.listening_to, trackTitle);
    }

    /**
     * statusText is stored even when no title view is found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.elnovan.montreal.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True for a non-null uri that differs from the last stream that reported an error.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Shows pause instead of play only when the caller says playing and the service plays this
     * list; every other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates only while the service plays this list: it sets the title when no title view is
     * cached, shows the position or 0:00, restarts the one-second updater when playing, and sets
     * the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
