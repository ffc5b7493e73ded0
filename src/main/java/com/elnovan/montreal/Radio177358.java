/*
 * Runs a radio screen that lists a playlist of streams in a RecyclerView and drives playback
 * through a bound AudioService, with a bound AudioCacheService for downloaded copies. Services are
 * bound and local broadcast receivers are registered in onStart, and both are undone in onStop, so
 * live service references and state broadcasts exist only between those calls. The playlist is
 * either built at once from resource arrays or, when it needs expanding, loaded, expanded and
 * saved by Radio177358_PlaylistManager, whose results come back through PlaylistManagerReceiver.
 * Autoplay requests recorded in onCreate are used once, by whichever of the service connection or
 * refreshPlaylistView first sees both the playlist and the service. Context menu actions fetch
 * track info into two dialogs, share text, drive cache downloads, or set a track as ringtone,
 * notification or alarm sound after settings and storage permission checks.
 */
package com.elnovan.montreal;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click, item-click and item-context-menu listener, so the control buttons
 * and every PlaylistAdapter row callback route back into the methods below.
 */
public class Radio177358 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    private int swatchColor;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker activityHelper = new AndromoActivity.ActivityThemeChecker();
    /**
     * Last text put in the track title view. It is saved under "StatusText", restored in onCreate,
     * and compared with the no_track string to decide whether stopping should blank the title.
     */
    private String statusText;
    /**
     * Set only when playbackConnection connects and cleared in onDestroy; it stays null until
     * binding completes, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private Radio177358.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions fall back to starting AudioCacheService with an explicit
     * action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private Radio177358.SetRingtoneReceiver setRingtoneReceiver;
    private Radio177358.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private Radio177358.CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated when dialog 2 is first created;
     * onPrepareDialog and onSaveInstanceState find the field views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. It is saved while the dialog shows,
     * restored from the bundle, reapplied after the dialog is prepared, and reset to 0 whenever
     * fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo and saved in the bundle, so a recreated
     * dialog shows the same values after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 still has work to do. It is saved
     * as "GettingTrackInfo", and onCreate treats its presence as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last status page whose fetch reported an error; isNewHtml compares against it so
     * that URL is not fetched again. Volatile, so a write from whichever thread runs the fetch
     * listener is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded by the playlist manager; it gates loading in
     * onCreate and onRestart, saving in onStop and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first place that sees
     * both playlist and service starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, or when the refresh item was removed; showRefreshAction
     * and hideRefreshAction expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can replay it; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be filled; onPrepareDialog fills dialog 2 only when
     * this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through StationNames; used for the station name in share text.
     */
    int stationId = -1;
    /**
     * Context menu type (1, 2 or 3) held while storage or write-settings permission is asked for;
     * -1 means nothing pending. Every outcome path resets it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; -1 means none.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerMode;
    /**
     * Reused by showToast, so a new message replaces the text of the existing toast instead of
     * creating another.
     */
    private Toast toast;
    /**
     * Tint for the control icons and text; replaced by applyToolbarColors once the toolbar theme
     * or swatch is known.
     */
    private int primaryColor;
    private int toolbarColor;
    private boolean playbackBound;
    private boolean playbackBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareContextEnabled;
    private boolean shareActionVisible;
    private boolean timeBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to run
     * dialog changes after fetch callbacks.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent. It takes priority over
     * autoPlayPending and is consumed once.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the elapsed-time view while playback is paused; started by startBlink and stopped by
     * stopBlink.
     */
    private BlinkController blinkTimer;
    /**
     * Progress tick that updates the time text and seek bar and reposts itself every second only
     * while the service reports playing, so it ends on its own after pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * Sets defaults and builds every callback object before onCreate runs, so the connections and
     * runnables already exist when onStart binds the services.
     */
    public Radio177358() {
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.toolbarColor = -536870913;
        this.playbackBound = false;
        this.playbackBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareContextEnabled = true;
        this.shareActionVisible = true;
        this.timeBlinkOn = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Playback connection: stores the service, syncs the UI, then reconciles this screen's
        // playlist with the one the service holds and applies any pending autoplay.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder holding the service; the checks
                // that follow allow the resolved service to be null.
                Radio177358.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio177358.this.playbackBound = true;
                // Refreshes buttons and time at once, so a session already playing before this
                // screen opened shows correctly.
                Radio177358.this.syncPlaybackUi();
                // A session that was left paused resumes the blinking time display on reconnect.
                if(Radio177358.this.audioService != null && Radio177358.this.isPlaybackActive() && Radio177358.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio177358.this.startBlink();
                }

                if(Radio177358.this.playlist != null && Radio177358.this.audioService != null) {
                    Playlist servicePlaylist = Radio177358.this.audioService.getPlaylist();
                    // When the service already holds a non-empty list, its instance is adopted
                    // only if it is the same playlist, so the current index and state come from
                    // the service; a different list in the service is left untouched.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio177358.this.playlist.isSameAs(servicePlaylist)) {
                            Radio177358.this.playlist = servicePlaylist;
                            Radio177358.this.audioService.playerType = 3;
                            Radio177358.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio177358.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no list or an empty one receives this screen's playlist,
                        // with autoplay off so nothing starts yet.
                        Radio177358.this.audioService.setPlaylist(Radio177358.this.playlist);
                        Radio177358.this.audioService.playerType = 3;
                        Radio177358.this.audioService.setAutoPlay(false);
                    }

                    boolean sameAsService = Radio177358.this.playlist.isSameAs(Radio177358.this.audioService.getPlaylist());
                    // Because && binds tighter than ||, this reads stopped OR (paused AND on
                    // another playlist). Example: returning while paused on this same playlist
                    // gives false, so the paused track is not restarted.
                    boolean canAutoPlay = Radio177358.this.audioService.isStopped() || Radio177358.this.audioService.isPaused() && !sameAsService;
                    // An explicit track index wins over autoPlayPending; both flags are cleared
                    // here, so autoplay happens at most once per launch.
                    if(Radio177358.this.autoPlayTrackIndex >= 0) {
                        if(canAutoPlay) {
                            Radio177358.this.playTrack(Radio177358.this.autoPlayTrackIndex);
                        }
                        Radio177358.this.autoPlayTrackIndex = -1;
                        Radio177358.this.autoPlayPending = false;
                        return;
                    }

                    // Fresh-launch autoplay starts from the first track, again only when
                    // canAutoPlay allows it.
                    if(Radio177358.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Radio177358.this.playTrack(0);
                        }
                        Radio177358.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy.
                Radio177358.this.playbackBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio177358.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio177358.this.cacheBound = true;
                // Selects the named cache files in the cache service as soon as it is bound.
                Radio177358.this.audioCacheService.setCurrentCache("audio_cache.dat");
                Radio177358.this.audioCacheService.ensureLoaded("Radio177358_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio177358.this.cacheBound = false;
                // Dropping cacheBinding on disconnect avoids holding state from a dead connection.
                Radio177358.this.cacheBinding = null;
            }
        };
        // Each tick flips the time view between visible (0) and invisible (4) and inverts
        // timeBlinkOn; stopBlink later forces it back to visible.
        this.blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Radio177358.this.timeCurrentView != null) {
                    int visibility;
                    if(Radio177358.this.timeBlinkOn) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }

                    Radio177358.this.timeCurrentView.setVisibility(visibility);
                    Radio177358.this.timeBlinkOn = !Radio177358.this.timeBlinkOn;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio177358.this.audioService != null) {
                    if(Radio177358.this.seekBar != null) {
                        int position = Radio177358.this.audioService.getPosition();
                        // A position of -1 means the service has none; the time then reads "0:00"
                        // while the seek bar is given the raw value.
                        if(position != -1) {
                            Radio177358.this.seekBar.setProgress(position);
                            Radio177358.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio177358.this.seekBar.setProgress(position);
                            Radio177358.this.setTimeText("0:00");
                        }

                        // Reposting only while playing is what stops the loop; a pause or stop
                        // simply lets the last posted run end.
                        if(Radio177358.this.audioService.isPlaying()) {
                            Radio177358.this.seekBar.postDelayed(Radio177358.this.progressRunnable, 1000L);
                        }
                        return;
                    }

                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted through the time view instead.
                    int position = Radio177358.this.audioService.getPosition();
                    if(position != -1) {
                        Radio177358.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio177358.this.setTimeText("0:00");
                    }

                    if(Radio177358.this.audioService.isPlaying()) {
                        Radio177358.this.timeCurrentView.postDelayed(Radio177358.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the row's context menu. The group id encodes the action and the item id is the row
     * position, which onContextItemSelected reads back; invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices where hasPhoneService is false
            // never see it.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type name reported to analytics by the base activity.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio177358_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared checker accepts this activity for the
        // "material" check.
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty body, so nothing happens here when the user leaves via the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: controls are inflated and wired before the list is set up, saved state is
     * restored before the playlist decision uses it, and colors are applied last once the controls
     * exist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio177358_activity_title);
        // The controls stub is swapped for radio_controls; an inflated id of -1 lets the inflated
        // root keep its own id, and a failed inflate hides the stub (8 is GONE).
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        // Play, pause and stop buttons are looked up once, cached, and given this activity as
        // click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list is set up without a null check, so the layout must contain the recycler view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is resolved once; a value already set is kept.
        if(this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean defaultAutoPlay = false;
        boolean restoringTrackInfo;
        if(savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            // A fetch in progress at save time also counts as restoring track info, which later
            // stops the playlist load from using the 24-hour age limit.
            this.pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // Reapplying the saved status text keeps the title visible across rotation before the
            // service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags restore the refresh-action and expansion state of the options
            // menu.
            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent != null) {
            // Notification and autoplay extras are read only when an intent exists; otherwise both
            // default off.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay is armed only on a fresh start not launched from a notification. Example: after
        // rotation savedState is non-null, so it stays false.
        this.autoPlayPending = savedState == null && !fromNotification ? true : defaultAutoPlay;
        // When the playlist manager is idle, decide between loading an expandable playlist and
        // building one directly.
        if(!Radio177358_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177358_track_types, R.array.Radio177358_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 ms, i.e. 24 hours; it drops to 0 when track info is
                // shown or being restored.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four track resource arrays,
                // with a fixed id, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177358/radio_playlist_629644_504518_177358";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio177358_track_files,
                        R.array.Radio177358_track_titles,
                        R.array.Radio177358_track_descriptions,
                        R.array.Radio177358_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = this.getPlaylistMode();
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // RepeatMode constant; setRepeatMode writes only mode.name(), and "OFF" is the
                // default.
                tracksExpander.repeatMode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
                tracksExpander.className = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expansion flags, while a
            // recreated activity keeps its saved ones; an expansion in progress shows the refresh
            // progress.
            if(savedState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177358_track_types, R.array.Radio177358_track_files);
            }

            if(Radio177358_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys control the music stream (AudioManager.STREAM_MUSIC is 3).
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the color from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 means none, so the controls background is changed only for a real swatch;
        // the icon colors are reapplied either way.
        if(swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(color);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // playbackBindRequested blocks a second bind between bindService and the connection
        // callback; onStop resets both flags after unbinding.
        if(!this.playbackBound && !this.playbackBindRequested) {
            this.playbackBindRequested = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with playback and, in onStop, unbound together
            // with it.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receivers are created and registered only when absent; onStop unregisters and nulls
        // them, so each onStart registers exactly one of each.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio177358.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio177358.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio177358.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Syncs with a service that may already be bound from an earlier start.
        this.syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded when the activity comes back from stopped.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177358_PlaylistManager.getStoredStatus(this);
            // A stored EXPANDED status triggers a fresh expansion; SAVED reloads the saved file
            // with the 24-hour limit; other statuses do nothing.
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can tell that a fetch was in progress.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(this.playlistExpandable && !Radio177358_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cache reconciliation is cancelled because it reads activity fields that become stale
        // after stop.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both services are unbound only when playback was bound, and the flags are reset so the
        // next onStart binds again.
        if(this.playbackBound) {
            this.unbindService(this.playbackConnection);
            this.unbindService(this.cacheConnection);
            this.playbackBound = false;
            this.playbackBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next syncPlaybackUi rewrite the title, since it
        // sets the title only when this view is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and the service reference dropped before the base
        // class tears down.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands this screen's playlist to the service and starts it at the
                    // playlist's current index, or 0 without a playlist; without a bound service
                    // the click does nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the local cursor and redraw the list, or show a toast without a
                // playlist.
                if(this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, reading the current mode
                // from preferences rather than the playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Entries without a row position go to the base class.
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 (track info) stores the item and shows the progress dialog; onPrepareDialog for
        // dialog 3 then starts the fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set ringtone, notification or alarm sound. Each needs write-settings
        // access; without it the user is asked, and onActivityResult retries the pending request.
        switch(groupId) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share builds text from the row's item and falls back to the station name when that
            // text is empty; missing item or playlist shows a toast instead.
            case 4:
                if(this.shareContextEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            String text = this.formatNowPlaying(item);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a non-live downloadable item and plays it when done. The play
            // request travels as a PendingIntent that carries the track index, playlist id,
            // manager prefix, title and a second PendingIntent that reloads the saved playlist.
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents do not match and replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177358_PlaylistManager.getPackagePrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio177358_PlaylistManager.createLoadIntent(this, "Radio177358_playlist.json");
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise the download is
                            // started as a service action with the same URI and autoplay intent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a non-live downloadable item without autoplay, directly or
            // through a service action.
            case 12:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only when the cache service is bound.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the service holds this playlist and the row is its current
            // track; autoplay is switched off first.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 resets playback progress. The current track of the active playlist is reset
            // in the service and in the cache record; any other row only in the cache record, and
            // only if the cache is bound.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a service action when the
            // cache is unbound.
            case 19:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) when visible, and
        // removed otherwise.
        if(this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when needed, and a progress request made before the
        // menu existed is replayed now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            // Going to the current track only shows a message here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before expanding, so
                // refreshPlaylistView can scroll back to the same row afterwards.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat mode options apply only when a playlist exists; otherwise the base class
            // handles the item.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text, unless it equals the no_track
                // string.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // A remote current item appends its URI after a space, so the share text is
                    // the listening_to text followed by the stream address.
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                // Text that is still empty falls back to listening_to with the station name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle options set the mode but leave handled false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The base class is consulted only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog
                // can fill it on every show. OK and cancel both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio177358.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio177358.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates and prepares it anew; with no task running, the cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio177358.this.trackInfoTask != null) {
                            Radio177358.this.trackInfoTask.cancel(true);
                            Radio177358.this.trackInfoTask = null;
                            Radio177358.this.pendingTrackItem = null;
                            Radio177358.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. Dialog 2 copies the trackInfo fields into the views; dialog 3
        // starts the fetch for pendingTrackItem.
        if(id == 2) {
            // Fields are filled only while showingTrackInfo is set, so a dialog restored after its
            // info was dismissed stays as it was.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, status and description sections has a heading,
                // a divider and a text; all three show (0) when the value is non-empty and are
                // hidden (8) otherwise.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is posted, so it is applied after this method
                        // returns and the dialog's content is in place.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio177358.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if(id == 3) {
            // Dialog 3 picks a fetcher by item kind: live streams use StreamInfoTask, assets
            // AssetInfoTask, and anything else RemoteInfoTask, all reporting to an InfoListener
            // bound to the item.
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream whose status URL last failed is not fetched again; it goes straight
                    // to empty stream info.
                    if(this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio177358.InfoListener(item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty(), null);
                    return;
                }

                this.pendingTrackItem = item;
                Radio177358.InfoListener listener = new Radio177358.InfoListener(item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and shows the item's own fields
                        // with empty stream info.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio177358.this.showTrackInfo(item, TrackInfo2.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, such as a restored progress dialog, the dialog is removed in a
            // posted step instead of during its own preparation.
            if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio177358.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the task and pending item first so onSaveInstanceState no longer reports a fetch in
     * progress. The dialog swap runs on the main thread because fetch callbacks may arrive from
     * other threads. A file's tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.mainHandler != null) {
            // Inside the posted step, the progress dialog goes first, then the fields are filled,
            // the scroll reset, and showingTrackInfo set before showDialog(2), since
            // onPrepareDialog fills the views only when that flag is true.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio177358.this.removeDialog(3);
                    applyTrackInfo(Radio177358.this, item, info, tags);
                    Radio177358.this.trackInfoScrollY = 0;
                    Radio177358.this.showingTrackInfo = true;
                    Radio177358.this.showDialog(2);
                    Radio177358.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields from the item, the stream status and a file's tags.
    static void applyTrackInfo(Radio177358 radio, AudioItem item, TrackInfo2 info, TrackInfo tags) {
        String shoutcast;
        // Real stream info (anything other than the shared empty instance) adds the song title to
        // the item title after two line separators. Example: item "Station" and song "Tune" give
        // "Station", a blank line, then "Tune".
        if(info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            radio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The stream status block lists online or offline (status not 0 means online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(radio.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without stream info the title is the item's own and the status block is empty, so
            // its section is hidden.
            radio.trackInfoTitle = item.title;
            shoutcast = "";
        }

        radio.trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; without tags they are blank, so those
        // rows are hidden in the dialog.
        radio.trackInfoArtist = tags != null ? tags.artist : "";
        radio.trackInfoAlbum = tags != null ? tags.album : "";
        radio.trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the playlist item.
        radio.trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than the last failing one; null gives false, so a null
     * stream URL is never fetched.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; broadcasts,
     * buttons and previous/next all depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Access is rechecked on return; when granted the pending request continues, otherwise it
        // is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types that setRingtoneWithPermission passed to
        // requestPermissions; they map to 1, 2 and 4, which getRingtoneTypeLabel names ringtone,
        // notification and alarm. A result of 0 means granted.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including a denial or an empty result
        // array.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Needs external storage write access. Missing access with a rationale shows a confirm dialog,
     * missing access without one requests it directly, and granted access acts immediately.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            // -1 is the positive button: OK requests the permission, reusing the
                            // menu type as request code; the negative button or a cancel clears
                            // the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio177358.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio177358.this.pendingRingtoneType);
                                return;
                            default:
                                Radio177358.this.pendingRingtoneType = -1;
                                Radio177358.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio177358.this.pendingRingtoneType = -1;
                        Radio177358.this.pendingItemIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Menu type 3 (alarm) is mapped to 4 before reaching setRingtoneFromTrack; any other value
        // does nothing.
        switch(ringtoneType) {
            case 1:
                this.setRingtoneFromTrack(itemIndex, 1);
                break;
            case 2:
                this.setRingtoneFromTrack(itemIndex, 2);
                break;
            case 3:
                this.setRingtoneFromTrack(itemIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On API 23 and later the app needs Settings.System.canWrite; earlier versions always allow
     * writing settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50; any other choice or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        Radio177358.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio177358.this.pendingRingtoneType = -1;
                        Radio177358.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio177358.this.pendingRingtoneType = -1;
                Radio177358.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button value; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The mode is set on both the local and the service playlist (often the same object after
     * reconciliation) and persisted under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so the new mode is stored before any later read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The service, the local playlist and the REPEAT_MODE preference are all updated; onCreate,
     * expandPlaylist and both manager broadcasts read that preference back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing on this screen's playlist, and play shows otherwise, so
        // exactly one of the two is visible when both exist.
        boolean showPause = playing && this.isPlaybackActive();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }

            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * False when the cache is unbound or the name is null or empty; otherwise the cache service
     * resolves the path, which is checked on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void applyToolbarColors(int color) {
        // -1 derives the text color from the toolbar theme; if the theme attribute cannot be
        // resolved, primaryColor keeps its previous value.
        if(color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // toolbarColor starts as primaryColor and is replaced by the theme's accent color when the
        // theme resolves.
        this.toolbarColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
        // same color.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily and cached.
     */
    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then plays only when the adapter has an item at that index and
     * the service is bound.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The service gets this playlist with autoplay off, then an explicit play request for the
        // index.
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view lets syncPlaybackUi rewrite the title for the new track.
            this.trackTitleView = null;
            // If not yet bound, the play intent itself is used to bind, and the connection
            // callback syncs the UI.
            if(!this.playbackBound) {
                this.playbackBindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            this.syncPlaybackUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177358.PlaylistManager.action.SAVE", (Uri)null, this, Radio177358_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177358_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not the
        // intent; only the file name travels as an extra.
        Radio177358_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177358.PlaylistManager.action.LOAD", (Uri)null, this, Radio177358_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177358_playlist.json");
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a
        // not-loaded answer starts expandPlaylist.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177358.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio177358_PlaylistManager.class);
        // Unlike onCreate, the shell is built without addTracks; the manager fills it from the
        // resource ids passed below, keeping the same id, modes and class name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177358/radio_playlist_629644_504518_177358";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = this.getClass().getName();
        Radio177358_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177358_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177358_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177358_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177358_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177358_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not save again; refresh
        // progress shows until EXPANDED or ERROR_EXPANDING arrives.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void setPlaylistFromRadio(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // When the service's list does not match this screen's, work continues only if it
                // is the same list as the new one, and the current track index is carried across.
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new list is searched by item, then by URI. Example:
                    // index 3 holds another track and the current one is found at 5, so the new
                    // cursor becomes 5; not found gives -1 and leaves the cursor unchanged.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap its playlist.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the scroll position saved by saveListState.
        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            // Autoplay is consumed here as in the connection callback, when both playlist and
            // service are present; if the service is not bound yet, the flags are kept for the
            // connection callback.
            if(this.autoPlayTrackIndex >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist.
        if(this.audioService != null && this.isPlaybackActive()) {
            if(this.audioService.hasTrack()) {
                // The title is rewritten only when the cached title view was cleared, as by onStop
                // or playTrack.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The progress tick starts one second later and continues by itself while playing.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stopping the blink always leaves the time visible.
     */
    private void stopBlink() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    private void startBlink() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Seek bar and time both return to zero.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a named private file; saveListState and
     * restoreListScroll use the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored mode wins; otherwise the local playlist's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = this.getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(this.getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * statusText is recorded even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // True when there is no TelephonyManager or the phone type is not 0 (PHONE_TYPE_NONE).
        // Example: a Wi-Fi-only device reports 0, so the ringtone option is hidden and refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, telephony for type 1. Each failure shows its own toast.
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the mapped
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only 1, 2 and 4 and throws for anything else, so menu type 3 must be mapped to 4
     * before it reaches here.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch(ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelId);
    }

    /**
     * Builds the listening_to text for an item, and always wraps the result in that string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts go in brackets after the title, separated by commas. Example:
                // title "Song", artist "A", no album, year "1999" give "Song (A, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder().append(title).append(" (");
                    if(hasArtist) {
                        builder.append(artist);
                        if(hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }

                        if(hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if(hasAlbum) {
                        builder.append(album);
                        if(hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if(hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                // Remote items add their URI after a space.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                // Without a title the URI alone is used, or empty text when it too is empty.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    private void showRefreshAction() {
        boolean startWhenReady;
        // With a menu item the progress view expands now; without one, startProgressWhenReady asks
        // onCreateOptionsMenu to do it later.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress and clears any deferred request.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void saveListState() {
        if(this.layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1), along
            // with the playback state name and current track index.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            // Only the row index is read back, defaulting to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Produces the event name "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds one item to the fetch callbacks, so stream and file results both end in showTrackInfo
     * for that item.
     */
    private class InfoListener implements StreamInfoTask.TrackLoadListener, TrackInfoCallback {
        private AudioItem item;

        InfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo2 info) {
            Radio177358.this.showTrackInfo(this.item, info, null);
        }

        // A failed status page is not fetched again; its URL is kept as the last bad one.
        @Override
        public final void onError(String url, int code) {
            Radio177358.this.lastBadHtml = url;
        }

        // File tags fill artist, album and year; title and description come from the item.
        @Override
        public final void onTrackInfo(TrackInfo info) {
            Radio177358.this.showTrackInfo(this.item, TrackInfo2.empty(), info);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace this screen's playlist
     * and reach the service; a not-loaded result starts an expansion; an expansion error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Evaluated before the playlist is replaced: the service keeps its own list when it is
            // unbound or holds a different non-null list.
            boolean updateService = true;
            if("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(Radio177358.this.audioService == null
                        || Radio177358.this.audioService.getPlaylist() != null && !Radio177358.this.audioService.getPlaylist().isSameAs(Radio177358.this.playlist)) {
                    updateService = false;
                }

                // The preferred repeat and shuffle modes override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio177358.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio177358.this.getPlaylistMode();
                Playlist loaded = Radio177358_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio177358.this.playlist = loaded;
                    Radio177358.this.playlist.repeatMode = repeatMode;
                    Radio177358.this.playlist.shuffleMode = shuffleMode;
                    Radio177358.this.setPlaylistFromRadio(Radio177358.this.playlist);
                    Radio177358.this.refreshPlaylistView();
                    // The loaded list is saved again right after being shown.
                    Radio177358.this.savePlaylist();
                    if(updateService) {
                        Radio177358.this.audioService.setPlaylist(Radio177358.this.playlist);
                        Radio177358.this.audioService.playerType = 3;
                    }

                    Radio177358.this.syncPlaybackUi();
                    if(Radio177358.this.audioService != null && Radio177358.this.isPlaybackActive()
                            && Radio177358.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio177358.this.startBlink();
                    }
                }
                return;
            }

            // No usable saved copy leads to expanding from resources.
            if("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio177358.this.expandPlaylist();
                return;
            }

            // Same as the loaded case without the extra save, since the manager saves after
            // expanding; refresh progress ends here.
            if("com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio177358.this.audioService == null
                        || Radio177358.this.audioService.getPlaylist() != null && !Radio177358.this.audioService.getPlaylist().isSameAs(Radio177358.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio177358.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio177358.this.getPlaylistMode();
                Playlist expanded = Radio177358_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio177358.this.playlist = expanded;
                    Radio177358.this.playlist.repeatMode = repeatMode;
                    Radio177358.this.playlist.shuffleMode = shuffleMode;
                    Radio177358.this.setPlaylistFromRadio(Radio177358.this.playlist);
                    Radio177358.this.refreshPlaylistView();
                    if(updateService) {
                        Radio177358.this.audioService.setPlaylist(Radio177358.this.playlist);
                        Radio177358.this.audioService.playerType = 3;
                    }
                }

                Radio177358.this.hideRefreshAction();
                return;
            }

            // PLAYLIST_SAVED needs no action; an ERROR with status ERROR_EXPANDING hides the
            // progress.
            if(!"com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio177358.this.hideRefreshAction();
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
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio177358.this.isPlaybackActive()) {
                return;
            }

            if("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on an unknown name
                // and on null.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Radio177358.this.audioService != null) {
                            Radio177358.this.setTrackTitle(Radio177358.this.audioService.getNowPlayingText());
                        }

                        Radio177358.this.updatePlayButtons(true);
                        Radio177358.this.stopBlink();
                        if(Radio177358.this.seekBar != null) {
                            Radio177358.this.seekBar.setProgress(0);
                        }

                        Radio177358.this.setTimeText("0:00");
                        break;
                    // Stopping resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        Radio177358.this.resetProgress();
                        Radio177358.this.updatePlayButtons(false);
                        Radio177358.this.stopBlink();
                        if(Radio177358.this.statusText != null
                                && !Radio177358.this.statusText.equals(Radio177358.this.getString(R.string.no_track))) {
                            Radio177358.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio177358.this.syncPlaybackUi();
                        Radio177358.this.updatePlayButtons(true);
                        Radio177358.this.stopBlink();
                        break;
                    case Paused:
                        Radio177358.this.updatePlayButtons(false);
                        Radio177358.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = Radio177358.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates set the seek bar when present and always the time text; a missing
            // extra reads as 0.
            if("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio177358.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    Radio177358.this.seekBar.setProgress(position);
                    Radio177358.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                Radio177358.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title is not no_track.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio177358.this.audioService != null && Radio177358.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio177358.this.statusText != null
                            && !Radio177358.this.statusText.equals(Radio177358.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio177358.this.getString(R.string.no_track);
                }

                Radio177358.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED needs nothing; ERROR shows its message in the title when one is given.
            if(!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio177358.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state, returning whether anything changed. The activity field must be set before
     * execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177358 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                // Queued items start downloading only when a mobile connection is reported.
                boolean mobileConnected = NetworkState.isMobileConnected();
                if(this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // An empty placeholder item stands in when the service plays another playlist,
                    // so no row matches as current.
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Kept entries are marked not downloaded unless the file exists.
                                if(cacheItem.downloaded) {
                                    if(!(this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start here; otherwise rows marked playing or
                                // streaming that are not the current track of the active playlist
                                // become STOPPED.
                                if(mobileConnected && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if(activePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file-existence checks run.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
