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
 * Serves as the click listener for its own control buttons and as both the item click and the
 * context menu listener of the playlist adapter, which is why refreshPlaylistView passes this
 * activity to the adapter three times.
 */
public class Radio177338 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the activity matches the
     * "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker =
            new AndromoActivity.ActivityThemeChecker();
    private static boolean defaultEnabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * The track info dialog's content is kept in these fields rather than in the dialog itself, so
     * onPrepareDialog can refill a reused dialog and onSaveInstanceState can carry the text and
     * scroll offset across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the info context menu entry just before the
     * progress dialog is shown, read by onPrepareDialog to start the fetch, and cleared when the
     * info arrives or the fetch is cancelled. It is saved under "GettingTrackInfo", so a fetch cut
     * off by recreation starts again.
     */
    AudioItem pendingItem;
    /**
     * Fetch task in flight for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Address of the last live stream whose metadata came back null or empty; onPrepareDialog
     * skips a new fetch for that same address and shows the dialog without stream details. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * List shown in the RecyclerView; it is replaced when the manager reports a loaded or expanded
     * playlist, and when the bound service already plays a list that isSameAs this one.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it picks
     * the loading path in onCreate and makes onStop save the list and onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; refreshPlaylistView or
     * onServiceConnected uses it once to start the first track and then clears it.
     */
    private boolean autoPlayOnLoad;

    /**
     * Set just before the activity hands over its non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background reconciliation of cached file state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh action from the options menu; null until the menu exists or when the menu removed
     * it, in which case refresh animations are only remembered in progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is there; it is also saved with the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists only.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and onCreate uses it to ask for a playlist with no allowed age after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding trackInfoLoader;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views below are looked up lazily on first use; onStop nulls trackTitleText and seekBar so
     * the next use finds them again.
     */
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // pending ringtone/notification/alarm request while permissions are asked for
    private int pendingSoundType = -1;
    /**
     * Track index for the pending sound request; -1 together with pendingSoundType means nothing
     * is pending, and onActivityResult resumes a request only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and put back after recreation.
     */
    private String statusText;
    /**
     * One toast is reused so that quick toggles of shuffle or repeat replace the shown text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Colors are ARGB ints; 0xdfffffff is white with alpha 0xdf, 223 of 255. applyToolbarColor
     * overwrites both once the theme or the toolbar swatch is known.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * -1 means unset; onCreate fills it from StationNames.getStationId, and the share actions pass
     * it to StationNames.getName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Binding guards: serviceBinding is set when bindService is called and serviceBound when the
     * player service connects. onStart binds only when both are false, and onStop unbinds and
     * resets both only when the player service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Primary toolbar color most recently applied to the music controls background by
     * onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * These flags gate both the entries added by onCreateItemContextMenu and their handling in
     * onContextItemSelected; with the ringtone, notification and alarm flags false here, only the
     * info and share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareAsAction = true;

    // ringtone/notification/alarm
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist loading receiver
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toggled on each blink tick. Starting from false, the first tick hides the time text and
     * flips the flag to true, and the next tick shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Started when playback of this list is paused and stopped on preparing, playing and stopped;
     * each stop is followed by forcing the time text visible, because a stop can land between
     * ticks with the text hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
                    @Override
                    public void run() {
                        // The time view may not have been looked up yet, in which case a tick
                        // changes nothing and leaves blinkOn as it was.
                        if (currentTimeText != null) {
                            if (blinkOn)
                                currentTimeText.setVisibility(View.VISIBLE);
                            else
                                currentTimeText.setVisibility(View.INVISIBLE);
                            blinkOn = !blinkOn;
                        }
                    }
                }
    );

    /**
     * A Handler built without arguments uses the looper of the creating thread, here the main
     * thread, so posted runnables can touch dialogs and views even when the caller is a fetch
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * Index from the "AutoPlayTrack" extra, -1 when absent; it is used once by refreshPlaylistView
     * or the service connection and then reset to -1 so a reconnection does not start it again.
     */
    private int autoPlayTrack = -1;


    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; the permission is checked again, and if granted with a request
     * pending the flow continues to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                } else {
                    clearPendingSound();
                }
                break;
        }
        // Every request code still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		// Title string reported as the activity title in analytics.
		return getString(R.string.Radio177338_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation is only reachable when the activity's theme passes the "material"
        // check.
        return themeChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the ad layout and the music_controls stub inflated in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; every other click is routed by view id.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play does nothing until the player service is bound. The activity's playlist is
            // handed to the service before the play intent, so the service plays this list at the
            // playlist's current index, or index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop go through the service's own actions as started services; a missing
            // service means the click does nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this very list the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn so its
            // highlight follows, and with no playlist at all a toast is shown.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service advances when it plays this list, otherwise the
            // local playlist advances with a manual reason and only the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Two way toggle: from SEQUENTIAL it goes to SHUFFLE, and from any other mode back to
            // SEQUENTIAL; the toast names the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {

            // The current repeat mode is read from preferences, not from the playlist, defaulting
            // to "OFF" when never stored; valueOf throws IllegalArgumentException for a stored
            // name that is not a RepeatMode constant.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The empty body replaces whatever the superclass would do when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when an item in the list is selected.
     * Start playing the selected item.
     *
     * @param position item that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;

        // playTrack moves the playlist index and starts the service on that track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id to carry the action (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id to carry the row position; onContextItemSelected decodes
        // both. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header shows the item's title; a null item gets the generic title and no
                // info entry.
                menu.setHeaderTitle(item.title);

                // track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone needs both the feature flag and a device that reports telephony.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog to indicate that we're trying to get the information for the selected item
     */
    static final int FILE_PROGRESS_DIALOG = 3;

    /**
     * Track information dialog box
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Show the track information dialog
     *
     * @param item the audio item to show the info for
     * @param ti the stream information, if any
     * @param tags a file's tags, if any: they fill the artist, album and year
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 ti, final TrackInfo tags) {
        // Clearing the task and the pending item first means a later cancel of the progress dialog
        // has nothing to cancel, and onSaveInstanceState no longer saves the item for a refetch.
        this.currentTask = null;
        this.pendingItem = null;

        if (handler != null) {
            // The work is posted so the dialog calls run on the main thread, whichever thread
            // delivered the fetch result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next use goes
                    // through onCreateDialog again.
                    removeDialog(FILE_PROGRESS_DIALOG);

                    String shoutcast = "";

                    // Stream info counts only when it is non-null and not the very
                    // TrackInfo2.empty() object; that object is what failed or skipped fetches
                    // pass in.
                    if (ti != null && ti != TrackInfo2.empty()) {
                        String newln = System.getProperty("line.separator");

                        // With a song title the dialog title stacks both, separated by a blank
                        // line: item title "Morning" and song "Song A" give "Morning", an empty
                        // line, then "Song A".
                        if (ti.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newln + newln + ti.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Lines are built from ti.status, the listener counts and the bitrate, one
                        // per line, with the platform line separator.
                        shoutcast =
                                getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newln
                                        + getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + newln
                                        + getString(R.string.metadata_peak_listeners, ti.peakListeners) + newln
                                        + getString(R.string.metadata_max_listeners, ti.maxListeners) + newln
                                        + getString(R.string.metadata_bitrate, ti.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Without file tags artist, album and year become empty strings, which makes
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a recreated one
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null address that differs from the last failed stream; while lastBadHtml
        // is null every non-null address counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used in onStart and onStop to register and unregister the three local broadcast
        // receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio177338_activity_title);

        // The controls stub is swapped for the radio controls layout; NO_ID keeps the id the
        // inflated layout already has instead of overriding it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // handle button clicks on the stream/playlist controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler; it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip a full relayout on
        // updates.
        recyclerView.setHasFixedSize(true);

        // setup the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a still unset accent color is filled in.
        if (accentColor == -1)
            accentColor = StationNames.getStationId(this);
        
        // Set when a saved info fetch was interrupted, so the reload below asks for a playlist
        // with no allowed age.
        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

	        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // grab the index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // grab the notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // don't auto-play if we're loading from a saved state or if the intent
        // has come from a notification.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no second load is started; the result arrives later
        // through PlaylistManagerReceiver.
        boolean isLoading = Radio177338_PlaylistManager.isLoading(this);

        if (!isLoading) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio177338_track_types,
                            R.array.Radio177338_track_files
                    );

            // pull in a day-old file
            if (playlistExpandable) {
                // Expandable lists get the refresh action in the menu.
                needRefreshAction = true;
                long ageLimit;
                // The normal age limit is 86,400 times 1000, i.e. 86,400,000 ms or 24 hours; with
                // the info dialog open or an info fetch pending, 0 is passed instead as the
                // maximum age.
                if (showingTrackInfo || gettingInfo)
                    ageLimit = 0L;
                else
                    ageLimit = 86400L * 1000L;
                loadPlaylistWithMaxAge(ageLimit);
            } else {
                // load the embedded track list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177338/radio_playlist_629644_504518_177338";
                expander = expander.addTracks(this,
                        R.array.Radio177338_track_files,
                        R.array.Radio177338_track_titles,
                        R.array.Radio177338_track_descriptions,
                        R.array.Radio177338_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch during loading the two flags are computed here; after recreation
            // they were already read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Radio177338_track_types,
                                        R.array.Radio177338_track_files
                                );
            }
            // show a progress indicator while the playlist is expanding
            if (Radio177338_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume controls will adjust music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this for the same
        // layout.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // The current display rotation is recorded once at creation.
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyToolbarColor to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad goes into the same layout used at creation.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Synchronizes the cached state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it without a null check.
         */
        Radio177338 activity;

        /**
         * Cancellation needs no cleanup: the loops stop at the next isCancelled check and
         * onPostExecute skips the redraw.
         */
        @Override
        protected void onCancelled() {}

        /**
         * Re-synchronize the cached state of the local playlist with
         * the cached file state in the cache database.
         *
         * @param params unused
         * @return whether any item changed
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Two passes depending on whether the player service is bound: with it, cache state is
            // reconciled and the service's current item gets its play status; without it, only
            // downloaded flags are checked against the files on disk.
            boolean didChange = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Checked once per run; queued items are downloaded only when this is true.
                boolean hasMobile = NetworkState.isMobileConnected();
                File file;

                if (activity.audioService != null) {
                    // isPlaying means the service holds this same playlist, not that audio is
                    // sounding.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // When the service holds another list, the empty item is used so no playlist
                    // item counts as current.
                    if (isPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Only items the cache knows as downloaded are reconciled; others go
                        // straight to the current item check below.
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A downloaded flag whose file is gone is cleared. An item with no
                            // recorded file name counts as missing too.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                // A file is checked for on disk whenever a file name is recorded.
                                // If it is missing, the item is marked not downloaded.
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    didChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (fileExists) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;

                            // a queued item is downloaded immediately when the mobile connection is on.
                            if (hasMobile && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                // if this is not playing, and the cache state is playing, reset the
                                // state back to stopped.
                                if (!isPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                        }

                        // This check sits outside the downloaded block, so only the service's
                        // current item on this same list goes on, whether it is cached or not.
                        if (!isPlaying || !isCurrentItem)
                            continue;

                        CacheItem.CacheState playState;

                        // Status comes from the service: playing and streaming gives STREAMING,
                        // playing otherwise PLAYING, paused PAUSED; any other state leaves the
                        // cache entry as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playState = CacheItem.CacheState.STREAMING;
                            } else {
                                playState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            playState = CacheItem.CacheState.PAUSED;
                        } else
                            continue;

                        activity.cacheService.setItemStatus(url, playState);
                        didChange = true;
                    }
                } else {
                    // Without a bound player service only the file checks run; the continue
                    // statements skip didChange when the file is present or the entry needs no
                    // change.
                    for (int i = 0, l = activity.playlist.size(); i < l; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }

                                if (fileExists) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            didChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return didChange;
        }

        /**
         * Redisplay the list if the cached state of any item changed.
         * @param result whether any item changed
         */
        @Override
        protected void onPostExecute(Object result) {
            // The background result is a boxed Boolean; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean didChange = (boolean)result;

            if (!isCancelled() && didChange && activity.recyclerView != null) {
                // tell the adapter to redisplay itself
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setSoundWithPermission(int type, int index) {
        // The request is stored first so the permission callbacks, which only receive a request
        // code, can find the track again.
        pendingSoundType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog explains the request before
            // asking; cancelling it in any way drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type (1, 2 or 3) doubles as the request code,
                                        // so onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio177338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        clearPendingSound();
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingSound();
                            }
                        }
                );
            } else {
                // Without a rationale the storage permission is requested straight away, again
                // with the sound type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // set the ringtone, notification sound or alarm for the
            // currently selected track.
            switch (type) {
                // Maps the menu's sound types to RingtoneManager types: 1 ringtone, 2
                // notification, 3 alarm; any other type does nothing.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is done once the service has been started, so the pending fields are
            // reset.
            clearPendingSound();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults could be empty if the permissions request is canceled
        switch (requestCode) {
            case 1:
                // An empty result array, as on a cancelled request, counts as denied; only a grant
                // triggers setItemAsSound with the stored track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than the three sound types belong to the superclass.
            default:
                // allow super to handle the callback
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Runs for every request code, so a pending sound request never outlives its answer.
        clearPendingSound();
    }

    private void clearPendingSound() {
        // -1 in both fields is the "nothing pending" marker checked by onActivityResult.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceled) {
        // OK and Cancel share one click listener, which tells them apart by the button constant;
        // dismissal by back or outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceled)
                .create()
                .show();
    }

    /**
     * The mode goes to the activity's playlist, to the service's playlist (which may be another
     * object), and to preferences as the enum name under "PLAYLIST_MODE", where getPlaylistMode
     * and future loads read it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist listener = null;
        if (audioService != null) {
            listener = audioService.getPlaylist();
        }

        if (listener != null)
            listener.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any playlist
                // load reads it.
                editor.commit();
            }
        }

        // Callers from the options menu pass null, which changes the mode without a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service gets the mode through its own setter, the local playlist through its field, and
     * preferences under "REPEAT_MODE" for the next cycle and the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updatePlayPauseButtons(boolean show) {
        // Exactly one of play or pause is visible. Pause shows only when asked to and the service
        // holds this list; for example a Paused broadcast passes false, so play becomes visible.
        boolean pauseVisible = show && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (pauseVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText == null || toastText.length() <= 0)
            return;

        if (toast == null) {
            // Created once with empty text, then only its text is changed on later calls.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    private void applyToolbarColor(int suggestedTint) {

        // -1 means no color was supplied: the toolbar theme's text color is used when the theme
        // attribute resolves, otherwise the previous color stays.
        if (suggestedTint == -1) {
            // if there is a toolbar theme, use its light color.
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResource));
            }
        } else
            this.toolbarColor = suggestedTint;

        this.toolbarTint = toolbarColor;

        // The tint is the theme's accent color, with the toolbar color passed in for the theme
        // accent lookup.
        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResource), toolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the toolbar color; the title
        // and time texts get the same color so the controls match.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    private void setItemAsSound(final int index, final int soundTypeFlags) {
        // Checks run in order: storage mounted, playlist present, item at a valid index, not a
        // live stream, and for ringtones a device with telephony; each failure shows its own toast
        // and stops.
        boolean mounted = isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // a live stream can't be set as the ringtone/notification/alarm.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundTypeFlags)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // without telephony, ringtones can't be set but notifications and alarms still work.
                    if (!hasTelephony()) {
                        if (soundTypeFlags == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The work is done by SetRingtoneService, which gets the item, the playlist
                    // folder and the RingtoneManager type; its outcome comes back as the
                    // RINGTONE_SET or ERROR broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", soundTypeFlags);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundTypeFlags)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a grant that only the settings screen can
        // give; earlier versions allow it without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettingsPermission(final int type, int index) {
        // Stored so onActivityResult can resume with the same sound type and track once the user
        // returns from the settings screen.
        pendingSoundType = type;
        pendingTrackIndex = index;

        // ask for permission. if the user agrees, bring up the settings activity;
        // the result comes back in onActivityResult.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI targets this app's own entry on the write
                                // settings screen, and request code 50 is what onActivityResult
                                // waits for.
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                clearPendingSound();
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                }
        );
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // counts as a device without it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write MEDIA_MOUNTED state passes; a card mounted read-only reports a
        // different state and is rejected.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it is kept even when the title view does
        // not exist.
        statusText = title;

        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    private void setTimeText(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    private String getSoundTypeName(int soundTypeFlags) {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        switch (soundTypeFlags) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeFlags);
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expansion runs in the manager service. The static slot is first seeded with a playlist
        // that has the id, modes and class name but no tracks added; the intent then names the
        // four resource arrays and the file the manager saves to after expanding.
        Intent loadIntent = new Intent(
                "com.elnovan.montreal.Radio177338.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177338_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177338/radio_playlist_629644_504518_177338";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177338_PlaylistManager.setLoadedPlaylist(
                expander.build()
        );
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177338_track_files);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177338_track_titles);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177338_track_descriptions);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177338_track_types);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177338_playlist.json");
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as PLAYLIST_EXPANDED, where the receiver picks up the manager's
        // loaded playlist and stops the animation.
        startService(loadIntent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Saving hands the list through the manager's static slot, so setLoadedPlaylist has to run
        // before the service is started; the file name matches the one used for load and expand.
        Intent intent = new Intent(
                "com.elnovan.montreal.Radio177338.PlaylistManager.action.SAVE",
                null,
                this,
                Radio177338_PlaylistManager.class
        );
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177338_playlist.json");
        Radio177338_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created on the first call and only given the new playlist later, so its
        // listeners and row layout stay the same.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // generate the adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio177338
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position saved in onPause is restored before any auto play.
        restoreListPosition();

        // Without a bound service the auto play flags are left for onServiceConnected to handle.
        if (playlist == null || audioService == null)
            return;

        // An explicit track wins over auto play. It starts only when the service is stopped, or
        // paused on a different list, so a running or paused session of this list is not
        // interrupted; the index is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayOnLoad) {
            // play the first item on the list.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        } else {
            // With no auto play requested there is nothing to clear.
            return;
        }

        // clear the setting
        autoPlayOnLoad = false;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE; shuffle and repeat modes are kept in this named file.
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored mode wins; without one it falls back to the playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; a missing entry scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible, such as a single
            // row taller than the list, NO_POSITION becomes 0.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION)
                top = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    // Playback state and current index are stored alongside the scroll position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the bound service holds this same playlist, even if it is paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * current track if the service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service only when the service's list neither matches the
        // old activity list nor isSameAs the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceSoundList = audioService.getPlaylist();
            if (serviceSoundList != null) {
                // The Object cast selects the matches(Object) overload. When the service's list
                // does not match the old list but isSameAs the new one, the track index is carried
                // over.
                if (!serviceSoundList.matches((Object) playlist)) {
                    if (!serviceSoundList.isSameAs(newPlaylist))
                        return;

                    // The service list's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new list by identity,
                    // then by address. For example an item moved from row 2 to row 5 is found at
                    // 5.
                    int index = serviceSoundList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceSoundList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // only update the index if it is valid
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // keep the pause/stop state of the service
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateItemContextMenu; -1 means the item
        // did not come from that menu.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        boolean started = false;

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // set ringtone
                if (ringtoneEnabled) {
                    // Sound entries first need the write settings grant; if missing, the user is
                    // asked and the request resumes in onActivityResult, otherwise it goes
                    // straight to the storage permission step.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                // set alarm
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // share
                if (shareEnabled)
                    shareSelectedItem(position);
                break;
            case 6:
                // get info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(FILE_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Download and play applies only to downloadable items that are not live
                    // streams.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents with equal intents and request codes are treated as one
                        // and would replace each other.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // The play intent carries the track index, player type, playlist id, the
                        // manager's preference name, the title when present, and a PendingIntent
                        // that reloads the playlist file from the manager.
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177338_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio177338_PlaylistManager.loadIntent(this, "Radio177338_playlist.json");
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                notificationId,
                                playIntent,
                                0
                        );
                        // The wrapped play intent goes to the cache service as the autoplay
                        // intent, directly when bound or through a DOWNLOAD intent with AUTOPLAY
                        // set when not.
                        if (autoplayIntent != null) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            else {
                                Intent intent2 = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.elnovan.montreal.extra.FROM_URI", selectedItem.uri);
                                intent2.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                intent2.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent2);
                            }
                            started = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // When the cache service is not bound, the download intent is only built
                        // here and started once after the switch.
                        if (cacheService != null)
                            cacheService.downloadFile(selectedItem.uri);
                        else {
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15:
                // play
                playTrack(position);
                started = true;
                break;
            case 16:
                // Pause and stop apply only when the chosen row is the current item of the list
                // the service is playing, with auto play turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case 18:
                // set progress to zero
                if (audioService != null && playlist != null) {
                    boolean didChange = false;

                    // For the current item the service's playback is reset and its stored progress
                    // set to 0; for any other row only the cache progress is reset, which needs
                    // the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        didChange = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        didChange = true;
                    }

                    if (didChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or builds a DELETE intent
                        // started after the switch.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(selectedItem.uri);
                        else {
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // if we created an intent, send it to the service.
        if (intent != null) {
            startService(intent);
        }

        // Analytics names are looked up only for entries that started playback.
        if (started) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every group handled above counts as consumed, even when a missing playlist or service
        // made it do nothing.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // showDialog creates each id once through this method and reuses the dialog, calling
        // onPrepareDialog before every show; removeDialog forces a new one.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             // Closing the dialog with OK or by cancelling clears
                                             // the flag, so onPrepareDialog stops filling it and
                                             // the next save does not record it as open.
                                             showingTrackInfo = false;
                                         }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                                .create();

                break;
            case FILE_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch tasks report no progress.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back cancels the running fetch, drops the pending item and
                        // removes the dialog; if the fetch has already finished there is nothing
                        // to do.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(FILE_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                // Any other id belongs to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Before showTrackInfo has set the flag, or without the inflated view, the old
            // contents are left untouched.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);

            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable, after the new description
                    // has been laid out; scrolling earlier could be clamped to the old content
                    // height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable setRunnable = new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };

                        scrollView.post(setRunnable);
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == FILE_PROGRESS_DIALOG) {
            // After recreation the pending item comes from the saved state, so an interrupted
            // fetch starts again here.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // fetch the stream metadata unless this stream already failed.
                    if (isNewBadHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onError(String url, int code) {}
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                // remember a stream without metadata so it isn't fetched again
                                if (info == null || info == TrackInfo2.empty())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, info, null);
                            }
                        };
                        // The task is kept in currentTask so the progress dialog's cancel can stop
                        // it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty(), null);
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, null, info);
                        }
                    };

                    // Asset items read tags from the app's bundled files; all others go through
                    // RemoteInfoTask with the item's address.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the item address: folder
                            // "music" and address "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves the address as it is.
                            if (folderName == null || "".equals(folderName))
                                ;
                            else {
                                fileName = folderName + "/" + fileName;
                            }

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is replaced by an info dialog with no stream details and no
                            // tags.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(FILE_PROGRESS_DIALOG);
                                        showTrackInfo(item, TrackInfo2.empty(), null);
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop turn.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(FILE_PROGRESS_DIALOG);
                        }
                    });
            }
        }
    }

    /**
     * Given an item in the current playlist,
     * share the item with other apps installed
     * on the device.
     *
     * @param index position of the item in the playlist
     */
    private void shareSelectedItem(int index) {
        Intent intent = null;

        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The share text comes from getNowPlayingText and is sent as plain text with
                // ACTION_SEND, letting the system offer the apps that accept it.
                String str = getNowPlayingText(item);
                if (str.length() == 0)
                    str = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null)
            startActivity(intent);
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds the text inside the "listening to" string. Title "Intro", artist "Band" and album
        // "Live" give "Intro (Band, Live)"; a remote item then adds a space and its address; an
        // item without a title uses its address alone.
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackText = item.title;

                // The parentheses appear only when at least one of artist, album or year is
                // present, with the present ones joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";

                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", ";
                            trackText += album;
                        }
                        if (hasYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                // the address is only included for web items
                if (item.isRemote()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
            } else {
                // if the track title is empty, use the address
                if (item.uri != null && item.uri.length() > 0)
                    trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Starts a rotation animation on the menu item.
     */
    private void startRefreshAnimation() {
        boolean pending;

        // Expands the refresh item's action view; before the menu exists the request is only
        // stored in progressPending for onCreateOptionsMenu to replay.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
            pending = true;

        progressPending = pending;
    }

    /**
     * Stops a rotation animation on the menu item.
     */
    private void stopRefreshAnimation() {
        // Collapses the action view and clears any stored request, so a later menu creation does
        // not restart the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menuToAdd) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menuToAdd);

        // Depending on shareAsAction, share is pinned to the toolbar with its icon or removed from
        // the menu.
        if (shareAsAction) {
            MenuItem shareItem = menuToAdd.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuToAdd.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable playlists, and an animation
        // asked for earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menuToAdd.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menuToAdd.removeItem(R.id.refresh);
        }

		// Hands the inflater and menu to the superclass, with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menuToAdd, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menuToPreparte) {
		return super.onPrepareOptionsMenu(menuToPreparte);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here set value to true; the others, including the shuffle items, fall
		// through to the superclass below.
		boolean value = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists, and change the mode without a
                // toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    value = true;
                }
                break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    value = true;
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    value = true;
                }
                break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list comes back at
                // the same place.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                value = true;
                break;
            case R.id.share:
                String text = "";

                // The service's now playing text is used unless it is empty or the "no track"
                // placeholder; a remote current item adds its address. Without a track, the
                // playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isFile = currentItem != null && currentItem.isRemote();
                    if (isFile) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }

                // With nothing else to say, the share text names the station from the accent
                // color.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                value = true;
                break;
            case R.id.goto_current_track:
                // Only shows a "no current track" toast.
                value = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
		        if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                value = true;
                break;
		}

        return value || super.onOptionsItemSelected(item);
	}

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent =
                new Intent(
                        "com.elnovan.montreal.Radio177338.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio177338_PlaylistManager.class
                );
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177338_playlist.json");
        // Maximum age in milliseconds, for example 86,400,000 for one day.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
        // expansion and a SAVED status reloads the file with a one-day limit; any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bind to the service now that the activity is visible.
        if (!serviceBound && !serviceBinding) {

            // Both services are bound together under the single serviceBinding guard; the player
            // bind intent carries the START action and player type 3.
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a start without a matching
        // stop cannot register it twice; onStop unregisters and nulls all three.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Often the service is not connected yet at this point, in which case nothing changes;
        // onServiceConnected calls this again.
        updateNowPlayingUi();	
    }

    private void updateNowPlayingUi() {
        // Updates only when the service holds this list. Without a track the time shows "0:00";
        // otherwise the title is set when the title view has not been looked up yet, and a
        // position of -1 shows "0:00".
        if (audioService != null && isPlayingPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            } else {
                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String positionText;

                if (position != -1)
                    positionText = TimeFormatter.format(position);
                else
                    positionText = "0:00";

                setTimeText(positionText);

                // While playing, progressUpdater is scheduled to tick once a second.
                if (audioService.isPlaying() && currentTimeText != null)
                    currentTimeText.postDelayed(progressUpdater, 1000);
            }

            // Play or pause visibility follows whether the service is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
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

        // Saves the scroll position and playback state on every pause, so the next
        // refreshPlaylistView can restore them.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Save additional, non-configuration state here.
     *
     * @param outState the bundle to save into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress; onCreate treats its
        // presence as an interrupted fetch.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view so a recreated dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	public void onStop() {
		super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio177338_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Both connections are released together, since onStart bound them together.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next use looks them up again in the current layout.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its result cannot try to show a dialog after the
        // activity is gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int lightToolbarColor) {
        // apply the secondary color
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The light color may be -1, in which case applyToolbarColor falls back to the theme.
        applyToolbarColor(lightToolbarColor);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager's results: loaded and expanded lists are installed, a load
            // failure starts an expansion, and an expansion error stops the animation.
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old list: true when the
                // service has no list yet or holds the same list as this activity.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio177338_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored repeat and shuffle modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list is saved again through the manager right after it is
                    // installed.
                    savePlaylist();

                    // The service was on the old list or on none, so it is switched to the new
                    // one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused session of this list restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without saving, since the expansion request asked
                // the manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylistObj = Radio177338_PlaylistManager.getLoadedPlaylist();
                if (newPlaylistObj != null) {
                    playlist = newPlaylistObj;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is
                // handled, by stopping the refresh animation.
                action = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (action != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(action);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String state;
            int seekTo;
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isPlayingPlaylist())
                return;

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

                // STATE_CHANGED carries a PlaybackState name; a name that is not a constant makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, shows the pause button, stops blinking
                        // and resets the seek bar and time to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // Stopped resets seek bar and time, shows play, stops blinking, and blanks
                        // the title unless it already shows the "no track" placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // let the list redraw the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar, when it has been looked up, and always
                // updates the time text.
                if (seekBar != null) {
                    seekTo = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);

                    String positionText = TimeFormatter.format(seekTo);
                    setTimeText(positionText);
                } else {
                    seekTo = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(seekTo);
                    setTimeText(positionText);
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder; a non-empty text is blanked
                // when the service is stopped and the title is not already the placeholder.
                if (state == null || state.length() == 0) {
                    state = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        state = "";
                }
                setTrackTitle(state);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                state = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (state != null)
                    setTrackTitle(state);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Receives the set-sound service's success and error broadcasts; both branches are
            // empty.
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position on each tick and schedules the next tick one second later only
            // while the service is playing, so the loop ends on pause or stop; a position of -1
            // shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTo = audioService.getPosition();
                    String positionText;
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        positionText = TimeFormatter.format(seekTo);
                    } else {
                        seekBar.setProgress(seekTo);
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int seekTo = audioService.getPosition();
                    String positionText;
                    if (seekTo != -1) {
                        positionText = TimeFormatter.format(seekTo);
                    } else {
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                        currentTimeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder exposes the service through serviceRef; the get result may be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The UI and the blinking display are synced with the service as soon as it is known.
            updateNowPlayingUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist == null || audioService == null)
                return;

            // sync our playlist with the current playlist of the service.
            Playlist list = audioService.getPlaylist();

            // A service with no list or an empty list gets this activity's playlist without auto
            // play.
            if (list == null || list.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(list)) {
                playlist = list;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(list);
            }

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            // Auto play runs once per launch: an explicit track first, otherwise the first row,
            // each only when the service is stopped or paused on another list; both flags are
            // cleared afterwards.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay)
                    playTrack(autoPlayTrack);

                // so that we don't try to start again on the next connection
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                // play the first item on the list.
                if (canAutoPlay)
                    playTrack(0);
                autoPlayOnLoad = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The cache service loads this activity's own cache file after the shared one is set
            // as current.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177338_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The loader reference is dropped along with the cache binding.
            trackInfoLoader = null;
        }
    };

    private void playTrack(int index) {
        // The playlist index moves even when the adapter has no item for it, in which case nothing
        // is played.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item == null)
            return;

        if (audioService != null) {
            // The service gets this playlist before the play intent, so the index refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view lets updateNowPlayingUi, which only sets the title when this
            // is null, write the new track's title.
            trackTitleText = null;

            // If the player service is not bound yet, it is bound with the play intent; otherwise
            // the now-playing display is updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
}
