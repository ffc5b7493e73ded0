/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and keeps those
 * controls in step with AudioService, which does the playback. onStart binds AudioService and
 * AudioCacheService together and registers three local broadcast receivers, and onStop undoes all
 * of that, so the service fields are only live between the two. The playlist is built from
 * resource arrays or loaded and expanded by Radio177359_PlaylistManager, whose broadcasts replace
 * the shown list and pass it to the service. Row context menus drive track info dialogs, ringtone
 * setting behind permission prompts, sharing and cache downloads.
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

public class Radio177359 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultEnabled = true;

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio177359_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * The answer comes from the shared static checker declared further down, asked with the
     * "material" key; nothing in this class changes that result.
     */
    @Override protected boolean isParentReachable() { return (parentChecker.check(this, "material")); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // Background color delivered by the toolbar swatch
    private int toolbarColor;

    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy, so every use checks
     * for null; disconnection alone does not clear it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop uses it to decide
     * whether both connections need unbinding.
     */
    private boolean serviceBound;
    /**
     * Set when a bind is requested and cleared in onStop, so a second onStart before the first
     * connection arrives does not bind twice.
     */
    private boolean serviceStarting;

    /**
     * Tracks the cache connection; the cache service reference itself is kept after a disconnect,
     * so callers check it for null rather than this flag.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Only cleared when the cache connection drops.
     */
    private CacheBinding cacheCallback;

    /**
     * The list the rows show. It stays null until a build, load or expansion finishes, and the
     * receiver replaces it with each newly loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * -1 marks it unset; onCreate fills it from StationNames.getStationId, and share text later
     * passes it to StationNames.getName as the fallback station label.
     */
    int themeColor = -1;
    /**
     * Together with the next field this remembers a ringtone request across permission prompts; -1
     * in both means nothing is pending, and every outcome of a prompt resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colors; applyToolbarColors overwrites both from the toolbar theme or the swatch
     * color.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks the same flag again before acting on the matching group.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True only on a fresh start that did not come from a notification; consumed by the first
     * connection or playlist refresh that can act on it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains the instance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Whether the playlist must be expanded by the playlist manager rather than built directly;
     * saved across recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh action view should be expanded but the menu item did not exist yet;
     * onCreateOptionsMenu expands it once the item is there.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean refreshPending;

    /**
     * Flipped by the blinker runnable each time it runs, so successive runs alternate the time
     * view between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for by the "AutoPlayTrack" intent extra, or -1; it is cleared after the
     * first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run toggles the current-time view; start() is called while paused so the time blinks,
     * and every stop() is followed by forcing the view visible so it is not left hidden mid-blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Last text given to setTrackTitle, kept even when the view is missing, saved with the
     * instance state and checked before the title is cleared on stop.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on the UI thread even when posted from task callbacks.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // Whether the service is playing the playlist this activity shows. Only
    // then do the controls reflect the playback state.
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        // With no service or no playlist yet, the answer is false, so receivers and button updates
        // treat the controls as not playing.
        if (audioService != null && playlist != null) {
            Playlist play = audioService.getPlaylist();
            result = playlist.isSameAs(play);
        }

        return (result);
    }

    /**
     * Registered in onStart for five actions; every broadcast is dropped unless the service plays
     * the same list this activity shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the service if it isn't playing the list we're showing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                int playerType = intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown name, so the service has to send the
                // exact name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                // Preparing resets the seek bar and time to zero, shows the service's now-playing
                // text and shows the pause button while buffering or switching tracks.
                case Preparing:
                    // We get this when we're buffering
                    // and when we're switching tracks.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // isPlayingPlaylist is already true here, so this shows the pause button and
                    // hides play.
                    updatePlayButtons(true);

                    // Stop the "playing" indicators blinking
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;

                // Paused shows the play button and starts the blinking time display, which the
                // Preparing, Playing and Stopped cases stop again.
                case Paused:
                    updatePlayButtons(false);

                    if (blinker != null) {
                        blinker.start(); // Blink while paused
                    }

                    break;

                // updatePlaybackUi reads the current position and, while playing, schedules the
                // one-second progress updater.
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);

                    // Stop the "playing" indicators blinking
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }

                    break;

                case Stopped:
                    // onStop clears the seek bar reference, so it is looked up again before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);

                    // Stop the "playing" indicators blinking
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }

                    // The title is blanked unless it already shows the "no track" string, so a
                    // stopped player keeps that message but drops a stale track name.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(""); // No output text yet
                    }

                    break;

                default:
                    break;
                }

                // After any state change the rows are redrawn so their per-track state follows the
                // service; recyclerView is set in onCreate and must exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches turn the position into display text with TimeFormatter; the seek
                // bar is moved only when a reference to it is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string; a real text is blanked
                // when the service is stopped and the title shows something other than "no track",
                // matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped while some other status text is shown
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a load or expansion installs the new list, a missing
     * saved list triggers an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. Since && binds tighter than ||, it is
                // true only when the service exists and either has no playlist or plays one that
                // isSameAs the one shown; with no service, or a service on a different list, it is
                // false.
                boolean syncPlaylistToService =
                    !(audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist));

                // New playlists take the stored repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // Shuffle comes from the stored preference first, then the current playlist or
                // service, so the new list keeps the user's mode.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands over the result through a static slot; a null there leaves the
                // shown playlist unchanged.
                Playlist list = Radio177359_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over into the new list before
                    // the rows are rebuilt from it.
                    syncPlaylist(Radio177359.this, playlist);
                    refreshPlaylistView();

                    // The loaded list, now holding the current modes, is handed back to the
                    // manager for saving.
                    savePlaylistFile();

                    // We were already playing this list, so hand the new one to the service
                    if (syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes time and buttons, then restarts the paused blinking, because the
                    // new list replaced the one the earlier broadcasts referred to.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // It doesn't exist, so we have to expand one
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a load, made before the field changes; the expanded list is not
                // saved here because expandPlaylist already asked the manager to save after
                // expanding.
                boolean syncPlaylistToService =
                    !(audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist));

                // New playlists take the stored repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist list = Radio177359_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio177359.this, playlist);
                    refreshPlaylistView();

                    // We were already playing this list, so hand the new one to the service
                    if (syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator is collapsed even when no list came back, so it does not
                // stay spinning.
                hideRefreshAction();
            } else if ("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status leaves the indicator as it is; an unknown status name makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect, ending the refresh indicator the
                    // expansion started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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
     * Once bound, this adopts or seeds the service's playlist and then decides whether to start
     * playback automatically.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // The reference inside the binder may give null, which the checks that follow
                // allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                serviceBound = true;

                updatePlaybackUi();

                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start the "playing" indicators blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                // When the service already plays a non-empty list that isSameAs ours, its own
                // object replaces ours and goes into the adapter, so both share one current index
                // and state; with an empty or missing service list ours is handed over instead.
                if (playlist != null && audioService != null) {
                    // The service may already have a playlist running.
                    // If there isn't one, we set ours.
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList != null && currentList.size() != 0) {
                        if (playlist.isSameAs(currentList)) {
                            playlist = currentList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto play only runs when the service is stopped, or paused on a different
                    // list. For example a service paused on this same list is left alone, so
                    // returning to the screen does not restart it.
                    boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEquals);
                    // A requested track takes priority over the start-up auto play, and both
                    // requests are cleared after one attempt whether or not playback began.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    /**
     * Bound alongside the audio service in onStart and unbound with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

                cacheBound = true;

                // Selects the shared cache file and makes sure this activity's own cache file is
                // loaded.
                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.ensureLoaded("Radio177359_cache.dat");
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheCallback = null;
            }
        };

    /**
     * Inflated when dialog 2 is created and kept so onPrepareDialog and onSaveInstanceState can
     * reach its views.
     */
    private View trackInfoView;
    private SeekBar seekBar;

    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * The fields from here to lastHtml hold the track info dialog's state; all but infoTask are
     * saved with the instance state and restored in onCreate, which lets the dialog reappear after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * The item whose info is being fetched; set by the context menu before dialog 3 is shown and
     * cleared once the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of a stream status page that failed to load; volatile so a write made on another thread
     * is seen by the UI thread.
     */
    volatile String lastHtml;

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info loads; as
     * managed dialogs they are created once, reused until removeDialog, and prepared again before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            // Inflated with no parent since the dialog builder attaches it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Both OK and cancel clear the flag, so the dialog is not brought
                                // back after the activity is recreated.
                                @Override public void onClick(DialogInterface dialogInterface, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();

            break;

        case 3:
        {
            // Indeterminate because the fetch reports no progress, only a final result.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the task and removes the dialog, so the next request builds
                    // a fresh progress dialog and starts a new fetch in onPrepareDialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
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

    /**
     * For id 2 this fills the info views from the stored fields; for id 3 it starts the fetch
     * whose callback later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Display the track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the "track has no title" string rather than
                    // a blank line.
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text together when its field is non-empty, and
                // hides all three otherwise.
                View llArtist = trackInfoView.findViewById(R.id.artist_heading);
                View llArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView          artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (llArtist != null) {
                        llArtist.setVisibility(View.VISIBLE);
                    }
                    if (llArtistLine != null) {
                        llArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llArtist != null) {
                        llArtist.setVisibility(View.GONE);
                    }
                    if (llArtistLine != null) {
                        llArtistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View llAlbum        = trackInfoView.findViewById(R.id.album_heading);
                View llAlbumLine    = trackInfoView.findViewById(R.id.album_line);
                TextView albumView  = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length()  > 0) {
                    if (llAlbum != null) {
                        llAlbum.setVisibility(View.VISIBLE);
                    }
                    if (llAlbumLine != null) {
                        llAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llAlbum != null) {
                        llAlbum.setVisibility(View.GONE);
                    }
                    if (llAlbumLine != null) {
                        llAlbumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View llYear         = trackInfoView.findViewById(R.id.year_heading);
                View llYearLine     = trackInfoView.findViewById(R.id.year_line);
                TextView yearView   = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length()  > 0) {
                    if (llYear != null) {
                        llYear.setVisibility(View.VISIBLE);
                    }
                    if (llYearLine != null) {
                        llYearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llYear != null) {
                        llYear.setVisibility(View.GONE);
                    }
                    if (llYearLine != null) {
                        llYearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View llShoutcast        = trackInfoView.findViewById(R.id.shoutcast_heading);
                View llShoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length()  > 0) {
                    if (llShoutcast != null) {
                        llShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (llShoutcastLine != null) {
                        llShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llShoutcast != null) {
                        llShoutcast.setVisibility(View.GONE);
                    }
                    if (llShoutcastLine != null) {
                        llShoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View llDescription          = trackInfoView.findViewById(R.id.description_heading);
                View llDescriptionLine      = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView    = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length()  > 0) {
                    if (llDescription != null) {
                        llDescription.setVisibility(View.VISIBLE);
                    }
                    if (llDescriptionLine != null) {
                        llDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; the offset was saved in
                        // onSaveInstanceState and is zeroed for each new info load.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (llDescription != null) {
                        llDescription.setVisibility(View.GONE);
                    }
                    if (llDescriptionLine != null) {
                        llDescriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local because the callbacks below need it after pendingTrack is
            // cleared.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams read a status page instead of file tags. When the URL equals
                // lastHtml, which only a failed fetch or restored state sets, the dialog opens at
                // once with the item's own title and description; for example a stream whose page
                // failed once is not fetched again.
                if (track.type.isLiveStream()) {
                    // Only fetch stream info again when the stream differs from the last one
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;

                        StreamInfoTask.TrackLoadListener responseCallback = new StreamInfoTask.TrackLoadListener() {
                            @Override public void onTrackInfoLoaded(TrackInfo2 newInfo) {
                                // A null result is replaced by TrackInfo2.empty(), so
                                // showTrackInfo never receives null from this path.
                                TrackInfo2 info = TrackInfo2.empty();
                                if (newInfo != null) {
                                    info = newInfo;
                                }

                                showTrackInfo(track, info, null);
                            }

                            // A failed status page is not fetched again; its URL is kept as the last bad one.
                            @Override public void onError(String url, int code) {
                                lastHtml = url;
                            }
                        };

                        // Kept in infoTask so cancelling the progress dialog can stop it.
                        StreamInfoTask task = new StreamInfoTask(responseCallback);

                        infoTask = task;

                        task.execute(new String [] { track.uri });
                        return;
                    }

                    showTrackInfo(track, TrackInfo2.empty(), null);
                    return;
                }

                pendingTrack = track;

                // Shared by the asset and remote tasks; a null result closes the progress dialog
                // without showing info.
                TrackInfoCallback responseCallback = new TrackInfoCallback() {
                    @Override public void onTrackInfo(final TrackInfo newInfo) {
                        // Tags found: the dialog shows the item's own title and description
                        // with the tags' artist, album and year.
                        if (newInfo != null) {
                            showTrackInfo(track, TrackInfo2.empty(), newInfo);
                        } else {
                            // We don't really have anything, so just return
                            removeDialog(3);
                            infoTask = null;
                            pendingTrack = null;
                        }
                    }
                };

                // Assets are opened through an AssetFileDescriptor; openFd throws IOException when
                // the asset cannot be opened, which leads to the toast below.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(responseCallback);

                    infoTask = task;

                    try {
                        // Assets of a playlist live in the playlist's folder
                        String assetName = track.uri;
                        // For example folder "music" and uri "a.mp3" give the asset name
                        // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;

                        // Posted so the dialog removal and toast run after the current preparation
                        // finishes.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(3);

                                    Toast.makeText(Radio177359.this,
                                                   getString(R.string.no_info_for_track,
                                                             track.title),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is read from its URI by the
                // remote task.
                RemoteInfoTask task = new RemoteInfoTask(responseCallback);

                infoTask = task;

                task.execute(new String [] { track.uri });
                return;
            }

            // Reached when no pending item survived, for example after a cancel; the progress
            // dialog is removed and a toast explains there is no info.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio177359.this,
                                       getString(R.string.no_info_for_selected_track),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Remembers the request, then either prompts with a rationale, asks for storage permission
     * directly, or sets the sound at once when permission is already held.
     */
    private void requestSetRingtone(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Setting a sound needs write access to external storage.
        boolean havePermission =
        ContextCompat.checkSelfPermission(this,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The pending request code is reused as the
                                                    // permission request code, so
                                                    // onRequestPermissionsResult can map 1, 2 or 3 back
                                                    // to the sound type.
                                                    ActivityCompat.requestPermissions(Radio177359.this,
                                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                      pendingRequestCode);
                                                    break;

                                                // Any button other than positive is treated as a
                                                // refusal and clears the pending request.
                                                default:
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    pendingRequestCode = -1;
                                                    pendingTrackIndex = -1;

                                                    break;
                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener() {
                                            @Override public void onCancel(DialogInterface dialog) {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                            }
                                        });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }

        } else {
            // We can set the ringtone right now
            switch (requestCode) {
            // The codes match the context menu groups: 1 sets the ringtone, 2 the notification
            // sound and 3 the alarm sound; any other code does nothing.
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Cleared after acting directly, since no permission callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value passed to onClick.
     */
    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogText)
                                             .setPositiveButton(android.R.string.ok, listener)
                                             .setNegativeButton(android.R.string.cancel, listener)
                                             .setOnCancelListener(cancelListener)
                                             .create()
                                             .show();
    }

    /**
     * From API 23 the user must grant the setting in system settings; earlier versions grant it at
     * install, so the check returns true.
     */
    private boolean canWriteSettings()
    {
        boolean hasWriteSettingsPermissions = false;

        // Below API 23 the permission is granted at install time
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                hasWriteSettingsPermissions = true;
            }
        } else {
            hasWriteSettingsPermissions = true;
        }

        return (hasWriteSettingsPermissions);
    }

    /**
     * The positive button opens the system screen for this app with request code 50, which
     * onActivityResult handles; the other buttons and cancelling drop the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Remember the request so it can be resumed when the permission comes back
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            // The package URI has to name this app's package or
                                            // the settings screen will show a different app.
                                            intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                            startActivityForResult(intent, 50);

                                            break;

                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;

                                            break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override public void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen the permission is checked again; if granted
        // the saved request resumes through requestSetRingtone, which still checks storage
        // permission.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // We didn't get permission, so reset the pending state, since we can't continue
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grant array, as when the request is interrupted, counts as a denial; the
        // pending request is cleared afterwards for every request code.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the track info dialog state under the keys onCreate reads back; the key strings must
     * match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, so onCreate can count it as pending track
        // info.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is read only while the dialog is showing, since
        // otherwise its view may not exist.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View descriptionView = trackInfoView.findViewById(R.id.scrollview);
                if (descriptionView != null) {
                    // Save the scroll position, since we're going away
                    trackInfoScrollY = descriptionView.getScrollY();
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
        // The refresh indicator flags are kept so a recreated menu restores the same refresh
        // state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration is done in onCreate, so this only runs the base behavior.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isNewHtml(String html) {
        boolean isNew;

        if (html == null) {
            isNew = false;
        } else {
            isNew = !html.equals(lastHtml);
        }

        return (isNew);
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise the cache
     * service maps the name to a file path, which is then tested for existence.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Results can come from a background task callback, so the fields and dialogs are updated on
     * the UI thread through the handler. A file's tags, when given, fill the artist, album and
     * year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 newInfo, final TrackInfo tags) {
        // Cleared first so a cancel of the progress dialog arriving now finds no task to cancel.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {

                    // Removed rather than dismissed, so the next info request creates a new
                    // progress dialog and fetches again.
                    removeDialog(3);

                    String shoutcast = "";

                    // newInfo is compared by reference with what empty() returns. With real
                    // statistics the song title is appended under the item title, for example item
                    // "Jazz FM" and song "Blue" give "Jazz FM", a blank line, then "Blue".
                    if (newInfo != null && newInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (newInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + newInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the lines that follow list current
                        // and unique listeners, peak and maximum listeners and bitrate, one per
                        // line.
                        shoutcast =
                                (newInfo.status != 0
                                 ? getString(R.string.metadata_status_online)
                                 : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners, newInfo.currentListeners, newInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, newInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, newInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, newInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;                 // Shoutcast statistics
                    // Without tags these become empty strings, which hides their sections when the
                    // dialog is prepared.
                    trackInfoArtist = tags != null ? tags.artist : ""; // Track artist
                    trackInfoAlbum = tags != null ? tags.album : "";   // Track album
                    trackInfoYear = tags != null ? tags.year : "";     // Track year
                    trackInfoDescription = item.description;        // Track description

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Overridden with an empty body, so the base class behavior for this callback does not run.
     */
    @Override protected void onUserLeaveHint() { }

    /**
     * Inflates the controls, wires the buttons and list, restores the info dialog state, then
     * builds the playlist or starts loading it, depending on whether it needs expanding and
     * whether the manager is already busy.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the broadcast receiver manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent intent = getIntent();

        // This puts the name of the activity in the title bar
        setToolbarTitle(R.string.Radio177359_activity_title);

        // The stub is replaced by the radio controls layout; an inflated id of -1 lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, and each sends its click to onClick.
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

        // The RecyclerView must exist in the layout, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set when still unset, so a value already assigned is kept.
        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }

        // Restore the parameters we need for the info dialog
        boolean gettingTrackInfo = false;
        // Only on recreation; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // True when the info dialog was showing or a fetch was running; either case stops the
            // saved playlist from being reused below.
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra gives -1, meaning no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }

        // Auto play only on a fresh start that did not come from a notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved file;
        // otherwise the list is built right away from the resource arrays and shown.
        if (!Radio177359_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio177359_track_types,
                            R.array.Radio177359_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // A saved playlist may be reused for a day, unless the track info is being shown
                long maxAge = 0;
                if (!showingTrackInfo) {
                    if (!gettingTrackInfo) {
                        maxAge = 86400000L;
                    }
                }
                // A saved list may be up to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, old;
                // while track info is involved 0 is passed instead.
                requestPlaylistLoad(maxAge);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same id is used by expandPlaylist, so lists built either way can be
                // recognized as the same playlist.
                expander.id = "Radio177359/radio_playlist_629644_504518_177359";

                Playlist.PlaylistExpander loaded = expander.addTracks(
                                   this,
                                   R.array.Radio177359_track_files,
                                   R.array.Radio177359_track_titles,
                                   R.array.Radio177359_track_descriptions,
                                   R.array.Radio177359_track_types);

                // Modes come from stored preferences so the new list matches what the user last
                // chose.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                // Tell it who we are
                loaded.className = getClass().getName();

                // Shown at once; refreshPlaylistView may also start auto play if the service is
                // already bound.
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy and its result will come as a broadcast. Expandability is worked
            // out again only on a fresh start, since recreation restored it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                        R.array.Radio177359_track_types,
                                        R.array.Radio177359_track_files);

                refreshPending = playlistExpandable;
            }

            // An expansion in progress keeps showing the refresh indicator.
            if (Radio177359_PlaylistManager.isExpanding(this)) {
                // Put the refresh action indicator into the refresh state
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Kept for later comparison with the display's rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar colors from the theme
        applyToolbarColors(-1);

    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state to the activity's own preferences each time the
     * activity leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Stops a running info fetch so its callback does not show a dialog on a destroyed activity.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        // Dropped so nothing holds the service after destruction.
        audioService = null;

        super.onDestroy();
    }

    /**
     * When coming back from stopped, an expanded but unsaved list is expanded again and a saved
     * one is reloaded with the one-day age limit; other states change nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services, registers the receivers, then refreshes the playback controls for
     * whatever service state is already known.
     */
    @Override public void onStart() {
        super.onStart();

        // The player type may have changed while stopped, so it is read again here.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, starting it as needed
        if (!serviceBound && !serviceStarting) {
            // Both services are bound together, and onStop unbinds them together under the audio
            // service flag.
            serviceStarting = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding also starts
            // it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Action strings must match what AudioService broadcasts; any action not added here is
        // never delivered to the receiver.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            iFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");   // Now playing TEXT changed
            iFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");           // Play position changed
            iFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");              // Now playing track changed
            iFilter.addAction("com.elnovan.montreal.broadcast.ERROR");                      // Something broke!
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Covers every result the playlist manager reports for this activity's playlist.
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Update the playback UI for the current playlist
        updatePlaybackUi();
    }

    /**
     * Only acts when the service plays this activity's list: sets the title if the view is not
     * cached, shows the position, and while playing schedules the progress updater on the time
     * view.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title view reference is cleared in onStop and playTrack, so the title is
                    // set again the next time this runs.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the new current position and set that into the UI
                    int position = audioService.getPosition();
                    String formatted;
                    // -1 means the service has no position yet and shows as "0:00".
                    if (position != -1) {
                        formatted = TimeFormatter.format(position);
                    } else {
                        formatted = "0:00";
                    }

                    setCurrentTime(formatted);

                    if (audioService.isPlaying()) {
                        // If it's playing, then put it back on the UI update cycle
                        if (currentTimeView != null) {
                            // The updater runs one second later and keeps rescheduling itself
                            // while the service plays.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    // We're not playing, so put zero out there
                    setCurrentTime("0:00");
                }

                // Set the play button state
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only while playing this activity's list, and play shows otherwise, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPauseButton = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Saves an expandable list when the manager is idle, stops the cache sync, unbinds both
     * services, unregisters the receivers and forgets cached views so they are looked up again
     * after the next start.
     */
    @Override public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since it will write the file itself.
        if (playlistExpandable) {
            if (!Radio177359_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections were bound in the same step of onStart, so both are unbound under the
        // audio flag.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The layout may be new after restart, so these references are looked up again when next
        // needed.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is collapsed while stopped; progressPending is cleared with it.
        hideRefreshAction();
    }

    /**
     * The text is remembered even if the view cannot be found, so it can be saved and restored.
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
     * Finds the time view on first use and caches it; missing views are ignored.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * A color of -1 leaves the controls' background alone; the icon and text colors are then
     * applied from the second argument.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int backgroundColor) {
        if (color != -1) {
            toolbarColor = color;

            // Forcibly update the view
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(backgroundColor);
    }

    /**
     * With -1 the icon color comes from the toolbar theme's text color; a theme id of 0 means the
     * attribute did not resolve and the previous color stays. Otherwise the given color is used
     * directly.
     */
    private void applyToolbarColors(int backgroundColor) {
        // -1 means: take the icon color from the toolbar theme
        if (backgroundColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int intColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                backgroundColor = intColor;
                toolbarIconColor = intColor;
            }
        } else {
            // We got colors from the custom toolbar color handler
            toolbarIconColor = backgroundColor;
        }

        // The text color starts as the icon color and is replaced by the theme's accent color when
        // a toolbar theme resolves.
        toolbarTextColor = toolbarIconColor;

        // If we have a toolbar theme, then contrast against its text color
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), toolbarIconColor);
        }

        // Apply right here
        ImageView img = (ImageView) findViewById(R.id.play);
        // Button icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
        // color; the title and time views get the same color as text.
        if (img != null) {
            img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(toolbarIconColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(toolbarIconColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows share as a toolbar action with its icon or removes it, and keeps the refresh item only
     * while a refresh is wanted, expanding its action view at once if that was deferred.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The menu item is stored so showRefreshAction and hideRefreshAction can expand and
        // collapse its action view later.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a flag as well.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Each handled case returns true; the rest fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

        // Saves the list position, then rebuilds the playlist through the manager.
        case R.id.refresh:
        {
            savePlaylistState();

            expandPlaylist();

            String eventName = buildEventName();
            String accessMethodName = getActivityTitleForAnalytics();

            handled = true;
        }
        break;

        // Repeat choices only count as handled when a playlist exists; otherwise the base class
        // gets the item.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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

        case R.id.share:
        {
            String infoText = "";

            // When the service has a track, the text is the now-playing title, unless empty or "no
            // track", plus the item's URI for remote items. For example title "Blue" with a remote
            // item gives the listening text for "Blue" followed by a space and the URI.
            if (audioService != null && audioService.hasTrack()) {
                String playTitle = audioService.getNowPlayingText();
                if (playTitle != null && playTitle.length() > 0 &&
                        !playTitle.equals(getString(R.string.no_track)))
                {
                    infoText = getString(R.string.listening_to,playTitle);
                }

                // If the current track has a link, add that to the output
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (item1.isRemote()) {
                        if (infoText.length() > 0) {
                            infoText = infoText + " ";
                        }
                        infoText = infoText + item1.uri;
                    }
                }
            } else {
                // We can construct this from the playlist
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    infoText = describeTrack(playlist.getCurrentItem());
                }
            }

            // With nothing found, the share text names the station from themeColor.
            if (infoText.length() == 0) {
                infoText = getString(R.string.listening_to,StationNames.getName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);

            startActivity(shareIntent);

            handled = true;
        }
        break;

        // The shuffle cases leave handled false, so the base class also sees the item after the
        // mode is changed.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stopping goes through a service start command with the service's stop action.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }

        // Only unhandled items reach the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play, pause and stop send the matching service action; previous and next go to the service
     * only while it plays this list; the indicators cycle the stored shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this activity's list, replacing any other, and asks it to
            // play the list's current index, or 0 with no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hand our playlist to the service and play its current track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    String eventName = buildEventName();
                    String accessMethodName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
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
                // When the service plays another list, only this list's cursor moves and the rows
                // are redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new one in a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The stored mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Runs on the UI thread from postDelayed and reposts itself every 1000 ms while the service
     * plays, so the updates stop on their own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // If it's playing, then put it back on the UI update cycle
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // If it's playing, then put it back on the UI update cycle
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes are ignored; any other starts that track.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String logName = buildEventName();
        String pathName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action code as its group id and the track index as its item id;
     * onContextItemSelected reads both back.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since a ringtone is for incoming calls.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName()
    {
        String prefix = ("Radio").toLowerCase();
        String result = prefix + "_event";

        return (result);
    }

    /**
     * The clicked index becomes the playlist's current one before the service is asked, so the
     * rows show the selection at once; without a service or adapter item nothing starts.
     */
    private void playTrack(int index) {
        // Make the clicked track the playlist's current one before the service answers
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);

                startService(intent);

                // Cleared so the next updatePlaybackUi sets the title for the new track.
                trackTitleView = null;

                // If the connection has not arrived yet the play intent is also used to bind;
                // otherwise the controls refresh now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Brings the cache's per-track records in line with the files on disk and the service's
     * playback, then redraws the rows if anything changed. It reads the host's fields from a
     * background thread, so host must be set before it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177359 host;

        @Override protected void onCancelled() {
        }

        @Override protected Object doInBackground(Object[] args) {
            Playlist list = host.playlist;
            boolean listChanged = false;

            // If we have a cache and a playlist, match the cache states to them
            if (list != null && host.cacheService != null) {
                // Queued downloads are only started while this reports a mobile connection.
                boolean mobile = NetworkState.isMobileConnected();

                if (host.audioService != null) {
                    // When the service plays another list, the tracks are compared with an empty
                    // item as the current one.
                    boolean playingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());

                    // The currently playing track, if the service plays this playlist
                    AudioItem nowPlayingAudioItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = host.playlist.size();
                    // The loop also checks for cancellation so a stopped task ends early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Only items the cache reports as downloaded have their records
                            // checked below.
                            boolean isCurrentTrack = item.isSameAs(nowPlayingAudioItem);
                            if (host.cacheService.isDownloaded(uri)) {
                                CacheItem entry = host.cacheService.getItem(uri);

                                // A pre-downloaded mark is kept only with the file present; otherwise it is cleared.
                                if (entry.downloaded) {
                                    if (!(host.cachedFileExists(entry.fileName))) {
                                        host.cacheService.setItemDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.cachedFileExists(entry.fileName)) {
                                        host.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // Tracks marked playing or streaming that are no longer the
                                // service's current track go back to STOPPED.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!playingThisPlaylist || !isCurrentTrack)) {
                                    // We are no longer playing this file
                                    host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Mirror the service's state on the current track
                            if (playingThisPlaylist && isCurrentTrack) {
                                // The current track's record follows the service: streaming or
                                // playing while playing, paused while paused, and untouched when
                                // stopped.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so only check the downloaded files
                    int numItems = host.playlist.size();
                    // Without the service only the downloaded marks are checked; records that
                    // already agree with the disk are skipped without setting the changed flag.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (host.cacheService.isDownloaded(uri)) {
                                CacheItem entry = host.cacheService.getItem(uri);

                                if (entry.downloaded) {
                                    if (host.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (host.cachedFileExists(entry.fileName)) {
                                        host.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cache = host.cacheService;
            }

            return (Boolean.valueOf(listChanged));
        }

        /**
         * The adapter is redrawn only when the task ran to the end and changed something.
         */
        @Override protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            if (!isCancelled() && listChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Carries the service's position and state over into a newly loaded playlist
    // and hands that playlist to the service.
    private void syncPlaylist(Radio177359 activity, Playlist list) {
        // Nothing happens without a service or a list. When the service has a list, position and
        // state are carried over before the new list is handed to it.
        if (activity.audioService != null && list != null) {
            Playlist currentList = activity.audioService.getPlaylist();
            if (currentList != null) {

                // At the call sites activity.playlist already holds the new list. A service list
                // that does not match it and is not the same playlist is left alone and nothing is
                // handed over.
                if (!currentList.matches(activity.playlist)) {
                    if (!currentList.isSameAs(list)) {
                        return;
                    }

                    // The service's index is used only when its item is the one actually playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI, giving -1 when missing.
                    int currentTrackIndex = currentList.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(currentList.getItem(currentTrackIndex), activity.audioService.getCurrentItem())) {
                        // Look the playing item up in the new list
                        AudioItem nowPlayingItem = activity.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrackIndex = list.indexOf(nowPlayingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = list.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(currentTrackIndex)) {
                        list.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes the service's state whether or not the index moved.
                list.playbackState = activity.audioService.getState();
            }

            // The service and the activity then share the same list object.
            activity.audioService.setPlaylist(list);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * The action view is expanded at once when the menu item exists; otherwise progressPending
     * stays set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startWhenReady = false;
        }

        // If the menu isn't there yet, start once it is
        progressPending = startWhenReady;
    }

    /**
     * Collapses the action view if it exists and drops any deferred request to expand it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // We don't need this anymore
        progressPending = false;
    }

    /**
     * A stored preference wins; without one the mode comes from the playlist, then the service,
     * and defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * The mode goes into the shown list, the service's list and the preferences, and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // This local shadows the field, so the second assignment changes the service's list, which
        // may be a different object.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the stored mode is in place before the next read.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editPrefs = sharedPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told directly, the shown list is updated, and the mode is stored under the
     * key that load and expansion read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editPrefs = sharedPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One shared preference file holds repeat and shuffle modes; list position and playback state
     * go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sharedPrefs = getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
        return sharedPrefs;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences gives the file private to this activity, the same one
            // restoreScrollPosition reads.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editPrefs = sharedPrefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playbackState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editPrefs.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it, and
     * shows the refresh indicator until the expanded or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.elnovan.montreal.Radio177359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177359_PlaylistManager.class);

        // Only the identity and modes are set here; the manager fills the tracks from the resource
        // ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio177359/radio_playlist_629644_504518_177359";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();

        // The manager receives the new list through its static slot, which the broadcast receiver
        // later reads back.
        Radio177359_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager reads these resource ids and writes the result to the named JSON file,
        // saving it after expanding.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",R.array.Radio177359_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio177359_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio177359_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio177359_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME","Radio177359_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The item id carries the track index and the group id the action; -1 or an unknown group goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedId = item.getItemId();

        if (selectedId != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 need the settings write permission first; without it the request is
            // parked and the settings screen is offered.
            case 1:
            {
                if (ringtoneEnabled) {
                    int trackIndex = selectedId;

                    if (canWriteSettings()) {
                        requestSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled) {
                    int trackIndex = selectedId;

                    if (canWriteSettings()) {
                        requestSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled) {
                    int trackIndex = selectedId;

                    if (canWriteSettings()) {
                        requestSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }

            // Shares the selected track's description, or the station name when that text is
            // empty.
            case 4:
            {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null) {
                            String infoText = describeTrack(item1);

                            if (infoText.length() == 0) {
                                infoText = getString(R.string.listening_to,StationNames.getName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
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
            }

            case 6:
            {
                // Fetch and show the info of the selected track
                int trackIndex = selectedId;

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Stored for onPrepareDialog, which starts the fetch when the progress
                        // dialog is shown.
                        pendingTrack = item1;

                        showDialog(3);
                    }
                }

                break;
            }

            // Download, then play: a play PendingIntent is built and passed to the cache service,
            // which fires it once the download is ready.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A fresh request code per use stops the system from reusing an earlier
                        // PendingIntent with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item1.title;

                        // The play intent that runs once the download is ready
                        Intent play = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);

                        // The play intent names the track, player type, playlist id and manager
                        // action prefix, so the service can find the track after the download.
                        play.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", selectedId);
                        play.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                        if (list != null) {
                            play.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", list.id);
                        }

                        play.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177359_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file.
                        Intent load = Radio177359_PlaylistManager.buildLoadIntent(this,"Radio177359_playlist.json");

                        int piFlags = 0;
                        int id = IdGenerator.next();
                        // Flags of 0 keep the default PendingIntent behavior.
                        PendingIntent pendingIntent = PendingIntent.getService(this,id,load,piFlags);

                        play.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",pendingIntent);

                        PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, play, 0);

                        if (playTrackIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts it.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, playTrackIntent);
                            } else {
                                Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playTrackIntent);
                                startService(intent);
                            }

                            String eventName = buildEventName();
                            String accessMethodName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Only downloadable items that are not live streams are downloaded, directly or
            // through a service intent without autoplay.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Call the cache service directly
                            cacheService.downloadFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }

                break;

            // Both groups start the selected track the same way a row click does.
            case 14:
            case 15:
            {
                playTrack(selectedId);

                String eventName = buildEventName();
                String accessMethodName = getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause the item if it is the one playing
                if (audioService != null && playlist != null) {
                    // Pause only applies when the service plays this list and the selected row is
                    // its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop the item if it is the one playing
                if (audioService != null && playlist != null) {
                    // Stop has the same condition as pause.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Stop the item if it is playing, and reset its download progress
                if (audioService != null && playlist != null) {
                    // The current track of a playing list is reset in the service and its progress
                    // zeroed; any other row only has its cache progress zeroed when the cache is
                    // bound.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(selectedId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedId);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return (super.onContextItemSelected(item));          // Default policy handling
            }

            // Every known group reports the selection as handled, even when a check above skipped
            // the action.
            return (true);          // We handled the selection.
        }

        return (super.onContextItemSelected(item));
    }

    /**
     * Builds share text from an item. For example title "Blue", artist "Ann", no album and year
     * "1999" give "Blue (Ann, 1999)"; a remote item adds a space and its URI; an item without a
     * title uses its URI alone.
     */
    private String describeTrack(AudioItem item)
    {
        String infoText = "";

        if (item != null) {
            String infoTitle = item.title;
            if (infoTitle != null && infoTitle.length() > 0) {
                String infoArtist = item.artist;
                String infoAlbum = item.album;
                String infoYear = item.year;

                boolean hasInfoArtist = (infoArtist != null && infoArtist.length() > 0);
                boolean hasInfoAlbum = (infoAlbum != null && infoAlbum.length() > 0);
                boolean hasInfoYear = (infoYear != null && infoYear.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, joined by ", ".
                if (hasInfoArtist || hasInfoAlbum || hasInfoYear) {
                    infoText = infoTitle + " (";
                    if (hasInfoArtist) {
                        infoText = infoText + infoArtist;
                        if (hasInfoAlbum) {
                            infoText = infoText + ", " + infoAlbum;
                        }
                        if (hasInfoYear) {
                            infoText = infoText + ", " + infoYear;
                        }
                    } else {
                        if (hasInfoAlbum) {
                            infoText = infoText + infoAlbum;
                            if (hasInfoYear) {
                                infoText = infoText + ", " + infoYear;
                            }
                        } else {
                            if (hasInfoYear) {
                                infoText = infoText + infoYear;
                            }
                        }
                    }
                    infoText = infoText + ")";
                } else {
                    infoText = infoTitle;
                }

                if (item.isRemote()) {
                    // A link to add
                    if (infoText.length() > 0) {
                        infoText = infoText + " ";
                    }
                    infoText = infoText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    infoText = item.uri;
                }
            }
        }

        // The result is always wrapped in the "listening to" string, even when the text inside is
        // empty.
        infoText = getString(R.string.listening_to,infoText);

        return (infoText);
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * JSON file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.elnovan.montreal.Radio177359.PlaylistManager.action.SAVE", null, this, Radio177359_PlaylistManager.class);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME","Radio177359_playlist.json");

        Radio177359_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager decides from the age limit whether the saved file is recent enough; its answer
     * arrives as a loaded or not-loaded broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177359.PlaylistManager.action.LOAD", null, this, Radio177359_PlaylistManager.class);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME","Radio177359_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);

        startService(intent);
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        int listIndex = 0;
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and may start auto play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177359));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Go back to the list position saved last time
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                // Start the requested track, or the first one on auto play, unless
                // the service is already playing this list
                boolean playlistEquals;

                // Same auto play rules as when the service connects: only a stopped service, or
                // one paused on a different list, starts the requested track or track 0.
                if (autoPlayTrack >= 0) {
                    playlistEquals = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEquals))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    playlistEquals = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEquals))
                    {
                        playTrack(0);
                    }
                } else {
                    // Without any auto play request there is nothing left to clear.
                    return;
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A missing telephony manager counts as having telephony; otherwise any phone type other than
     * none does.
     */
    private boolean hasTelephony()
    {
        boolean    result;

        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        result = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (result);
    }

    /**
     * External storage must be mounted before a sound file can be written there.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage, playlist, valid index, not a live stream, and telephony for
     * ringtones; the first failure shows a toast, and otherwise SetRingtoneService receives the
     * item, folder and sound type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // Get the specific track indexed
                AudioItem item = null;

                // An invalid index leaves the item null and leads to the "could not get item"
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no file to set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        }
        return getString(stringId);
    }
}
