/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while a mini-player bar mirrors
 * that service's state. A separate playlist manager service loads, expands and saves the playlist
 * away from the activity and reports back through local broadcasts. Those broadcasts replace the
 * activity's playlist and hand it to the audio service when the service is playing the same list.
 * Binding to the audio and cache services and registering the receivers happen in onStart and are
 * undone in onStop, so service callbacks and broadcast updates only arrive between those two
 * calls. Ringtone, notification and alarm actions pass through storage and system-settings
 * permission checks, carrying the chosen action and row in pendingPermissionCode and
 * pendingPermissionValue until the permission result comes back.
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

import com.elnovan.montreal.Playlist.AdvanceReason;
import com.elnovan.montreal.Playlist.PlaylistExpander;
import com.elnovan.montreal.Playlist.PlaylistSource;
import com.elnovan.montreal.Playlist.RepeatMode;
import com.elnovan.montreal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the mini-player buttons and as the playlist adapter's item-click
 * and context-menu listener. Button taps, row taps and row context menus therefore all arrive at
 * methods of this one activity, which reads and changes the shared playlist, audioService and
 * audioCacheService fields.
 */
public class Radio177361 extends
        AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Station id used to name the station in share text when there is no track text to send. It
     * stays -1 until onCreate reads it from StationNames, and onCreate only overwrites it while it
     * is still -1.
     */
    int defaultTheme = -1;

    /**
     * Static, so its value is shared by every instance of this activity rather than kept per
     * screen.
     */
    private static boolean enabled = true;

    /**
     * Static and shared by every instance; isParentReachable returns whatever this checker reports
     * for the "material" name.
     */
    private static AndromoActivity.ActivityThemeChecker themeHelper = new AndromoActivity.ActivityThemeChecker();

    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task. onStop cancels it with interruption and clears the
     * field, so no pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reloaded from PodcastPreferences on every onStart, so the STREAM value here only holds until
     * the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    protected boolean isParentReachable() {
        // The result depends entirely on the shared theme checker's answer for "material".
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last text put into the track title view. setTrackTitle keeps it in step with the view,
     * onSaveInstanceState stores it, and onCreate puts it back. The broadcast receiver compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Background color for the control bar, taken from the toolbar swatch only when the swatch
     * reports a real color rather than -1.
     */
    private int toolbarColor;

    /**
     * Returns true only when the cache service is bound, the path is non-null and non-empty, and a
     * file exists where the cache service says that path is stored. An unbound service, a null
     * path or an empty path all give false without touching the file system.
     */
    private static boolean isCachedFile(Radio177361 activity, String path) {
        if ((activity.audioCacheService != null) &&
                (path != null) && (path.length() > 0)) {
            File file = new File(activity.audioCacheService.getFilePath(path));
            return file.exists();
        }
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lower-casing the literal yields "radio_event"; the value depends on nothing else.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing. The activity field has to be assigned before
     * execute, since doInBackground dereferences it at once. The task returns whether any record
     * changed, so the list is only redrawn when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177361 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // changed becomes true whenever a cache record is rewritten; onPostExecute redraws the
            // list only in that case.
            boolean changed = false;
            boolean playing = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // The mobile flag is read once per pass, so a change in connectivity during the
                // loop is not seen until the next pass.
                boolean mobileConnected = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    // playing is true only when the service holds this same list. Otherwise
                    // currentTrack is the empty item, so no row counts as the current track and
                    // every PLAYING or STREAMING mark gets cleared below.
                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playing? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before every item, so the cancel from onStop ends the
                    // pass between items instead of finishing the whole list.
                    for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(null!=item) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Only URLs the cache service reports as downloaded are reconciled;
                            // other rows are left for the playback-status step below.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned (downloaded) record keeps its pin only if its file
                                // still exists. For example, a pinned item whose file was deleted
                                // from storage is set back to not-downloaded, and changed becomes
                                // true.
                                if (cacheItem.downloaded) {
                                    // The file is checked whenever a file name is recorded. If it is
                                    // missing, cachedFile is false, so the pinned item is unpinned.
                                    boolean cachedFile =
                                            Radio177361.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFile) {
                                        // return to unpinned state if the cached file is not usable
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file is missing, a downloaded but unpinned item drops
                                    // to NONE instead of being pinned.
                                    boolean cachedFile = Radio177361.isCachedFile(activity, cacheItem.fileName);
                                    if (cachedFile) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED item resumes its download only while on mobile data,
                                // and only if it is downloadable and not a live stream. A PLAYING
                                // or STREAMING mark on any row other than the service's current
                                // track is turned into STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (mobileConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    // resume queued download on mobile data
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. When
                            // the service is stopped this row's status is left as it is.
                            if (playing && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { //activity.audioService==null
                    // Without a bound audio service only the file checks run, because there is no
                    // current track or playback state to copy.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(null!=item) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean cachedFile;
                                if (cacheItem.downloaded) {
                                    cachedFile = Radio177361.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFile) {
                                        // return to unpinned state if the cached file is not usable
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFile = Radio177361.isCachedFile(activity, cacheItem.fileName);
                                    if (cachedFile) {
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
            } else  if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is not redrawn after a cancel, or when nothing changed, or when the list
            // view is missing.
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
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
     * Sets up the mini-player and the list, restores any saved dialog and title state, and decides
     * whether to autoplay. It then either waits for the playlist manager, asks it to load the
     * saved playlist, or builds the playlist straight from resource arrays. The order matters: the
     * list view and layout manager must exist before refreshPlaylistView runs, and the saved state
     * must be read before autoPlayPending and the load age are decided.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177361_activity_title);

        // inflate the mini-player controls ViewStub
        ViewStub miniPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        if (miniPlayerStub != null) {
            // Swaps the stub for the radio_controls layout. An inflated id of -1 is View.NO_ID, so
            // the inflated view keeps the id its own layout gives it instead of taking a new one.
            miniPlayerStub.setLayoutResource(R.layout.radio_controls);
            miniPlayerStub.setInflatedId(-1);
            View miniPlayerView = miniPlayerStub.inflate();
            if (miniPlayerView == null) {
                miniPlayerStub.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up only if still null and get a listener only if found, so
        // a layout without one of these buttons does not cause a crash.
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

        // Later code calls playlistView.getAdapter() without checking for null, so the layout is
        // expected to contain this recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only set while still -1, so a value already present is kept.
        if (defaultTheme == -1) {
            defaultTheme = StationNames.getStationId(this);
        }
        boolean displayingInfo = false;
        // Restores the fields onSaveInstanceState wrote. A saved trackInfoItem means a track-info
        // fetch was under way, so that case also counts as displaying info and affects the load
        // age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            displayingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(null!=trackInfoItem) {
                displayingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(null!=statusText) {
                // Reapplies the saved title to the view; setTrackTitle also stores it back into
                // statusText.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(null!=intent) {
            // -1 means no particular track was requested; refreshPlaylistView and the service
            // connection only act on values of 0 or more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoplay unless restoring saved state or opened from the notification
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver, which builds and shows it. Until then playlist stays null.
        if (Radio177361_PlaylistManager.isLoadingOrExpanding(Radio177361.this)) {
            // don't create playlist here -- playlist has to be created after loaded or expanded
            if(savedInstanceState==null) {
                // Both flags are only computed on a fresh launch; after a restore the saved values
                // read above are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177361_track_types, R.array.Radio177361_track_files);
            }
            if(Radio177361_PlaylistManager.isExpanding(Radio177361.this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177361_track_types, R.array.Radio177361_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 while track info is
                // shown, so the saved file's age is never acceptable in that case.
                long expireMs = 86400000L;
                if(displayingInfo) {
                    expireMs = 0L;
                }
                loadPlaylistWithMaxAge(expireMs); // load expiring after 1 day, or right away while track info is shown
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, using
                // the stored shuffle and repeat modes, and shown without waiting for any service.
                PlaylistExpander builder = new PlaylistExpander(this);
                // The same id string that expandPlaylist uses for the manager's template playlist.
                builder.id = "Radio177361/radio_playlist_629644_504518_177361";
                PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio177361_track_files,
                       R.array.Radio177361_track_titles,
                     R.array.Radio177361_track_descriptions,
                              R.array.Radio177361_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getDefaultRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                // Built before refreshPlaylistView so the adapter gets a non-null playlist.
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }

        // use volume buttons to adjust STREAM MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in a field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(null!=display) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the title color from the toolbar theme, because
        // no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner ad load into the same container when the base class reports a delayed
        // load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the SET_ type that setSoundWithPermission used, since it passes its
        // type straight through as the request code and each PERM_ constant equals the matching
        // SET_ constant. The row position comes from pendingPermissionValue, saved before the
        // request.
        switch (requestCode) {
            case PERM_RING_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERM_NOTIF_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERM_ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the outcome, including a denial or an empty
        // result array, so an old request cannot run later.
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }


    /**
     * Each SET_ value doubles as the permission request code, so SET_RING, SET_NOTIF and SET_ALARM
     * must stay equal to PERM_RING_REQUEST, PERM_NOTIF_REQUEST and PERM_ALARM_REQUEST.
     */
    private static final int SET_RING = 1;
    private static final int SET_NOTIF = 2;
    private static final int SET_ALARM = 3;

    private static final int PERM_RING_REQUEST = 1;
    private static final int PERM_NOTIF_REQUEST = 2;
    private static final int PERM_ALARM_REQUEST = 3;

    /**
     * Runs the sound action at once if external-storage write permission is held; otherwise it
     * requests the permission, after a rationale dialog when the platform asks for one. The type
     * and row are kept in the pending fields first, so onRequestPermissionsResult can finish the
     * action once the answer arrives.
     */
    private void setSoundWithPermission(int type, int pos) {
        pendingPermissionCode = type;
        pendingPermissionValue = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionCode as the request code. That
                                        // field still holds the type set above, because nothing
                                        // else changes it while the dialog is open.
                                        ActivityCompat.requestPermissions(Radio177361.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the type is mapped directly onto a RingtoneManager
            // type; for example SET_NOTIF becomes TYPE_NOTIFICATION. Any other type does nothing.
            switch (type) {
                case SET_RING:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIF:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * True only for a fresh launch not opened from the notification. It is cleared once an
     * autoplay attempt has been made, so track 0 starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private boolean progressWhenReady;
    private MenuItem menuRefreshItem;
    /**
     * Action type and row position of a sound request waiting for a permission answer; -1 in both
     * means nothing is waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;
    /**
     * Track index from the launching intent; 0 or more starts that track once the service and
     * playlist are both ready, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the manager service to load the saved JSON playlist, passing the largest age in
     * milliseconds it may accept. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxExpiryMs) {
        Intent intent = new Intent(PlaylistManager_LOAD, null, this,
                Radio177361_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177361_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiryMs);
        startService(intent);
    }

    /**
     * The manager saves the playlist it holds in memory, so the activity's playlist is placed
     * there before the save intent is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(PlaylistManager_SAVE, null, this,
                Radio177361_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177361_playlist.json");
        Radio177361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. An
     * empty template carrying the id and the stored modes is placed in memory first, and the
     * refresh spinner is shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PlaylistManager_EXPAND, null,
                getApplicationContext(), Radio177361_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Radio177361/radio_playlist_629644_504518_177361";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getDefaultRepeatMode();
        builder.className = this.getClass().getName();
        Radio177361_PlaylistManager.setCurrentPlaylist(builder.build()); // save memory copy
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177361_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177361_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177361_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177361_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177361_playlist.json");
        // Tells the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylistFile itself.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Collapses the refresh action view if the menu exists, and drops any deferred request, so a
     * later menu rebuild will not show the spinner again.
     */
    private void hideRefreshAction() {
        if(menuRefreshItem != null) {
            MenuItemCompat.collapseActionView(menuRefreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Expands the refresh action view at once if the menu item exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows the spinner once the menu is inflated.
     */
    private void showRefreshAction() {
        if (menuRefreshItem != null) {
            MenuItemCompat.expandActionView(menuRefreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Attaches a new adapter the first time or hands the current playlist to the existing one,
     * then scrolls to the saved row. If the audio service is already bound it also performs any
     * pending autoplay. Does nothing if the list view is missing.
     */
    private void refreshPlaylistView() {
        if (null == playlistView) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio177361));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data, so the saved row index refers to the list being
        // shown.
        restoreListPosition();

        // Autoplay only starts when the service is stopped, or paused on a different list. A
        // requested track wins over the default track 0; a paused session of this same list is
        // left alone.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && (!playingThisList)))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && (!playingThisList)))) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Binding to the cache service selects the cache to use and loads this screen's cache data as
     * soon as the service is connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache is selected before ensureLoaded, so the load applies to that
            // cache.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177361_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the service also drops any pending cache request.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
     * cache task, unbinds both services and unregisters all receivers. The cached view references
     * are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio177361_PlaylistManager.isSavingOrExpanding(Radio177361.this)) {
            savePlaylistFile();
        }
        if(cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services were bound together in onStart under one flag, so both are unbound
        // together; clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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

        // With the title view cleared, the next updatePlaybackState or playTrack fetches the
        // now-playing text again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    /**
     * Private preferences file holding the repeat and shuffle modes shared by these player
     * settings.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_KEY, MODE_PRIVATE);
    }

    /**
     * The stored mode; without one, the current list's, the service's, or SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        // A stored value wins. Without one, the mode comes from the current playlist, then from
        // the service, and SEQUENTIAL is used when neither exists. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        ShuffleMode mode = getPlayerPreferences().contains(SHUFFLE_MODE_KEY) ? ShuffleMode.valueOf(getPlayerPreferences().getString(SHUFFLE_MODE_KEY, null)) : null;
        if (null == mode) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with no saved value this is row 0.
     */
    private void restoreListPosition() {
        // Restore previous location
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(null!=preferences) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(null!=layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's playback state and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if(null!=layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex==RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(null!=preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if(null!=playlist) {
                        editor.putString("playerState",  playlist.playbackState.name());
                        editor.putInt("currentTrack",  playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * When returning to a stopped screen, an expandable playlist is refreshed from the manager
     * according to its last recorded status: an expanded list is expanded again, a saved list is
     * reloaded if it is at most one day old. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177361_PlaylistManager.readStatus(this);
            if(status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status==PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);  // expiring after 1 day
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track-info fetch before teardown so its callback cannot show dialogs on
     * a destroyed activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Share is pinned as an always-visible action when shareAsAction is set, and removed
     * otherwise. The refresh item is kept only when a refresh is possible, and a deferred spinner
     * request is honored now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (Radio177361.this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // menuRefreshItem is captured here because hide and show refresh action can only act once
        // this method has run; otherwise it is cleared.
        if (Radio177361.this.refreshNeeded) {
            menuRefreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            menuRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the base class's three-argument variant, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch sets handled when it consumes the item, and anything left unhandled goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(null!=playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(null!=playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(null!=playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // handled stays false in both shuffle branches, so the base class also receives these
            // items after the mode is set.
            case R.id.shuffle_mode_on:
                ShuffleMode mode  = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode  = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.share: {
                // Text comes from the service's now-playing text plus the URI of a remote current
                // item. Without a track in the service it comes from the playlist's current item,
                // and otherwise it falls back to "listening to" plus the station name. For
                // example, now-playing "Song" on remote item "u" gives the listening_to text with
                // "Song", then a space, then "u".
                String textToSend = "";
                if(null!=audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if((title!=null) && (title.length()>0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        textToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if((null!=item2) && (item2.isRemote()) ) {
                        if(textToSend.length()>0) textToSend+= " ";
                        textToSend += item2.uri;
                    }
                } else if(null!=playlist && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selItem = playlist.getCurrentItem();
                    textToSend = buildNowPlayingText(selItem);
                }
                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, StationNames.getName(Radio177361.this, defaultTheme));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);
            }
            handled = true;
            break;
            case R.id.stop:
                if (audioService != null) {
                    // Send message to stop target
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Always shows the no-current-track message, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(Radio177361.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the keys that onCreate reads back, including the track-info texts, refresh flags and
     * title. The description scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so it is saved only when that view
        // exists.
        if((showingTrackInfo) && (trackInfoView!=null)) {
            // get scroll position to save with bundle
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(null!=view) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the fetch behind the
     * progress dialog. Each heading, divider and text set is shown only when its text is non-empty
     * and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // An empty title falls back to the track_has_no_title string; other fields are hidden
            // instead.
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View headingView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    headingView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    headingView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    headingView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no height to move through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts fetching info for trackInfoItem when the progress dialog is prepared. Live
            // streams use StreamInfoTask, assets use AssetInfoTask and other items use
            // RemoteInfoTask. A null item just posts an error message.
            case DIALOG_GETTING_INFO: {
                final AudioItem gettingItem = trackInfoItem;
                if(null!=gettingItem) {
                    if (gettingItem.type.isLiveStream()) {
                        // for live streams, the track description is the URL
                        if(isDifferentFromLastHtml(gettingItem.uri)) {
                            trackInfoItem = gettingItem;
                            StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                                public void onTrackInfoLoaded(TrackInfo2 result) {
                                    showTrackInfo(gettingItem, result);
                                }

                                // A failed status page is not fetched again; its URL is kept as the last bad one.
                                public void onError(String url, int code) {
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or destroying the activity can cancel it.
                            streamTask.execute(new String[]{gettingItem.uri});
                        } else {
                            showTrackInfo(gettingItem, TrackInfo2.empty());
                        }
                    } else {
                        // fetch the asset or remote stream looking for track info
                        trackInfoItem = gettingItem;
                        // The progress dialog is removed and the task fields cleared as soon as a
                        // result arrives. The dialog fields are then filled on the handler's
                        // thread, with a null result shown as a not-available message.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfo(final TrackInfo result) {
                                // dismiss the progress dialog, then show the track info or an error on the UI thread
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler!=null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (result != null) {
                                                trackInfoTitle = gettingItem.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                // Non-stream tracks have no server status text, so
                                                // that section is cleared and hidden.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = gettingItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            } else {
                                                Toast.makeText(Radio177361.this, R.string.error_information_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (gettingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = gettingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the task fields are cleared and
                                // the progress dialog is dismissed with an error, so no spinner is
                                // left on screen.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler!=null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            Toast.makeText(Radio177361.this, R.string.error_information_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{gettingItem.uri});
                        }
                    }
                } else {
                    // No item to look up; only the error message is posted.
                    if(handler!=null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Radio177361.this, R.string.error_information_not_available, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds both dialogs once; onPrepareDialog refreshes their content each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_INFO: {
                ProgressDialog progress = new ProgressDialog(Radio177361.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask!=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(Radio177361.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio177361.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Leaving the dialog by OK or by cancelling clears
                                // showingTrackInfo, so it is not shown again after a restore.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Binds the audio and cache services once per start, registers the three receivers, and syncs
     * the mini-player with whatever the service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(Radio177361.this);
        // bindRequested stops a second bind while the first is still pending; onStop resets both
        // flags after unbinding.
        if((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
                    this, AudioService.class);
            // Binds with the START action so the intent carries the player type as well.
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens only to local broadcasts from the audio service about state, text, position,
        // track and errors.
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
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Takes effect only if the service is already bound; otherwise onServiceConnected makes
        // the same call.
        updatePlaybackState();
    }

    private boolean bindRequested = false;

    @Override
    protected void onUserLeaveHint() {
    }

    private Playlist playlist;

    /**
     * On connect, syncs the display and decides which playlist object is shared. If the service
     * holds the same list, the activity adopts the service's copy; if the service has none or an
     * empty one, the activity's list is given to it. Then any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the mini-player before any playlist swap, from the service's current
            // state.
            updatePlaybackState();

            // A connection to a paused session of this list starts the blinking paused time.
            if((audioService!=null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkPausedTime();
            }

            // get latest playlist and replace instance variable
            // need to do this every time the client binds or they get outdated copies
            if ((playlist != null) && (audioService != null)) {
                // If the service holds a different non-empty list, neither side is replaced, and
                // the autoplay check below can still start this list when that other list is
                // paused.
                Playlist updatedPlaylist = audioService.getPlaylist();
                if ((updatedPlaylist != null) && (updatedPlaylist.size() != 0)) {
                    if (playlist.isSameAs(updatedPlaylist)) {
                        playlist = updatedPlaylist;
                        // The service gets the player type used throughout this screen and has its
                        // own autoplay turned off, leaving autoplay decisions to this activity.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update playlist if it reports changes
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as refreshPlaylistView: start only when the service is stopped, or
                // paused on another list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!playingThisList));
                if(autoPlayTrack>=0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Display rotation taken in onCreate; -1 when no display was available.
     */
    private int rotation = -1;

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, for example a click reported with no row.
        if(position<0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when both sides exist and the service's list is the same as this screen's, as
     * decided by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService!=null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M on, writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports false.
     * This decides whether the ringtone option is offered and allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telMgr) {
            return true;
        }
        int phoneType = telMgr.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * External storage must be mounted before a track can be set as a sound.
     */
    private static boolean isExternalStorageMounted() {
        // Make sure it's available
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a rationale and, on OK, opens the system write-settings screen. The result returns to
     * onActivityResult under PERMISSION_GRANTED, which resumes the pending sound action, or drops
     * it if the grant was not given.
     */
    private void requestWriteSettingsPermission(final int type, final int pos) {
        pendingPermissionCode = type;
        pendingPermissionValue = pos;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantPermissionIntent.setData(Uri.parse("package:com.elnovan.montreal"));
                                // PERMISSION_GRANTED is used as the request code so
                                // onActivityResult can recognize this return.
                                startActivityForResult(grantPermissionIntent, PERMISSION_GRANTED);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:   // just fall through
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Routes mini-player taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if(null==v) return;

        int id = v.getId();
        // Play hands this screen's playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Send message to start target
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Send message to pause target
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send message to stop target
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this list, previous and next go through the service.
            // Otherwise only the playlist's index moves and the list is redrawn to show the new
            // selection, without starting playback.
            if (isPlayingThisPlaylist()) {
                // Send message to previous target
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if(null!=playlist) {
                // manually move index back and adjust selected item
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(null!=adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Send message to next target
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if(null!=playlist) {
                // manually advance index and adjust selected item
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(null!=adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE, starting from the effective mode that
            // getPlaylistMode reports.
            ShuffleMode mode = getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode  = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode  = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored mode,
            // with a message for each step.
            RepeatMode mode = getDefaultRepeatMode();
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, stores it, and shows the message only
     * when it is non-empty. Menu items pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's playlist, which may be
     * different objects, then stores it so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private RepeatMode getDefaultRepeatMode() {
        return RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE_KEY, "OFF"));
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Stores the text first, so statusText matches what the title shows even when the view cannot
     * be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView==null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView!=null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each tick flips the time view between visible and invisible, which makes the paused time
     * blink; ticks do nothing while the view is missing.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time visible, so the time is never left hidden by a tick
     * that fell on invisible.
     */
    private void showSteadyTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkPausedTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if onStop cleared it, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, joined by commas,
     * then the URI of a remote item. Without a title the URI alone is used. The result is always
     * wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if(null!=item) {
            String title = item.title;
            if( (title!=null) && (title.length()>0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their address, separated from the title by a space.
                if(item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if((url!=null) && (url.length()>0)) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Checks, in order, that storage is mounted, the row is valid, the item is not a live stream,
     * and that a ringtone is only set on a device with telephony. Then the item, its folder and
     * the sound type go to SetRingtoneService; each failed check shows a message and stops.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone request on a device without telephony is refused; notification and
                // alarm sounds are still allowed there.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are mapped; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Looks up the time view lazily, so it works after onStop cleared other view references.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Next visibility the blink tick will apply; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private boolean serviceBound = false;

    /**
     * A swatch of -1 leaves the control bar background alone; the title color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int titleColor) {
        // if toolbar returns an initialized color, use that as our control panel color
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            // get the player control bar view
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * A title color of -1 means "use the toolbar theme's text color". The highlight color starts
     * as that color and becomes the theme's accent color when the theme resolves. Play, pause and
     * stop are then tinted, and the title and time text colored.
     */
    private void applyToolbarColors(int titleColor) {

        if(titleColor==-1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            themeColor = titleColor;
        }
        // The highlight falls back to themeColor when no toolbar theme attribute resolves.
        themeHighlightColor = themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeHighlightColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(null!=imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(null!=imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(null!=textView) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(null!=textView) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if(null!=imageView) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null input other than the last status-page URL that failed, so a known
     * failing page is not requested again.
     */
    private boolean isDifferentFromLastHtml(String input) {
        return ((input != null) &&
                (!input.equals(lastBadHtml)));
    }

    /**
     * Clears the fetch fields at once, then on the handler removes the spinner, fills the fields
     * and opens the info dialog at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the dialog fields for a live stream. With real info the title gains the current song
     * after a blank line, and the status section lists online state, listeners, peak, maximum and
     * bitrate. Without info the status section is empty. Artist, album and year are always cleared
     * for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String description;
        // The empty sentinel is compared by reference, so only the exact object TrackInfo2.empty()
        // returns counts as no info.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            // Example: station "Morning Show" with song "Track A" gives "Morning Show", two line
            // separators, then "Track A"; an empty song title leaves only the station title.
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + newLine + newLine + info.getSongTitle()
                    : item.title;
            // status 0 reads as offline and any other value as online.
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Texts shown by the track-info dialog; they are written by fillTrackInfo or the info callback
     * and kept in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null only while a fetch is under way or queued for the
     * progress dialog.
     */
    AudioItem trackInfoItem;

    /**
     * Running info task, kept so it can be cancelled from the spinner, from onDestroy, or replaced
     * by a new fetch.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last live-stream status URL that failed. It is volatile, so a write from one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;

    private int themeColor = -536870913;
    private int themeHighlightColor = -536870913;

    /**
     * Updates the title, elapsed time and play/pause buttons only while the bound service is
     * playing this list. When the service is playing, the once-a-second progress updater is
     * scheduled on the time view.
     */
    private void updatePlaybackState() {
        if(audioService==null) return;
        if(isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is filled only when the view reference is null, which happens after
                // onStop or playTrack cleared it, so a title set by broadcasts is not overwritten.
                if(trackTitleView==null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has no position to report, so 0:00 is shown
                // instead.
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && (null!=currentTimeView)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility: pause is shown only when playing is true and the service is
     * on this list, otherwise play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist's current index, then starts that row through the service. A row the
     * adapter cannot supply, or an unbound service, starts nothing. If the binding was lost the
     * service is bound again with the play intent; otherwise the mini-player is refreshed at once.
     */
    private void playTrack(int position) {
        if((null!=playlist)) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is taken from the adapter, so a position outside the adapter's rows gives no
        // item and nothing plays.
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (null != currentItem) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so updatePlaybackState takes the new now-playing text.
                trackTitleView = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    /**
     * The menu item id carries the row position, and the group id selects the action that
     * onContextItemSelected runs. Group 6 is track info, 1–3 are the sound types and 4 is share.
     * Options whose allowed flag is false are not added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            int audioIndex = position;
            AudioItem item = playlist.getItem(audioIndex);
            if(null!=item) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one, the header
                // falls back to a generic title.
                menu.add(6, audioIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row back from the item id and dispatches on the group id. Group 6 opens track
     * info. Groups 1–3 go through the write-settings and storage permission chain, and the rest
     * act on the cache or on playback. Items with id -1 fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Write-settings permission is checked before storage permission;
                            // without it the write-settings screen is requested first, and the
                            // storage check runs only after it returns.
                            if (canWriteSettings()) {
                                setSoundWithPermission(SET_RING, position);
                            } else {
                                requestWriteSettingsPermission(SET_RING, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(SET_NOTIF, position);
                            } else {
                                requestWriteSettingsPermission(SET_NOTIF, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(SET_ALARM, position);
                            } else {
                                requestWriteSettingsPermission(SET_ALARM, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            // The share intent is only sent when a playlist item was found;
                            // otherwise a message explains why.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(position);
                                if (item2 != null) {
                                    String textToSend = buildNowPlayingText(item2);
                                    if (textToSend.length() == 0) {
                                        textToSend = getString(R.string.listening_to, StationNames.getName(Radio177361.this, defaultTheme));
                                    }
                                    shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);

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

                    // Download-then-play: the PLAY intent for this row, this list and the
                    // manager's load intent are wrapped in PendingIntents so the cache service can
                    // start playback once the file is ready. IdGenerator supplies distinct request
                    // codes, so PendingIntents created for different requests are not treated as
                    // the same one.
                    case 11: {
                        // start individual download with autoplay
                        if (playlist != null) {
                            AudioItem itemToCache = playlist.getItem(position);
                            if ((itemToCache != null) && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist plt = playlist;
                                String title = itemToCache.title;
                                Intent autoplay = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                                autoplay.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                                autoplay.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                                if (plt != null) {
                                    autoplay.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", plt.id);
                                }
                                autoplay.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio177361_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    autoplay.putExtra("com.elnovan.montreal.extra.TITLE", title);
                                }
                                // Passed along so the playlist can be loaded from its saved file
                                // before playing, even if this activity is no longer running.
                                Intent loadPlaylistIntent = Radio177361_PlaylistManager.buildLoadIntent(this, "Radio177361_playlist.json");
                                autoplay.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                        IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent pending = PendingIntent.getService(this, requestCode, autoplay, 0);
                                if (pending != null) {
                                    // Calls the bound cache service directly when possible, and
                                    // otherwise sends the same request as a DOWNLOAD intent that
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(itemToCache.uri, false, true, pending);
                                    } else {
                                        Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.elnovan.montreal.extra.FROM_URI", itemToCache.uri);
                                        intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                        intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Plain download: the same bound-or-intent choice as above, with autoplay off
                    // and no PendingIntent.
                    case 12: {
                        // start individual download without autoplay
                        if (playlist != null) {
                            AudioItem itemToCache = playlist.getItem(position);
                            if ((itemToCache != null) && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", itemToCache.uri);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(itemToCache.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        // cancel individual cache download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem itemToCache = playlist.getItem(position);
                            if (itemToCache != null) {
                                audioCacheService.cancelDownload(itemToCache.uri);
                            }
                        }
                        break;
                    }

                    // Both groups play the row exactly as a tap on it does.
                    case 14:
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only on the row the service is currently playing in this
                    // same list, so a menu on any other row does nothing.
                    case 16: { // individual pause
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }

                    case 17: { // individual stop
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }

                    // Resets the service's playback when the row is the one playing, and sets the
                    // row's saved cache progress to 0 in either case if the cache service is
                    // bound. The list is redrawn only if something changed.
                    case 18: { // individual reset
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when the service is not bound.
                    case 19: {
                        // delete cached file
                        if (playlist != null) {
                            AudioItem itemToCache = playlist.getItem(position);
                            if (itemToCache != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", itemToCache.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(itemToCache.uri);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    trackInfoItem = item2;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Refreshes the seek bar and time from the service, then posts itself again after 1000 ms
     * while the service is still playing. It stops on its own once playback ends or the service
     * reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService audio = audioService;
            if (null != audio) {
                // With no seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                if(null!=seekBar) {
                    int position = audio.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audio.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audio.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audio.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives local audio-service broadcasts and updates the mini-player and list, but only while
     * the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely.
            boolean isOwnIntent = isPlayingThisPlaylist();
            if(!isOwnIntent) return;

            AudioService audio = audioService;
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must name a PlaybackState
                // constant. Preparing and Playing show pause with a steady time; Stopped zeroes
                // progress and clears a real title; Paused shows play and blinks the time.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (null != audio) {
                            setTrackTitle(audio.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showSteadyTime();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        showSteadyTime();
                        // The no_track text is left as it is on stop; any other title is blanked.
                        if ( (statusText!=null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayButtons(true);
                        showSteadyTime();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        blinkPausedTime();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if(null!=seekBar) {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. Otherwise, when the service is
                // stopped and the title already shows something other than no_track, the new text
                // is replaced by an empty title.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ( (audio!=null) &&
                            (audio.getState()  == AudioService.PlaybackState.Stopped) &&
                            (statusText!=null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if (!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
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

            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded playlists become this screen's playlist
     * with the stored modes, aligned to what the service is playing and shown. A failed load
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isOwnIntent is true when the service has no playlist or one matching the current
            // one; only then is the new list handed to the service.
            if ("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. Afterwards, isSameAs
                // would compare against the new list.
                boolean isOwnIntent = (audioService!=null) &&
                        ((audioService.getPlaylist()==null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list through its static current-playlist slot
                // rather than through the intent.
                Playlist updatedPlaylist = Radio177361_PlaylistManager.getCurrentPlaylist();
                if(null!=updatedPlaylist) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved straight back, so the stored file reflects the
                    // current modes and index.
                    savePlaylistFile();

                    if((null!=audioService) && isOwnIntent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkPausedTime();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or expired saved playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ownership test as the loaded case; no save is requested here because the
                // expansion was asked to save after expanding.
                boolean isOwnIntent = (audioService!=null) &&
                        ((audioService.getPlaylist()==null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio177361_PlaylistManager.getCurrentPlaylist();
                if(null!=updatedPlaylist) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshPlaylistView();
                    if((null!=audioService) && isOwnIntent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshAction();
            } else if (!"com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; an unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if(status!=null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Aligns a new playlist with the service's session and then gives it to the service. Both
     * callers replace the playlist field before calling, so playlist and updatedPlaylist are the
     * same object here. If the service's list matches neither, the method returns without touching
     * the service.
     */
    private void setPlaylistState(Playlist updatedPlaylist) {
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's list already matches, the index search is skipped and only
                // the playback state is copied across.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // If the service's list index is -1, or does not point at the item the service
                    // is playing, that item is looked up in the new list by item and then by URI.
                    // For example, a playing item found at row 4 of the new list makes 4 the
                    // current index.
                    int currentIndex = currentPlaylist.getCurrentIndex(); // get its current item
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            currentIndex = updatedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the item was
                    // not found, leaves the new list's index unchanged.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so saved state and row
                // indicators match the session.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code for the write-settings screen; unrelated to PackageManager's PERMISSION_GRANTED
     * value.
     */
    private static final int PERMISSION_GRANTED = 50;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * True while the info dialog is open; it is saved and restored and is cleared when the dialog
     * is dismissed.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Set on cache-service connect and cleared on disconnect; audioCacheService itself is not
     * cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    int trackInfoScrollY;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingRequest;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Preferences file name and keys for the stored repeat and shuffle modes; the shuffle key's
     * stored text differs from the field name.
     */
    private static final String AUDIO_ACTIVITY_KEY = "com.elnovan.montreal.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Actions understood by the manager service; its replies come back on the matching broadcast
     * actions registered in onStart.
     */
    private static final String PlaylistManager_LOAD = "com.elnovan.montreal.Radio177361.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_SAVE = "com.elnovan.montreal.Radio177361.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_EXPAND = "com.elnovan.montreal.Radio177361.PlaylistManager.action.EXPAND";
    /**
     * Set on connect and cleared only in onDestroy, so after onStop it may still point at the last
     * service while serviceBound is false.
     */
    private AudioService audioService;

    /**
     * Returning from the write-settings screen resumes the pending sound action only if the grant
     * is now held and both pending values are set. That call may still go on to request storage
     * permission. Without the grant, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PERMISSION_GRANTED: {
                if(canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingPermissionValue != -1)) {
                        setSoundWithPermission(pendingPermissionCode, pendingPermissionValue);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionValue = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast instance, so a quick series of mode changes replaces the visible message
     * instead of queueing several.
     */
    private void showToast(String msg) {
        if(null==msg) return;
        if (msg.length() > 0) {
            if(toast==null) {
                toast = Toast.makeText(Radio177361.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The same listener handles OK and Cancel, and callers tell them apart by the which argument;
     * cancelling by back or outside tap goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio177361.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * These flags decide which context-menu options are added and acted on. As set here, only
     * share and track info appear, and the share item is pinned to the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
}
