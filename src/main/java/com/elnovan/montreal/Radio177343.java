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
import java.lang.ref.WeakReference;

/**
 * Also serves as the playlist adapter's click and context-menu listener, so row taps reach
 * onItemClick and row menus are built by onCreateItemContextMenu; each menu item's id carries the
 * row index and its group id the action, which onContextItemSelected decodes.
 */
public class Radio177343 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable returns its answer for the "material" theme
     * name.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * Request code for the system write-settings screen launched by requestWriteSettings;
     * onActivityResult matches it to resume the parked ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 means not yet set; onCreate then fills it from StationNames.getStationId, and both share
     * paths pass it to StationNames.getName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Null while unregistered; onStart registers only when it is null and onStop clears it after
     * unregistering, so a start and stop pair never registers the receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * The refresh menu entry, found in onCreateOptionsMenu only when needRefresh is set and null
     * otherwise; startRefreshAnimation and stopRefreshAnimation act on it only when it is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh-animation request made before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it is saved as StartProgressWhenActionReady so
     * the request survives recreation.
     */
    private boolean startProgressPending;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager;
     * it selects the manager-based load in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu entry is kept; set when the playlist is expandable and restored
     * from NeedRefreshAction after recreation.
     */
    private boolean needRefresh;

    /**
     * Ringtone kind (a ContextMenuItem constant) and playlist index of a request waiting on the
     * write-settings screen or the storage permission; -1 in both means nothing is pending. The
     * negative, cancel, denied and completed paths reset the pair together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Found lazily by setTimeText and shared with the blink and progress runnables; onStop does
     * not clear it, unlike seekBar and trackTitleView.
     */
    private TextView timeCurrentView;
    /**
     * Phase of the paused-time blink: each blinkTask run shows or hides timeCurrentView according
     * to this value, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Text fields of track-info dialog 2, filled by applyTrackInfo, FileTrackInfoCallback or
     * AssetTrackInfoFailure, read in onPrepareDialog, and saved in onSaveInstanceState so the
     * dialog can be rebuilt after recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces this initial value unless
     * it is given -1 and the toolbar_theme attribute resolves to 0.
     */
    private int toolbarColor = -536870913;
    /**
     * Accent derived from the toolbar theme in applyToolbarColor, equal to toolbarColor when that
     * theme attribute is missing.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted on the music_controls background;
     * swatches of -1 are ignored.
     */
    private int swatchColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive shuffle and repeat messages replace the shown
     * text rather than queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed and reset to
     * -1 by whichever of onServiceConnected and refreshList first sees both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a first launch that did not come from a notification; asks for track 0 under the same
     * conditions as autoPlayTrack, which takes precedence when both are set.
     */
    private boolean autoPlayPending;
    /**
     * The playlist on screen; onServiceConnected may swap in the service's equal instance and the
     * manager broadcasts replace it, and it stays null until loading finishes.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart does not bind again before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache-service binding; the disconnect callback clears it together with
     * cacheMonitor.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder's weak serviceRef in onServiceConnected, so it can still be null after
     * binding; dropped in onDestroy.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Feature switches for the row context menu: each adds its entry in onCreateItemContextMenu
     * and is checked again before the chosen action runs. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share action is kept and pinned as an action in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True while track-info dialog 2 is meant to be visible; its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only while it is set, and its saved value makes onCreate
     * load the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 is fetching; onPrepareDialog reads it, and it is saved as
     * GettingTrackInfo so a recreated activity still knows which item was being fetched. Cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Source URI of the last metadata fetch, recorded by FileTrackInfoCallback.setTaskReference
     * and StreamTrackInfoCallback.onError and saved as LastBad7Html; isNewTrackSource compares
     * against it. Being volatile, a write made on another thread is visible to the main thread's
     * check.
     */
    volatile String lastFetchedSource;
    /**
     * Running metadata fetch, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its sections through it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after the description is set; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can save it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Cache reconciliation task; onStop cancels it so its loops stop at the next isCancelled
     * check.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Cached track_title view. playTrack and onStop set it to null, and refreshPlaybackState
     * writes the now-playing text only while it is null, so clearing it is what makes the next
     * refresh show the new title.
     */
    private TextView trackTitleView;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private CacheBinding cacheMonitor;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    private AudioCacheService audioCacheService;

    /**
     * Runnable driven by BlinkController while playback is paused, toggling the elapsed-time text;
     * stopBlinking stops it and forces the text visible so it is not left hidden.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position, then reposts itself after
     * 1000 ms while the service is playing, so the loop ends by itself once playback pauses or
     * stops. A position of -1 means none and shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // Without a seek bar the same update runs on the time text alone, and the
                    // repost is scheduled through timeCurrentView.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callback for AudioService. On connect it syncs the on-screen controls, reconciles
     * which Playlist instance the service and the list share, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff below, so it only shows state when the service
            // already holds an equal playlist.
            refreshPlaybackState();
            // A service already paused on this playlist starts the elapsed-time blink here,
            // matching what a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If it already holds an equal one, the
                // activity adopts the service's instance instead, so current index and playback
                // state are read from the same object the service advances, and the adapter is
                // pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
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
                // Auto-play needs a stopped service, or one paused on a different list; because &&
                // binds tighter than ||, a service paused on this list is left alone. Example:
                // returning while this list is paused on track 4 starts nothing.
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingThisList;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not a track started, so auto-play is
                    // attempted at most once; refreshList repeats this logic for the case where
                    // the playlist arrives after the service.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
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
     * Binding callback for AudioCacheService: selects the cache file names on connect; on
     * disconnect it clears the bound flag and cacheMonitor.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Needs both the controller and the view; restoring VISIBLE undoes a blink that stopped in its
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Looks the seek bar up again because onStop drops it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when the cache service is unbound, the name is null or empty, or no file exists at the
     * path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts a track through the service: moves this playlist's cursor, fetches the row item from
     * the adapter, gives the playlist to the service and sends a play intent carrying the index.
     * Nothing is sent when the adapter yields no item or the service is not connected yet,
     * although the cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Sending the play request through startService, not only through the binding, lets
            // playback continue after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackState write the new
            // track's now-playing text.
            trackTitleView = null;
            // Binds with the same intent when no connection is active; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Builds a row's menu with the row position as every item's id and the action as its group id;
     * nothing is added for an invalid position. The track-info entry needs a resolvable item, and
     * the ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ContextMenuItem.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuItem.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuItem.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row menus: the item id is the playlist index and the group id picks the action.
     * An id of -1 and unknown groups go to the base class; handled groups return true even when
     * their preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6, track info: remembers the item and shows progress dialog 3, whose
        // onPrepareDialog starts the metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case ContextMenuItem.RINGTONE:
                if (ringtoneEnabled) {
                    // On Android M and later the write-settings grant comes first;
                    // requestWriteSettings parks the request and onActivityResult resumes it with
                    // the storage-permission step. Earlier versions go straight to that step.
                    if (canWriteSettings()) {
                        requestStoragePermission(ContextMenuItem.RINGTONE, index);
                    } else {
                        requestWriteSettings(ContextMenuItem.RINGTONE, index);
                    }
                }
                break;
            case ContextMenuItem.NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ContextMenuItem.NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(ContextMenuItem.NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case ContextMenuItem.ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ContextMenuItem.ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(ContextMenuItem.ALARM_SOUND, index);
                    }
                }
                break;
            // Group 4, share: sends plain text built by describeTrack, falling back to the station
            // name when that text is empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String subject = describeTrack(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        StationNames.getName(Radio177343.this, themeColor)
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(
                                    Radio177343.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                Radio177343.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11, download then play, only for downloadable non-live items: the download is
            // handed a PendingIntent that starts AudioService with this index, the playlist id,
            // the title and a nested PendingIntent for the manager's load of
            // Radio177343_playlist.json.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next() instead of a constant because
                        // PendingIntent.getService with flags 0 returns an existing matching
                        // PendingIntent unchanged, which would keep an earlier request's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177343_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177343_PlaylistManager.createLoadIntent(this,
                                "Radio177343_playlist.json");
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same URI, autoplay flag
                            // and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, autoPlayIntent);
                            } else {
                                // Start the cache service asynchronously
                                intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Group 12, download only: same routing as group 11 but without autoplay or a play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Start the cache service asynchronously
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and acts only when the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the row
            // is its current track, so a menu on another row cannot affect what is playing.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 18 rewinds a row's stored progress to 0. For the current track of this
            // playlist the service's playback is reset too; for other rows the cache service must
            // be bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null &&
                        playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updateView = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            updateView = true;
                        }
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or a DELETE intent that
            // starts it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // Start the cache service asynchronously
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored before reaching playTrack.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A Playlist
     * carrying this list's id, the current shuffle and repeat modes and the class name is placed
     * in the manager's static slot first, then the EXPAND intent names the arrays and the JSON
     * file to save into; the result returns as PLAYLIST_EXPANDED to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177343.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177343_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177343/radio_playlist_629644_504518_177343";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Playlist.RepeatMode.valueOf throws on a stored name that is not a RepeatMode constant,
        // so REPEAT_MODE must only hold names written by setRepeatMode.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177343_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177343_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177343_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177343_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177343_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177343_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package; the answer comes back in onActivityResult under WRITE_SETTINGS_REQUEST. Declining
     * or cancelling clears the parked request.
     */
    private void requestWriteSettings(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                Radio177343.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Sets the ringtone at once when storage writing is already granted. Otherwise it requests the
     * permission, showing a rationale dialog first when the platform suggests one, with the
     * ringtone kind (1 to 3) as request code so onRequestPermissionsResult knows which type to set
     * and takes the index from pendingPermissionItem.
     */
    private void requestStoragePermission(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio177343.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // The grant already exists, so the parked pair is consumed here and then cleared.
            switch (request) {
                case ContextMenuItem.RINGTONE:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuItem.NOTIFICATION_SOUND:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuItem.ALARM_SOUND:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing
     * without a button goes to onCancel instead.
     */
    private void showConfirmDialog(
            String request,
            DialogInterface.OnClickListener onAction,
            DialogInterface.OnCancelListener onCancel
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to read Radio177343_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and falls
     * back to expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177343.PlaylistManager.action.LOAD", null,
                this, Radio177343_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177343_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Menu group ids for the three ringtone kinds, reused as permission request codes so the
     * permission result maps back to the kind.
     */
    private class ContextMenuItem {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
    }

    /**
     * Syncs title, elapsed time and buttons with the service, but only when it holds this
     * playlist. The title is written only if trackTitleView is null; a playing service also starts
     * the one-second progressTicker.
     */
    private void refreshPlaybackState() {
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updatePlayControls(boolean playing) {
        // Hide play button if currently playing, but only if this is the currently playing
        // playlist.
        playing = playing && isPlayingThisPlaylist();
        // Exactly one of play and pause ends up visible: pause while this playlist is playing,
        // play otherwise. Buttons are looked up again if the fields are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise decided by
     * Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved even when no
     * title view exists.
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
     * Finds the time view on first use; with no such view the text is dropped.
     */
    private void setTimeText(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    /**
     * Works out the control tint and applies it to play, pause, stop, the title and the time text.
     * -1 means take the text colour of the toolbar_theme attribute's theme; any other value is
     * used as is. The accent colour is then derived from that same theme, or equals the tint when
     * the attribute is missing.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int pageThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (pageThemeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, pageThemeResId));
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int pageThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (pageThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, pageThemeResId), toolbarColor);
        }
        ImageView currentImage = (ImageView) findViewById(R.id.play);
        if (currentImage != null) {
            currentImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        currentImage = (ImageView) findViewById(R.id.pause);
        if (currentImage != null) {
            currentImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.track_title);
        if (currentText != null) {
            currentText.setTextColor(toolbarColor);
        }
        currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(toolbarColor);
        }
        currentImage = (ImageView) findViewById(R.id.stop);
        if (currentImage != null) {
            currentImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates a ringtone request and hands it to SetRingtoneService: storage must be mounted,
     * the playlist and a valid index must give an item, the item must not be a live stream, and a
     * ringtone (unlike a notification or alarm sound) needs telephony. Each failure shows its own
     * toast; success sends the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int pendingSetRingtoneItem, int pendingSetRingtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Radio177343.this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(pendingSetRingtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(pendingSetRingtoneItem)) {
                selectedItem = playlist.getItem(pendingSetRingtoneItem);
            }
            if (selectedItem != null) {
                if (!selectedItem.type.isLiveStream()) {
                    if (!hasTelephony() && pendingSetRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Radio177343.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(Radio177343.this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", pendingSetRingtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Radio177343.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(pendingSetRingtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Radio177343.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Radio177343.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws,
     * so callers may pass only the three handled types.
     */
    private String getRingtoneTypeName(int pendingSetRingtoneType) {
        int resId;
        switch (pendingSetRingtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + pendingSetRingtoneType);
        }
        return getString(resId);
    }

    /**
     * Finishes a stream metadata fetch: clears the task and pending item, then on the main thread
     * closes and forgets progress dialog 3, fills the fields, resets the scroll and shows dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackSource(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. info is compared by identity with
     * TrackInfo2.empty(), so only that instance or null skips the stream details. Example: item
     * title Jazz with song title Blue gives Jazz, two line separators, then Blue; without a song
     * title it is just Jazz. Artist, album and year are cleared because this path carries none.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle =
                    (info.getSongTitle().length() > 0) ?
                            item.title + separator + separator + info.getSongTitle() :
                            item.title;
            // Five lines joined by the platform line separator: online or offline from status !=
            // 0, current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText =
                    getString(
                            info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                    ) + separator +
                    getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                    ) + separator +
                    getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners
                    ) + separator +
                    getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners
                    ) + separator +
                    getString(
                            R.string.metadata_bitrate,
                            info.bitrate
                    );
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Used when a file's tags cannot be read: it keeps a non-empty title already set, otherwise
     * takes the item's description, then swaps progress dialog 3 for dialog 2 with whatever fields
     * exist. It returns early if the activity is finishing.
     */
    private class AssetTrackInfoFailure implements Runnable {
        private AssetTrackInfoFailure(Radio177343 that, AudioItem item) {
            this.that = that;
            this.item = item;
        }

        private final Radio177343 that;
        private AudioItem item;

        @Override
        public void run() {
            if (that == null || that.isFinishing()) return;
            if (that.trackInfoTitle == null || that.trackInfoTitle.length() == 0 && item != null) {
                String description = item.description;
                if (!(description == null || description.length() == 0)) {
                    that.trackInfoTitle = description;
                }
            }
            // Removing dialog 2 before showing it makes onCreateDialog inflate a fresh view.
            that.removeDialog(3);
            that.removeDialog(2);
            that.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item: closes it and reports no_track.
     */
    private class NoTrackRunnable implements Runnable {
        private final Radio177343 that;

        private NoTrackRunnable(Radio177343 that) {
            this.that = that;
        }

        @Override
        public void run() {
            if (that == null || that.isFinishing()) return;
            that.removeDialog(3);
            Toast.makeText(
                    that,
                    R.string.no_track,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Listener for StreamInfoTask. Being static and holding the activity through a WeakReference,
     * it does not keep a finished activity alive while the task runs, and each callback returns
     * quietly once the activity has been collected.
     */
    private static class StreamTrackInfoCallback implements StreamInfoTask.TrackLoadListener {
        private WeakReference<Radio177343> activityRef;
        private AudioItem item;

        public void onTrackInfoLoaded(TrackInfo2 info) {
            Radio177343 activity = activityRef.get();
            if (activity == null) return;
            activity.showTrackInfo(item, info);
        }

        /**
         * Records the failing URL as lastFetchedSource, so a later request for the same stream
         * makes isNewTrackSource false and dialog 3 shows the empty info directly instead of
         * fetching again.
         */
        public void onError(String url, int code) {
            Radio177343 activity = activityRef.get();
            if (activity != null) activity.lastFetchedSource = url;
        }

        public StreamTrackInfoCallback(Radio177343 activity, AudioItem item) {
            activityRef = new WeakReference<Radio177343>(activity);
            this.item = item;
        }
    }

    /**
     * Listener for AssetInfoTask and RemoteInfoTask, also holding the activity weakly. onTrackInfo
     * replaces every dialog field with the read tags, or empty strings when nothing was read, plus
     * the item's description, then shows dialog 2.
     */
    private static class FileTrackInfoCallback implements TrackInfoCallback {
        private WeakReference<Radio177343> activityRef;
        private AudioItem item;

        public void onTrackInfo(TrackInfo streamInfo) {
            Radio177343 activity = activityRef.get();
            if (activity == null) return;
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
            activity.trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
            activity.trackInfoYear = streamInfo != null ? streamInfo.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoTitle = streamInfo != null ? streamInfo.title : "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        /**
         * Receives the task running the fetch; records it for cancellation and marks the item's
         * URI as the last fetched source.
         */
        public void setTaskReference(TrackInfoTask task) {
            Radio177343 activity = activityRef.get();
            if (activity == null) return;
            activity.trackInfoTask = task;
            activity.lastFetchedSource = item.uri;
        }

        /**
         * Posts the fallback to the activity's main-thread handler; activity.new is needed because
         * AssetTrackInfoFailure is an inner class.
         */
        public void onMediaScannerFailed() {
            Radio177343 activity = activityRef.get();
            if (activity == null) return;
            activity.handler.post(activity.new AssetTrackInfoFailure(activity, item));
        }

        public FileTrackInfoCallback(Radio177343 activity, AudioItem item) {
            activityRef = new WeakReference<Radio177343>(activity);
            this.item = item;
        }
    }

    /**
     * True for a non-null URI that differs from lastFetchedSource; while lastFetchedSource is null
     * every non-null URI counts as new.
     */
    private boolean isNewTrackSource(String newTrackSource) {
        return newTrackSource != null && !newTrackSource.equals(lastFetchedSource);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio177343.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the playlist into the list: creates the PlaylistAdapter on first use, with this
     * activity as its click and menu listener, or swaps the playlist into the existing one, then
     * restores the saved scroll. It then runs the same one-shot auto-play check as
     * onServiceConnected, covering a playlist that arrives after the service.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio177343
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (
                        audioService.isStopped() ||
                                audioService.isPaused() && !playingThisList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (
                        audioService.isStopped() ||
                                audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE names; unlike getPreferences, its
     * name does not depend on this class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition in this activity's own preferences, 0 if
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously, so the values are stored
     * before the caller continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode by priority: the stored PLAYLIST_MODE, then the playlist's own
     * mode, then the service's, then SEQUENTIAL. A stored name must be a ShuffleMode constant or
     * valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) Radio177343.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares with MEDIA_MOUNTED, so read-only or absent storage counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a stop issued before the menu exists also
     * cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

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
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's static playlist
     * with the stored repeat and shuffle modes after noting whether the service was on the old
     * list; NOT_LOADED triggers an expansion; EXPANDED and an ERROR_EXPANDING status stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is connected and has
                // no playlist or holds one equal to the current list, in which case the new
                // instance is pushed to it below.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio177343_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: assignPlaylist aligns the new list's index and state with the
                    // service before refreshList rebuilds rows and may auto-play, and savePlaylist
                    // then stores the adopted list.
                    assignPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Unlike the EXPANDED branch, a load also resyncs the controls and the paused
                    // blink.
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio177343_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshList();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check playlist status
                String playlistStatusValue = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts SAVE to write
     * Radio177343_playlist.json; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177343.PlaylistManager.action.SAVE", null,
                this, Radio177343_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177343_playlist.json");
        Radio177343_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. For each
     * playlist item it clears a pinned mark whose file is gone, turns a DOWNLOADED state into a
     * pin or back to NONE, starts queued downloads while a mobile connection is reported, and
     * moves stale PLAYING or STREAMING marks to STOPPED; the current track takes STREAMING,
     * PLAYING or PAUSED from the service. It returns whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio177343 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentList = activity.playlist;
            boolean cacheChanged = false;
            if (currentList != null && activity.audioCacheService != null) {
                // Read once per pass, so a connection change takes effect on the next run.
                boolean mobileConnected = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list playing, currentItem is AudioItem.empty(); the status
                    // updates below also require currentPlaylist, so only a row of this list can
                    // be marked current.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            // Items the cache service does not report as downloaded skip the file
                            // checks and the queued, playing and streaming fixes.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item stays marked downloaded only while its file still
                                // exists. Otherwise its downloaded mark is removed.
                                if (cacheItem.downloaded) {
                                    // The cached file may have been deleted
                                    boolean fullyDownloaded =
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fullyDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a record in state DOWNLOADED whose file exists
                                    // becomes pinned; if its file is gone the state drops to NONE.
                                    // Either way cacheChanged is set.
                                    boolean fullyDownloaded =
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fullyDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while a mobile connection is
                                // reported and the item is a downloadable, non-live file.
                                if (
                                        mobileConnected &&
                                                cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((
                                                cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !currentTrack)) {
                                    // Playing and streaming marks belong only to the service's
                                    // current track of this list; any other row carrying one is
                                    // reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, cacheState);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fullyDownloaded =
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fullyDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fullyDownloaded =
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fullyDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * playlist, so broadcasts about another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the time, so a new track
                    // starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track, keeping that
                    // message visible.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackState, which also restarts the
                    // one-second ticker.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTrackTitle(newStatusText);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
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
        return themeChecker.check(this, "material");
    }

    /**
     * Menu actions. Repeat items need a playlist; shuffle items return false so the base class
     * also sees them; refresh saves the scroll position before expanding; share and stop mirror
     * the row and button actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                Intent intent = null;
                String playbackStatus = "";
                // Share text from the service: listening_to with its now-playing text unless that
                // is empty or no_track, plus the URI for a remote item. Example: now-playing text
                // Song A for a remote item gives the listening_to text for Song A, a space, then
                // the URI. Without a service track the playlist's current item is described
                // instead.
                if (
                        audioService != null &&
                        audioService.hasTrack()
                ) {
                    String latestStationTitle = audioService.getNowPlayingText();
                    if (
                            latestStationTitle != null && latestStationTitle.length() > 0 &&
                                    !latestStationTitle.equals(getString(R.string.no_track))
                    ) {
                        playbackStatus = getString(R.string.listening_to, latestStationTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (playbackStatus.length() > 0) {
                            playbackStatus += " ";
                        }
                        playbackStatus += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playbackStatus = describeTrack(audioItem);
                }
                String subject = playbackStatus;
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            StationNames.getName(Radio177343.this, themeColor)
                    );
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        // Unhandled ids, and the shuffle items, also reach the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share line for an item: the title, followed in parentheses by album, artist and
     * year in that order, comma-separated, for those present, then a space and the URI for remote
     * items. Example: title Intro and artist Band give Intro (Band); adding album Live gives Intro
     * (Live, Band). With no title the URI alone is used, and the result is wrapped in the
     * listening_to string on every path.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;
                boolean haveAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean haveArtist = audioArtist != null && audioArtist.length() > 0;
                boolean haveYear = audioYear != null && audioYear.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String details = audioTitle + " (";
                    if (haveAlbum) {
                        details = details + audioAlbum;
                        if (haveArtist) {
                            details = details + ", " + audioArtist;
                        }
                        if (haveYear) {
                            details = details + ", " + audioYear;
                        }
                    } else {
                        if (haveArtist) {
                            details = details + audioArtist;
                            if (haveYear) {
                                details = details + ", " + audioYear;
                            }
                        } else {
                            if (haveYear) {
                                details = details + audioYear;
                            }
                        }
                    }
                    audioTitle = details + ")";
                }
                if (audioItem.isRemote()) {
                    result = (audioTitle.length() > 0 ? audioTitle + " " : audioTitle) + audioItem.uri;
                } else {
                    result = audioTitle;
                }
            } else {
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Gives a newly loaded playlist to the service without disturbing other playback. If the
     * service plays a list that neither matches the current one nor equals the new one, nothing
     * changes. Otherwise the new list's cursor is set to the service's track and it takes over the
     * service's playback state before being handed over.
     */
    private void assignPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list matching the old playlist needs no index repair; only a list that
                // merely equals the new one does.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept unless it is -1 or points at an item
                    // other than the one playing; then the playing item is looked up in the new
                    // list with indexOf, then by URI. Example: a reload that moved the playing
                    // track from row 2 to row 5 ends with index 5.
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
                // Copies the service's playback state so the playerState saved by saveListPosition
                // matches the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Keeps share as an always-shown action when enabled, otherwise removes it. The refresh entry
     * exists only when needRefresh is set, and a deferred refresh animation is replayed once it is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info fields, the pending fetch item, the last fetched source, the refresh
     * flags and the status text. The dialog's scroll offset is read from its scroll view only
     * while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFetchedSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Return from the write-settings screen: if the grant was given and a request is parked,
     * continue with the storage-permission step; otherwise drop the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Control buttons. Play hands this playlist to the service and starts at its current index, or
     * 0 without a playlist. Previous and next go through the service only when it plays this list;
     * otherwise they just move the playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent startIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        startIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent skipIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(skipIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode resolves,
                // confirming with a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setPlaylistMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    // The stored mode is read, so each tap cycles OFF, ONE_TRACK, ALL_TRACKS.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on the local and the service playlist, which may be the same object,
     * persists it as PLAYLIST_MODE and shows the message if any; menu callers pass null to stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same pattern for repeat mode, except the service is told through setRepeatMode instead of by
     * writing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * onPause precedes every stop and destruction, so the list position is saved on each exit from
     * the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills managed dialogs before each show. For 2 it writes each section's text and hides the
     * heading, rule and text of empty sections. For 3 it starts the metadata fetch for
     * pendingTrackInfoItem, so every showDialog(3) call launches one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post, so it runs after the new
                            // description has been applied to the view.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless this URI is the last fetched source, as
                // after an earlier failure; then the empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackSource(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.TrackLoadListener callback =
                                new StreamTrackInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback =
                            new FileTrackInfoCallback(this, item);
                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set; example: folder music and URI a.mp3 open
                    // music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && !"".equals(subFolder)) {
                                assetFile = subFolder + "/" + assetFile;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException ioe) {
                            // An unopenable asset clears the fetch and posts the description
                            // fallback.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetTrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        // Other files are read by URI with the same callback.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item: the progress dialog is closed with a no_track toast.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Creates the managed dialogs: 3 is an indeterminate progress dialog whose cancel, when a
     * fetch is running, aborts it and removes the dialog; 2 is an alert around a freshly inflated
     * audio_track_info view, whose OK and cancel handlers mark the info as no longer shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 leaves the controls background as is; the body text colour is then
        // applied as the control tint.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    /**
     * Back from the background with an expandable playlist: re-expand when the manager's status is
     * EXPANDED, or reload the saved file accepting a copy up to one day old (24*1000*60*60 =
     * 86,400,000 ms) when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio177343_PlaylistManager.getStatus(Radio177343.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24*1000*60*60);
            }
        }
    }

    /**
     * Binds both services unless a binding exists or is in progress, registers the three local
     * receivers that are not yet registered, then syncs the controls with whatever the service
     * already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.montreal.Radio177343.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds, unregisters all receivers and drops cached views so they are looked
     * up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio177343_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Request codes are ContextMenuItem kinds, so each maps to its RingtoneManager type; only the
     * first result is checked because a single permission is requested. The parked request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ContextMenuItem.RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case ContextMenuItem.NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ContextMenuItem.ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen: inflates the radio controls into their stub, wires buttons and the list,
     * restores saved dialog and refresh state, works out auto-play, then starts getting the
     * playlist and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177343_activity_title);
        // Inflates radio_controls in place of the stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep its own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View playView = musicControls.inflate();
            if (playView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }
        boolean restoringTrackInfo = false;
        // A pending fetch item also counts as restoring track info, which makes the playlist load
        // below use a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFetchedSource = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto-plays only on a fresh launch, not after recreation or when opened from a
        // notification.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the manager is not already loading, expandable resources go through loadPlaylist
        // with a one-day maximum age, or 0 while track info is being restored; other resources are
        // built directly from the four arrays and shown at once.
        if (!Radio177343_PlaylistManager.isLoading(Radio177343.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177343_track_types,
                    R.array.Radio177343_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24*1000*60*60 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177343/radio_playlist_629644_504518_177343";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio177343_track_files,
                        R.array.Radio177343_track_titles,
                        R.array.Radio177343_track_descriptions,
                        R.array.Radio177343_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, no new request is sent and
            // PlaylistManagerReceiver takes the result; only a fresh launch recomputes the flags,
            // and an expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177343_track_types,
                        R.array.Radio177343_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio177343_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Cancels any metadata fetch and forgets the pending item and the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
}
