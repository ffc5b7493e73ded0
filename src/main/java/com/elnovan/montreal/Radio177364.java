/*
 * Drives a radio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * controls a bound AudioService by sending it start-service intents, while local broadcasts from
 * that service update the title, time and buttons. A playlist that is not expandable is built here
 * from resource arrays; an expandable one is loaded, expanded and saved by
 * Radio177364_PlaylistManager, and the results come back through PlaylistManagerReceiver. onStart
 * binds the player and cache services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters, so service calls and broadcasts only take effect between
 * those two callbacks. Track-info lookups run as background tasks behind a progress dialog, and
 * setting a ringtone, notification or alarm sound passes write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action arrives through the methods of
 * this class.
 */
public class Radio177364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean restoreEnabled = true;

    /**
     * Sentinel for stationId; onCreate resolves the real station only while the field still holds
     * this value.
     */
    private static final int INVALID_ID = -1;
    /**
     * Passed to applyThemeColor to mean "no swatch known", which makes it read the text colour
     * from the toolbar theme; onToolbarSwatchReady tests the same -1 as a literal.
     */
    private static final int INVALID_COLOR = -1;
    /**
     * 86,400,000 ms is 24 hours; this is sent as the maximum-age extra when asking the playlist
     * manager to load, while onCreate sends 0 instead when a track-info dialog is showing or being
     * restored.
     */
    private static final long DEFAULT_REFRESH_PLAYLIST_MILLISECONDS = 86400000L;
    /**
     * onCreateDialog and onPrepareDialog switch on the literals 2 and 3, which must stay equal to
     * these two ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final String EMPTY_STRING = "";
    /**
     * Preference keys in the getAudioPreferences file; both store enum names, which are read back
     * with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to the superclass for analytics; it is the same string resource used as
        // the toolbar title.
        return getString(R.string.Radio177364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the current theme counts as
     * "material".
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
    /**
     * Last toolbar swatch from onToolbarSwatchReady; it is also painted on the music controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch)
    {
        // -1 means the toolbar swatch is unknown, so the controls keep their background; the
        // primary swatch is applied in either case, and applyThemeColor treats its own -1 as
        // "resolve from theme".
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;
            // The ViewStub had setInflatedId(-1), so the inflated layout keeps its own id; this
            // lookup finds the bar only if the root of radio_controls carries music_controls.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(primarySwatch);
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * The parent screen can be reached only when the theme checker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.check(this, "material"); }

    /**
     * Set to true when a non-configuration instance is retained for a configuration change and
     * reset in every onPause.
     */
    private boolean configChanging;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindPending stops onStart from binding
     * again while a bind is still waiting, and onStop clears both only if the connection had
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Cache-service state set by cacheConnection; every use of audioCacheService checks for null
     * and falls back to an intent where one exists.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Station whose name is used in share text when no track description exists.
     */
    int stationId = INVALID_ID;
    /**
     * A sound assignment that is waiting for a permission: the context-menu group id and the
     * playlist index, or -1 for both when nothing is pending; every path of the permission flow
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The shown playlist; it may be replaced by the service's own instance in onServiceConnected
     * or by the manager's instance in PlaylistManagerReceiver, so other code should read the field
     * again instead of keeping an old reference.
     */
    private Playlist playlist;
    private CacheBinding playbackBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Initial colours; applyThemeColor overwrites primaryColor only when a swatch is given or a
     * toolbar theme resolves, and otherwise leaves this value.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Refresh item from the options menu, or null when the menu has not been created or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked to start before the menu existed; onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags keep their initial values in this class, so the context menu offers track info
     * and share, and the ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the manager service owns the playlist; it decides whether onStop saves and whether
     * onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    private boolean shareInMenu = true;
    /**
     * True only on a fresh launch that did not come from the notification; it is cleared the first
     * time the service and the playlist are both available, whether or not a track started.
     */
    private boolean autoPlayOnStart;
    /**
     * Created on the UI thread with the activity, so posts from task callbacks run their dialog
     * work on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled in onStop when set.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Receivers are registered and unregistered through this local manager, so they only see
     * broadcasts sent inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to AudioService; on connect it takes the service reference, updates the controls,
     * and either hands the service this playlist or adopts the service's playlist when both hold
     * the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The code below allows for a null service, checking it before each use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Run before the playlist checks so the title, time and buttons match the service as
            // soon as it connects.
            syncPlaybackUi();
            // A service paused on this playlist restarts the blinking time display, which the
            // paused-state broadcast would otherwise have started.
            if (audioService != null && isCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist == null || audioService == null)
                return;

            Playlist audioPlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, gets this playlist without auto-play,
            // so binding alone does not start sound.
            if (audioPlaylist == null || audioPlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(audioPlaylist))
            {
                // Adopt the service's instance when it holds the same playlist
                playlist = audioPlaylist;
                // Only the service's instance carries its live current index and state; sharing it
                // makes the rows and the service agree.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Points the adapter at the adopted instance so the rows show the service's
                // current track.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(audioPlaylist);
                }
            }

            // Checked again after the branches above; when the service just received this
            // playlist, the result is true.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||: auto-play may start when the service is stopped, or paused
            // on a different playlist. Paused on this same playlist gives false, so a paused track
            // is not restarted by reopening the screen.
            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
            // A specific track was selected before the service was ready
            if (autoPlayTrack >= 0)
            {
                // A requested track index takes priority over autoPlayOnStart, and both flags are
                // cleared so auto-play runs at most once per launch.
                if (canAutoPlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }

            // A track should start automatically when the player's view has been created
            else if (autoPlayOnStart)
            {
                if (canAutoPlay)
                {
                    // Without a requested track, auto-play starts from the first row.
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference, so later calls may
            // still reach that object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; download, delete, cancel and progress-reset actions use it
     * directly when it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service first gets the fixed shared cache name, then is asked to load this
            // screen's own cache file; both file names are fixed strings here.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177364_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Also drops the binding object that is paired with the cache connection.
            playbackBinding = null;
        }
    };

    @Override
    protected void setContentView()
    {
        // audio_main must hold the music_controls stub, the recycler view and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set when a saved track-info lookup was in progress; it makes an expandable playlist load
        // with a maximum age of 0.
        boolean showTrackInfoOnOpen = false;
        super.onCreate(savedInstanceState);

        // Taken before anything registers or unregisters a receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177364_activity_title);

        // Replaces the stub with the radio controls; when inflation gives nothing, the stub is
        // hidden so no empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet set and gets this activity as its listener; a
        // missing button is skipped, and onClick then never sees that id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must contain R.id.recycler; fixed size is set because
        // rows do not change the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset station is resolved, so an id assigned before onCreate is kept.
        if (stationId == INVALID_ID)
        {
            stationId = StationNames.getStationId(this);
        }

        if (savedInstanceState != null)
        {
            // Each key read here is written under the same name in onSaveInstanceState, including
            // the odd "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Only a lookup that was still running saves its item, so a non-null item means the
            // progress dialog was open.
            showTrackInfoOnOpen = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before the service reconnects and sends newer text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; a value of 0 or more is played once the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation gives a saved state and a notification tap sets fromNotification, so
        // both give false; only a plain fresh launch gives true.
        autoPlayOnStart = savedInstanceState != null || fromNotification ? false : true;

        // When the manager is already loading or expanding, its result broadcast will provide the
        // playlist, so no new request is made here.
        if (!Radio177364_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded through the playlist manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177364_track_types,
                    R.array.Radio177364_track_files);
            // Expandable playlists are owned by the manager: the menu gets a refresh action and
            // the stored copy is requested.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age 0 is used while track info is shown or being restored; otherwise a
                // stored playlist up to 24 hours old is acceptable.
                loadPlaylist(showingTrackInfo || showTrackInfoOnOpen ? 0L : DEFAULT_REFRESH_PLAYLIST_MILLISECONDS);
            }
            else
            {
                // A plain playlist is built in memory from four parallel resource arrays, with the
                // same id string that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177364/radio_playlist_629644_504518_177364";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio177364_track_files,
                        R.array.Radio177364_track_titles, R.array.Radio177364_track_descriptions,
                        R.array.Radio177364_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, and repeat from the stored enum name with
                // "OFF" as the default.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                tracks.className = getClass().getName();
                playlist = tracks.build();
                // Installs the playlist in the list and, if the service is already bound, may
                // start auto-play.
                updateAdapter();
            }
        }
        else
        {
            // With no saved state the flags must be worked out now so the refresh action appears;
            // after a recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177364_track_types,
                        R.array.Radio177364_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177364_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets startProgressWhenReady, and the
                // spinner starts when the menu is built.
                startRefreshSpinner();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        // The display rotation is recorded when the default display is available and stays -1
        // otherwise.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // No swatch is known yet, so colours are resolved from the toolbar theme.
        applyThemeColor(INVALID_COLOR);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key below is read back under the same name in onCreate.
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending; onCreate uses its presence to decide
        // showTrackInfoOnOpen.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing, so it can be
        // restored on the info dialog after recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Preserve the scroll view's position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: id 2 is the track-info sheet and id 3 is the progress dialog whose
     * preparation starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Every button, and cancelling below, clears showingTrackInfo so a
                                // later recreation does not open the sheet again.
                                switch (which)
                                {
                                    default:
                                    case DialogInterface.BUTTON_POSITIVE:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        showingTrackInfo = false;
                                        break;
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case 3: {
                // Indeterminate progress with a fixed message; the lookup itself starts in
                // onPrepareDialog, so it runs each time the dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the task, forgets the item and removes the dialog, so the
                        // next showDialog(3) creates and prepares it again; with no task running,
                        // nothing happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                // Any other id is handed to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called before each show: for id 2 it copies the saved fields into the sheet, and for id 3 it
     * starts the background lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title shows the "no title" string instead of a blank row.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            // Each section below has a heading, a rule line and a text view; all three are shown
            // together when the value is non-empty and hidden together otherwise, and any view
            // missing from the layout is skipped.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View shouutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shouutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shouutcastHeading != null)
                    shouutcastHeading.setVisibility(View.VISIBLE);
                if (shouutcastLine != null)
                    shouutcastLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shouutcastHeading != null)
                    shouutcastHeading.setVisibility(View.GONE);
                if (shouutcastLine != null)
                    shouutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted because the new text has not been laid out yet; it uses
                    // the restored offset, or 0 after showTrackInfo.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Copied to a final local because the callbacks below run after the field may have
            // been cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams are asked for stream status; other items are asked for file tags.
                if (item.type.isLiveStream())
                {
                    // A URI equal to the last failed one, or a null URI, skips the network lookup.
                    // Example: lastBadHtml "u" and item.uri "u" shows only the title and
                    // description at once.
                    if (!isDifferentFromLastBad(item.uri))
                    {
                        showTrackInfo(item, TrackInfo2.empty(), null);
                    }
                    else
                    {
                        // Keeps the item in the field so it is saved if the activity is recreated
                        // mid-lookup.
                        trackInfoItem = item;
                        final StreamInfoTask.TrackLoadListener onTaskCompleted = new StreamInfoTask.TrackLoadListener()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 result)
                            {
                                // A null result is treated as empty stream info, which shows only
                                // the title and description.
                                TrackInfo2 trackInfo = result != null ? result :
                                        TrackInfo2.empty();
                                showTrackInfo(item, trackInfo, null);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Records the failing URL so the next request for that stream
                                // skips the lookup.
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask nowPlayingInfoTask = new StreamInfoTask(onTaskCompleted);
                        // Stored so the cancel listener and onDestroy can stop it.
                        trackInfoTask = nowPlayingInfoTask;
                        nowPlayingInfoTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    trackInfoItem = item;
                    // File tags fill artist, album and year; no stream status applies, so empty
                    // stream info is passed.
                    final TrackInfoCallback onTaskCompleted = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            TrackInfo2 trackInfo = TrackInfo2.empty();
                            showTrackInfo(item, trackInfo, result);
                        }
                    };
                    // Assets are opened by path, with the playlist folder as a prefix when it is
                    // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                    // folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskCompleted);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !EMPTY_STRING.equals(folder))
                            {
                                name = folder + "/" + name;
                            }
                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled in the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // On failure the sheet still opens with title and description only,
                            // posted so the progress dialog is swapped on the UI thread.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Anything that is neither a live stream nor an asset is looked up
                        // remotely by its URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTaskCompleted);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to look up, so the progress dialog is removed,
                // posted so the removal runs after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True from showTrackInfo until the sheet is dismissed; saved so the sheet can be shown again
     * after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo* strings below hold what dialog 2 displays and are saved and restored one by
     * one.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item being looked up; it is non-null only while a lookup is pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /** URI whose metadata lookup last failed; such a stream is not looked up again. */
    volatile String lastBadHtml;
    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false, so no
     * lookup is attempted.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Clears the pending task, then on the UI thread swaps the progress dialog for the info
     * dialog. A file's tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags)
    {
        // Cleared on the calling thread, which may be a task callback, so a cancel or onDestroy
        // that comes before the posted block finds nothing to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the sheet is shown, so only one of the
                    // two is open.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String description = "";
                    // Compared by reference with TrackInfo2.empty(), so only a result that is not
                    // that exact object counts as stream info.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Shoutcast info: the title followed by the stream description
                        String newline = System.getProperty("line.separator");
                        // Example: title "Jazz FM" and song "Blue" give "Jazz FM", two line
                        // separators, then "Blue"; an empty song title leaves only "Jazz FM".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline +
                                info.getSongTitle() : item.title;
                        // Five lines joined by the system line separator: online or offline
                        // (status not 0 means online), current and unique listeners, peak, maximum
                        // and bitrate.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string
                                .metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // Without file tags these become empty strings, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // New information always opens at the top; only a restored sheet uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set above into the sheet's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Writes the mode to both the local playlist and the service's playlist, which may be
     * different objects, stores its name, and shows the toast only when the text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes at once, so getPlaylistMode sees the new value straight away.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist gets its field set, and the
     * name is stored for the next build or load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Works out the primary colour from the swatch or, for INVALID_COLOR, from the toolbar theme's
     * text colour; works out the accent from the same theme; then tints the transport icons and
     * time and title text.
     */
    private void applyThemeColor(int swatch)
    {
        // Invalid swatches could be passed when the class is first created
        if (swatch == INVALID_COLOR)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve, in which case primaryColor
            // keeps its earlier value.
            if (toolbarTheme != 0)
            {
                swatch = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryColor = swatch;
            }
        }
        else
        {
            primaryColor = swatch;
        }

        // The accent starts as the primary colour and is replaced only when the toolbar theme
        // resolves.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        // SRC_IN replaces the icon's colour while keeping its shape; each view is skipped if the
        // layout lacks it.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared toast gets new text and is shown
     * again.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Makes index current, checks that the adapter has an item there, hands the service this
     * playlist and sends it a play intent for that index. Without a service only the current index
     * changes.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The index is read through the adapter, so it must be an adapter position that matches
        // the playlist order.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so syncPlaybackUi looks the title view up again and copies the service's
            // now-playing text, which it does only when this field is null.
            trackTitleView = null;

            // When not connected, a bind is started and the UI sync is left to onServiceConnected.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Routes transport, shuffle and repeat taps by view id; views without a known id are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play resumes at the playlist's current index, or 0 without a playlist, after
                // handing the service this playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop send the service's own action strings and do nothing when no
                    // service is connected.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn, with a toast when
                // there is no playlist.
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The same fallback for next, using a manual advance on the local playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles based on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other
                // value becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles by the stored value: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF; a missing value counts as OFF.
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE, "OFF")))
                {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with its group set to one of
     * these and its item id set to the playlist index, and onContextItemSelected reads both back.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_START_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Builds the long-press menu for one row: the header is the track title, followed by track
     * info and any enabled sound or share entries. Invalid indexes get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only when the device has telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * The item id is the playlist index and the group id is the action; NO_POSITION and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null)
                    {
                        // The item is stored before showDialog so onPrepareDialog(3) finds it and
                        // starts the lookup.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The track info is fetched in the background behind a progress dialog
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RINGTONE: {
                    // The write-settings grant is checked first, then storage access in
                    // requestSaveToStorage; the same two-step flow is used for notification and
                    // alarm below.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveToStorage(CONTEXT_MENU_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveToStorage(CONTEXT_MENU_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveToStorage(CONTEXT_MENU_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        String mediaDescription = "";
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // The share text describes the chosen row and falls back to the
                                // station name when it comes out empty.
                                mediaDescription = buildListeningText(audioItem);
                                if (mediaDescription.length() == 0)
                                {
                                    mediaDescription = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, mediaDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched; the bound
                        // service is called directly, and otherwise the cache service is started
                        // with a download intent and auto-play false.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent download = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since PendingIntent matching ignores
                            // extras.
                            int intentRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // The play intent carries the track index, playlist id, manager prefix
                            // and title so it can play the downloaded item when it fires later
                            // without this activity.
                            Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177364_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }
                            // Also attached is a PendingIntent that asks the playlist manager to
                            // reload the saved playlist file, so the playlist can be rebuilt when
                            // the play intent fires.
                            Intent restorePlaylistIntent = Radio177364_PlaylistManager.createLoadIntent(this, "Radio177364_playlist.json");
                            PendingIntent restorePlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), restorePlaylistIntent, 0);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", restorePlaylistPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                            // The download is started only when a PendingIntent was created,
                            // either on the bound service or through a download intent with
                            // auto-play true; otherwise an error toast is shown.
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent download = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    download.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(download);
                                }
                                String action = getAnalyticsEventName();
                                String label = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The cached copy is deleted through the bound service when there is
                            // one, else through a delete intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent delete = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_START_STREAM: {
                    // Play and start-stream both go through playTrack.
                    playTrack(index);
                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; otherwise nothing happens.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_RESET: {
                    if (audioService != null && playlist != null)
                    {
                        boolean needAdapterUpdate = false;
                        // For the current track, playback is reset and its saved progress set to
                        // 0; any other row only gets its saved progress cleared, which needs the
                        // cache service. The list is redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needAdapterUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needAdapterUpdate = true;
                        }
                        if (needAdapterUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the action bar when shareInMenu is set and removed otherwise; refresh
        // is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before this menu existed.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that takes the inflater as well, passing false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands; any command that leaves handled false also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem button)
    {
        boolean handled = false;
        switch (button.getItemId())
        {
            // Go to current track
            case R.id.goto_current_track: {
                // This command always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat commands need a playlist; the shuffle commands below leave handled false,
                // so the superclass also receives them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop the current track
            case R.id.stop: {
                // Stop is reported as handled even when no service is connected.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String mediaDescription = "";
                // Share text prefers the service's now-playing text unless it is the "no track"
                // string, adds the URI of a remote current item, and otherwise describes the local
                // current item; an empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        mediaDescription = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        // A space is added only between existing text and the URI, so a lone URI
                        // has no leading space.
                        String space = mediaDescription.length() > 0 ? " " : "";
                        mediaDescription += space + item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                {
                    mediaDescription = buildListeningText(playlist.getCurrentItem());
                }
                if (mediaDescription.length() == 0)
                {
                    mediaDescription = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                String text = mediaDescription;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because updateAdapter restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (handled)
        {
            return handled;
        }
        return super.onOptionsItemSelected(button);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; broadcasts and transport actions depend on it.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, changing system settings needs no runtime grant, so this is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device with no phone radio, gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage()
    {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request, then either asks for storage access (with a rationale dialog
     * first when Android suggests one) or, if already granted, assigns the sound at once. The
     * request code equals the menu group id so onRequestPermissionsResult can map it back to a
     * sound type.
     */
    private void requestSaveToStorage(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the recorded pendingRequestCode, so the result arrives with
                                // the same group id.
                                ActivityCompat.requestPermissions(Radio177364.this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else
        {
            // Already granted: the sound is assigned now and the pending request cleared.
            switch (requestCode)
            {
                case CONTEXT_MENU_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and asks the user to open the system write-settings page; the
     * answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value; the
     * cancel listener handles back or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; the grant is checked again, and if it now
        // holds, the recorded request goes on to the storage step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSaveToStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Looks only at the first result; on a grant it assigns the recorded track index for the sound
     * type in the request code, and it clears the pending request on every path, including
     * requests passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item, not a live
     * stream, and telephony for ringtones only. The first failure shows its own toast. Example: no
     * telephony with TYPE_NOTIFICATION still starts the service.
     */
    private void setAsSound(int playlistPosition, int ringtoneType)
    {
        if (hasExternalStorage())
        {
            AudioItem audioItem = null;
            Playlist list = playlist;
            if (list != null)
            {
                if (list.isValidIndex(playlistPosition))
                {
                    audioItem = list.getItem(playlistPosition);
                }

                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, playlist folder and sound type go to SetRingtoneService,
                            // which does the actual assignment.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName
                                (ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string
                    .unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Asks the manager to load the stored playlist file if it is no older than the given age; the
     * outcome comes back as a loaded or not-loaded broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        String action = "com.elnovan.montreal.Radio177364.PlaylistManager.action.LOAD";
        Intent playlistIntent = new Intent(action, null, this, Radio177364_PlaylistManager.class);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177364_playlist.json");
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The playlist itself goes through a static setter before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        String action = "com.elnovan.montreal.Radio177364.PlaylistManager.action.SAVE";
        Intent playlistIntent = new Intent(action, null, this, Radio177364_PlaylistManager.class);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177364_playlist.json");
        Radio177364_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with a playlist shell built from the expander, with no tracks added, then
     * passes the resource array ids so the manager builds the tracks and saves the result; the
     * spinner runs until the expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        String action = "com.elnovan.montreal.Radio177364.PlaylistManager.action.EXPAND";
        // Uses the application context, unlike load and save.
        Intent playlistIntent = new Intent(action, null, getApplicationContext(), Radio177364_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177364/radio_playlist_629644_504518_177364";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177364_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177364_track_files);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177364_track_titles);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177364_track_descriptions);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177364_track_types);
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177364_playlist.json");
        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, and then applies the same one-time auto-play rule as onServiceConnected, so
     * whichever of service connection or playlist arrival comes last starts the track.
     */
    private void updateAdapter()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            final int rowLayout = R.layout.audio_list_row_radio177364;
            // The activity is passed three times, as the context and as both listener interfaces
            // it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when the service is stopped, or paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else
            {
                if (autoPlayOnStart)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /** Points a newly loaded playlist at the service's current track and hands it to the service. */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Nothing happens without both a service and a playlist.
        if (audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // When the service's playlist no longer matches the activity's current one, the
                // new playlist must be the same list as the service's, or the method returns
                // without handing it over.
                if (!audioPlaylist.matches((Object) this.playlist))
                {
                    if (!audioPlaylist.isSameAs(playlist))
                    {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's current index is trusted only when its item matches the
                    // service's current item; otherwise that item is looked up in the new
                    // playlist, first as an item and then by URI, giving -1 if not found.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the rows can show it.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when either check above passed; the
            // service then takes the new playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A stored mode wins; otherwise the mode comes from the local playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null)
        {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file for shuffle and repeat, unlike getPreferences below, which is
        // tied to this activity class.
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition()
    {
        // Scrolls to the stored first-visible row, or 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int selectedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the playlist's playback state and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshSpinner()
    {
        // Without a menu item yet, the spinner is started once the item exists
        if (refreshMenuItem != null)
        {
            // Expands the refresh item's action view and clears the pending flag, since the
            // spinner is now running.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // The flag is cleared even without a menu item, so a spinner that was deferred never
        // starts.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private int rotation = -1;
    /**
     * Track index requested by the launching intent, or -1 for none; it is cleared once used.
     */
    private int autoPlayTrack = -1;
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Updates title, time and buttons from the service, but only while it holds this playlist. The
     * title is copied only when trackTitleView was cleared, and progressUpdater is scheduled one
     * second ahead while playing.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known and shows "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up on first use and cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so it is still saved and restored.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing on another playlist counts as not playing. Playing here hides play and shows
        // pause; otherwise play is shown and pause hidden.
        boolean play = isPlaying && isCurrentPlaylist();
        final int PLAYING_VISIBILITY = View.GONE;
        final int NOT_PLAYING_VISIBILITY = View.VISIBLE;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (play)
                playButton.setVisibility(PLAYING_VISIBILITY);
            else
                playButton.setVisibility(NOT_PLAYING_VISIBILITY);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (play)
                pauseButton.setVisibility(NOT_PLAYING_VISIBILITY);
            else
                pauseButton.setVisibility(PLAYING_VISIBILITY);
        }
    }

    /**
     * Updates the seek bar and time once, then reschedules itself one second later while the
     * service is playing, so the loop ends on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Without a seek bar only the time text changes, and the next run is posted on
                    // the time view.
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1)
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Visibility phase for the paused blink; each run shows or hides the time view and flips this
     * flag.
     */
    private boolean blinkOn = false;
    /**
     * Started when the state becomes paused and stopped for preparing, playing and stopped, which
     * also make the time view visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Forms "title (album, artist, year)" from the parts present, adds the URI for remote items,
     * uses the URI alone when there is no title, and wraps the result in the listening_to string.
     * Example: "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String details = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                details = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    details += " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }
                // The URI is appended only when there is a title; an item with no title already
                // uses its URI as the whole text.
                if (audioItem.isRemote())
                {
                    if (details.length() > 0)
                    {
                        details += " ";
                    }
                    details += audioItem.uri;
                }
            }
            else
            {
                // No title available
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    details = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    @Override
    public void onStart()
    {
        // Binds the player and cache services once, registers the three receivers if not yet
        // registered, and updates the controls from any service that is already connected.
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind when onStart runs again before the first connection
        // arrives; the cache service is bound only together with the player.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            String action = "com.elnovan.montreal.audio.action.START";
            Intent playIntent = new Intent(action, null, this, AudioService.class);
            // Binding with this start action and player type creates the service if needed without
            // starting playback.
            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Before the connection arrives audioService may be null, and then this sync does nothing.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to an expandable playlist re-runs its last stage: EXPANDED expands again,
        // SAVED reloads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus state = Radio177364_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_REFRESH_PLAYLIST_MILLISECONDS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so updateAdapter can restore it later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds,
     * unregisters every receiver, and drops cached views so the next onStart looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio177364_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound only when the player connection has arrived; after that a new
        // onStart binds both again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // A pending lookup is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state, and returns whether the rows need redrawing. It reads the activity field,
     * which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio177364 activity;

        @Override
        protected Object doInBackground(Object[] uselessObjects)
        {
            boolean updateUi = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Read once for the whole pass; on a mobile connection, queued downloads are
                // started below.
                boolean isMobile = NetworkState.isMobileConnected();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise the empty item is compared against each row.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem itemCache = activity.audioCacheService.getItem(uri);
                                // Records marked as downloaded are checked against their files. A
                                // record without its file is unmarked; a DOWNLOADED record that is
                                // not yet marked gets marked if its file exists, else reset to
                                // NONE.
                                if (itemCache.downloaded)
                                {
                                    // A pinned file counts only when its cache file exists; otherwise it is marked not downloaded.
                                    boolean shouldHaveFile = hasAudioFile(activity, itemCache);
                                    if (!shouldHaveFile)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (itemCache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasAudioFile = hasAudioFile(activity, itemCache);
                                    if (hasAudioFile)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                CacheItem.CacheState state = itemCache.state;

                                // Queued items start downloading only when they are downloadable
                                // and not live streams.
                                if (isMobile && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current one becomes STOPPED.
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only file consistency is checked, and items that need no
                    // change are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem itemCache = activity.audioCacheService.getItem(uri);
                                if (itemCache.downloaded)
                                {
                                    boolean hasAudioFile = hasAudioFile(activity, itemCache);
                                    if (hasAudioFile)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (itemCache.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean hasAudioFile = hasAudioFile(activity, itemCache);
                                    if (hasAudioFile)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return updateUi;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * True only with a bound cache service, a non-empty file name and an existing file at the
         * path the service gives for it.
         */
        private boolean hasAudioFile(Radio177364 activity, CacheItem itemCache)
        {
            return activity.audioCacheService != null &&
                    itemCache.fileName != null && itemCache.fileName.length() > 0 &&
                    new File(activity.audioCacheService.getFilePath(itemCache.fileName)).exists();
        }

        @Override
        protected void onPostExecute(Object booleanResult)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean updateUi = (Boolean) booleanResult;
            if (!isCancelled() && updateUi && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the local one, a missing
     * stored copy triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so the check compares the service's
                // playlist with the old local playlist.
                boolean playerReady = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat and shuffle modes override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The playlist comes through the manager's static getter; no broadcast extra
                // carries it.
                Playlist managerPlaylist = Radio177364_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service's current track first, then redraws the list (which may
                    // auto-play), then writes the playlist back through the manager.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (playerReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // A service paused on this playlist restarts the blinking time display.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // If the playlist has not been stored yet, expand it now
            else if ("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy, so the playlist is built from the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The manager saves after expanding, so this branch does not call savePlaylist;
                // the spinner stops even when no playlist came back.
                boolean playerReady = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio177364_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (playerReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; other statuses and a missing status
                // are ignored.
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service holds this playlist.
            String action = intent.getAction();
            // Only broadcasts about this activity's playlist are handled
            if (!isCurrentPlaylist())
                return;
            // State changes update the title, buttons, progress and blink, then redraw the rows so
            // they show the new state.
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                int type = intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // Preparing shows the pause button ahead of playback and resets progress to
                    // zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up lazily here; onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the "no track"
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(EMPTY_STRING);
                        }
                        break;
                    }
                    case Playing:
                    {
                        // syncPlaybackUi reschedules the progress loop, which had ended when
                        // playback last paused or stopped.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Pausing starts the blink timer; the other states stop it and show the
                        // time view.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 and updates the seek bar when it exists,
                // and the time text in both cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the "no track" string; text that arrives while the service is
                // stopped blanks the title unless it already shows "no track".
                String nowPlayingText = null;
                nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Once playback is stopped, blank the status text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) { nowPlayingText = EMPTY_STRING; }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.elnovan.montreal.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = null;
                message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
