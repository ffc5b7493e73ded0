/*
 * Drives a radio playlist screen: the Playlist is built directly from four parallel resource
 * arrays, or, when those need expanding, through the playlist manager service, which loads,
 * expands and saves a JSON file and replies by local broadcast. onStart binds the playback and
 * cache services and registers three receivers; onStop saves, unbinds and unregisters, so service
 * state is live between them. The playlist is handed to the playback service with setPlaylist and
 * player type 3, and auto-play runs once both the connection and the playlist exist. Buttons and
 * menus become service intents, and background tasks fill a track info dialog.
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
 * Acts as click listener for the control buttons and as item and context-menu listener for the
 * playlist adapter, which receives this activity in both roles in refreshList.
 */
public class Radio177353 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * The activity's own playlist; replaced wholesale when the playlist manager reports a load or
     * expansion, and shared by reference with the playback service once the two are found to be
     * the same list.
     */
    private Playlist playlist;
    /**
     * Set from the service binder in onServiceConnected and cleared in onDestroy; onStop unbinds
     * but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while it is null, download and delete actions fall back to
     * starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * Non-null exactly while registered with broadcastManager: onStart registers a receiver only
     * when its field is null, and onStop unregisters it and resets the field, so repeated starts
     * do not register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager obtained in onCreate; every receiver here registers and
     * unregisters through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    String statusText;

    /**
     * Permission flow state: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index of the chosen track; -1 in both means no request is in progress. They survive
     * the detour through the system write-settings screen and are reset when the flow ends or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from StationNames.getStationId, and the share
     * actions pass it to StationNames.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Starting tint values, overwritten by applyThemeColors during onCreate and again when the
     * toolbar swatch is ready.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * serviceBound is true while audioConnection is connected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from a notification; set false by the first
     * auto-play check in onServiceConnected or refreshList.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
     * precedence over autoPlayOnStart and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * Gates for context-menu entries: the ringtone, notification and alarm entries are added and
     * handled only when their flag is true; share is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item shows as a toolbar action with its icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Whether the track arrays need expansion by the playlist manager; decides between loading
     * through the manager and building the playlist in place, and whether onStop and onRestart
     * save or reload it. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; follows playlistExpandable in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean refreshPending;
    private PlaylistCacheTask playlistTask;
    private MenuItem refreshMenuItem;

    /**
     * Visibility the time text takes on the next blink tick; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread; used to move track-info results from task callbacks into dialog calls.
     */
    private final Handler handler = new Handler();
    /**
     * The running track-info fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog (id 2) is meant to be open; saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog; set before showDialog(2) and read in onPrepareDialog,
     * where a null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity can restart
     * the fetch, and read by onPrepareDialog for dialog 3.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last live stream whose info request failed; onPrepareDialog skips the network for
     * that same URI. Being volatile, a write from the error callback's thread is visible to
     * readers on other threads.
     */
    volatile String lastBadHtml;

    private static boolean defaultEnabled = true;
    /**
     * Static helper shared by all instances; isParentReachable returns its check of this activity
     * against "material".
     */
    private static AndromoActivity.ActivityThemeChecker menuHelper = new AndromoActivity.ActivityThemeChecker();

    /**
     * On connection it refreshes the controls, reconciles the activity's and the service's
     * playlists, and then performs any pending auto-play request; disconnection clears only
     * serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks that follow tolerate a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist restarts the blinking time display, matching the
            // Paused case in AudioServiceReceiver.
            if (audioService != null && isThisPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that is the same as ours, the
                // activity adopts the service's object so both see one current index and state; if
                // the service holds nothing or an empty list, ours is handed over. A non-empty
                // different list is left in the service untouched.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        // Player type 3 is the same value this activity writes after each
                        // setPlaylist and sends in PLAYER_TYPE extras; with the service's own
                        // auto-play off, playback starts from the explicit playTrack calls below.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or when it is paused on some other playlist. Example: paused on this same
                // playlist gives matches true and canAutoPlay false, so the paused track is kept.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !matches;
                // An explicit track from the intent wins over the start-of-screen default; both
                // requests are consumed whether or not playback started, so a later reconnect does
                // not restart playback.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Fresh-launch default: play index 0 under the same stopped-or-paused-elsewhere
                // rule.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value; only the bound flag drops.
            serviceBound = false;
        }
    };

    /**
     * cacheBinding is reset on disconnection; cacheBound tells onStop whether cacheConnection must
     * be unbound.
     */
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at "audio_cache.dat" and then makes sure this screen's own
            // cache file is loaded, before download, delete and progress actions or
            // PlaylistCacheTask use it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177353_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the visibility of the current time text while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time if it was hidden and hides it otherwise; stopBlinking
            // forces it visible again so a stop does not leave the time hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself after 1000 ms while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 means none and shows
     * "0:00". updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // With a seek bar the position also moves the bar; without one only the time
                    // text updates and the next tick is posted on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On API 23 and above the app must be allowed to modify system settings before a sound can be
     * set. The chosen code and track index are stored, and OK opens the system screen with request
     * code 50, which onActivityResult continues into requestStoragePermission. Cancel or dismiss
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
            showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the Settings screen for android.settings.action.MANAGE_WRITE_SETTINGS
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.elnovan.montreal"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
            );
    }

    /**
     * Second step of the sound flow: ensures WRITE_EXTERNAL_STORAGE, then calls setAsRingtone with
     * the stored track index. When not granted it shows a rationale dialog or asks directly; the
     * answer reaches onRequestPermissionsResult under the same request code, which also clears the
     * pending pair. When already granted it acts at once.
     */
    private void requestStoragePermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the platform reports the user declined before; OK then
            // issues the same system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177353.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // other codes do nothing. The type argument carries the playlist index here and is
            // passed as setAsRingtone's first parameter.
            switch (requestCode) {
            case 1:
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back presses and outside taps go to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Passes the playlist through the manager's static current-playlist holder, then asks the
     * manager to write it to Radio177353_playlist.json.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177353.PlaylistManager.action.SAVE",
            null, Radio177353.this, Radio177353_PlaylistManager.class);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177353_playlist.json");
        // Set before startService because the intent itself carries only the action and file name.
        Radio177353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the file name and a maximum age:
     * onCreate and onRestart use 86,400,000 ms (24 hours), and onCreate uses 0 when restoring a
     * track-info dialog. PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED
     * triggers a full expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177353.PlaylistManager.action.LOAD",
            null, Radio177353.this, Radio177353_PlaylistManager.class);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177353_playlist.json");
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * setAsRingtone refuses to proceed when this is false and shows a toast naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the fetch state at once and posts the dialog swap to the handler, which closes the
     * progress dialog (3) and opens the info dialog (2) on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity, so the shared empty instance passed after a
        // known failure falls back to the item title with no status block. Example: item "Jazz FM"
        // with song "Blue" gives "Jazz FM", two line separators, then "Blue".
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five status lines: online or offline from status, current and unique listeners,
            // peak, maximum and bitrate, each but the last ending with the platform line
            // separator.
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no tag fields, so artist, album and year are blanked, which hides their
        // rows in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Success opens the dialog with the fetched info; failure records the stream URI in
     * lastBadHtml, so the next request for the same stream goes straight to showTrackInfo with
     * empty info instead of fetching again.
     */
    private StreamInfoTask.TrackLoadListener createStreamInfoCallback(final AudioItem item) {
        return new StreamInfoTask.TrackLoadListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo2 info) {
                showTrackInfo(item, info);
            }

            @Override
            public void onError(String url, int code) {
                lastBadHtml = item.uri;
            }
        };
    }

    /**
     * Tag-reading callback for asset and remote files: copies the four tag values (all null when
     * info is null), clears the fetch state, and posts the dialog update to the handler so it runs
     * on the main thread.
     */
    private TrackInfoCallback createTagInfoCallback(final AudioItem item) {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                        album = info != null ? info.album : null, year = info != null ? info.year : null;
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayItemTrackInfo(item, title, artist, album, year);
                        }
                    });
                }
            }
        };
    }

    /**
     * Fills the dialog fields preferring tag values over the item's own. The title falls back when
     * null or empty, but artist, album and year fall back only on null, so an empty tag hides the
     * row even if the item has a value. Example: tag artist "" with item artist "X" shows no
     * artist row.
     */
    private void displayItemTrackInfo(AudioItem item, String title, String artist, String album, String year) {
        removeDialog(3);
        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        trackInfoArtist = artist != null ? artist : item.artist;
        trackInfoAlbum = album != null ? album : item.album;
        trackInfoYear = year != null ? year : item.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Writes the mode to both the activity's and the service's playlist, which may be one object,
     * then persists it under PLAYLIST_MODE with a synchronous commit so getPlaylistMode and later
     * expansions read the new value. A toast appears only for a non-empty message; the options
     * menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write; the stored
     * REPEAT_MODE name is what loads, expansions and the repeat indicator read back, with "OFF" as
     * their default.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Play and pause are shown as alternatives: pause appears only when the caller says playing
     * and the service holds this playlist, play otherwise. Views are looked up on first use.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isThisPlaylistPlaying()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { 
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache entry counts as a file only when the cache service is bound, the name is non-empty
     * and the path the service resolves exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when url is non-null and differs from the last failed stream URI; a null url gives
     * false, and while no failure is recorded any non-null url gives true.
     */
    private boolean isDifferentFromLastBad(String url) {
        if (url != null) {
            String _html = lastBadHtml;
            if (!url.equals(_html)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands activityPlaylist to the service after carrying over the service's position. When the
     * service's list does not match the field playlist but is the same list as activityPlaylist,
     * the current index is recomputed against the service's playing item; a different list in the
     * service aborts without changes. Playback state is copied from the service whenever it holds
     * a list.
     */
    private void syncServicePlaylist(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(activityPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise that item is searched in the new list, first
                    // as an item and then by URI. Example: service index 3 but the playing item
                    // found at 5 in the reloaded list moves the activity list to 5.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = activityPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Next try again, this time using the file path
                                newIndex = activityPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the activity's index
                    // unchanged.
                    if (activityPlaylist.isValidIndex(newIndex)) {
                        activityPlaylist.setCurrentIndex(newIndex);
                    }
                }
                activityPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item present, not
     * a live stream, and for the ringtone type a phone radio; each failure shows a long toast
     * naming the problem. On success SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsRingtone(final int id, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist list = playlist;
            if (list != null) {
                if (list.isValidIndex(id)) {
                    item = list.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent toServiceIntent = new Intent(this, SetRingtoneService.class);
                        toServiceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        toServiceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        toServiceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(toServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Time text view looked up on first use; a missing view is skipped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * One Toast is reused so a new message replaces the current text instead of queueing another
     * toast; null or empty text shows nothing.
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
     * Moves the playlist to trackIndex, then asks the service to play that index. The adapter item
     * serves only as a presence check; nothing is sent without both an item and a service object.
     * Dropping trackTitleView makes the next updatePlaybackUi fetch the now-playing title again.
     * When unbound, the same intent is used to bind, and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the three RingtoneManager types used by the context menu; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild: a skeleton playlist carrying the id, stored shuffle and repeat modes
     * and this class name goes to the manager's static holder, and the intent names the four
     * parallel track arrays plus the output file and asks the manager to save once expanded. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent playlistScanStart = new Intent("com.elnovan.montreal.Radio177353.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio177353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177353/radio_playlist_629644_504518_177353";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177353_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio177353_track_files);
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio177353_track_titles);
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio177353_track_descriptions);
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio177353_track_types);
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177353_playlist.json");
        playlistScanStart.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistScanStart);
        startRefreshAnimation();
    }

    /**
     * Preferences under one fixed name, holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    /**
     * A stored mode wins; without one, the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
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

    /**
     * Color -1 means no swatch colour, so the control bar keeps its background; the text colour is
     * passed on, where -1 again means use the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout singleLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (singleLayout != null) {
                singleLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Restores the list to the row saved by saveScrollPosition, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none) in this activity's private preferences,
     * together with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Builds the share line: the title, then in brackets whichever of artist, album and year are
     * non-empty, joined by commas, and for remote items a space and the URI. Example: title
     * "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)" inside listening_to. Without a
     * title the URI alone is used; a null item leaves the name empty.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Without a menu item yet the request is remembered in refreshPending, and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clearing refreshPending also drops a request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The time view is forced visible after stopping so a blink cycle does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Seek bar looked up on first use; onStop drops the cached one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; if no telephony service is
     * returned the check passes.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service holds a playlist that is the same as ours, whether or not it is
     * playing; UI updates from the service and its broadcasts are filtered by it.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Views and listeners come first, then saved state, then the playlist source, so refreshList
     * finds the recycler view in place. The playlist comes from the manager when expandable or
     * from the resource arrays directly; if the manager is already busy, no request is made and
     * only the flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177353_activity_title);

        // The stub is replaced by the radio controls layout, and NO_ID leaves the inflated view
        // without an id of its own; a null result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }

        boolean autoPlay = false;

        // Restoring while the info dialog is open or a fetch was pending makes autoPlay true,
        // which sets the load request's maximum age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoPlay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                autoPlay = true;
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

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play at start is for a fresh launch only; a recreation or a launch from the
        // notification keeps whatever is playing.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // otherwise it is built synchronously from the four resource arrays.
        if (!Radio177353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio177353_track_types, R.array.Radio177353_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean doExpand = !showingTrackInfo && !autoPlay;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while a dialog is being restored.
                requestPlaylistLoad(doExpand ? 24 * 60 * 60 * 1000 : 0); // 24 hours in milliseconds
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177353/radio_playlist_629644_504518_177353";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                    this,
                    R.array.Radio177353_track_files,
                    R.array.Radio177353_track_titles,
                    R.array.Radio177353_track_descriptions,
                    R.array.Radio177353_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed from the arrays; after recreation
            // the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177353_track_types, R.array.Radio177353_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio177353_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Radio177353.this, adLayout);

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the text colour come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * color -1 means read the text colour from the toolbar theme, when that attribute resolves;
     * highlight starts as the text colour and becomes the theme's accent when the theme resolves.
     * Play, pause and stop icons are tinted with SRC_IN so their shapes take the text colour, and
     * the title and time texts use it too.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            textColor = color;
        }
        highlightColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a request is pending, the flow continues to the storage permission step;
     * otherwise the pending pair is dropped. The superclass sees every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebinds the services and re-registers the receivers that onStop released, then refreshes the
     * controls from the service object already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // This may have changed while paused so refresh it on start
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart before the callback does not
            // bind twice; BIND_AUTO_CREATE creates each service if it is not running. The audio
            // intent carries player type 3, the value written to audioService.playerType
            // elsewhere.
            bindRequested = true;
            Intent inIntent =
                new Intent("com.elnovan.montreal.audio.action.START", null, this,
                    AudioService.class);
            inIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(inIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts related to media changes.
        if (audioServiceReceiver == null) {
            // These five playback broadcasts reach AudioServiceReceiver, which acts on them only
            // while the service holds this playlist.
            IntentFilter audioServiceFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceFilter);
            }
        }

        // Listen for messages from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listen for messages from the PlaylistManager.
        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results from the playlist manager;
            // PlaylistManagerReceiver replaces the playlist or stops the refresh spinner.
            IntentFilter playlistManagerFilter = new IntentFilter("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio177353.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only while the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange, so other calls keep text set by
     * broadcasts. While playing, progressUpdater is started after 1000 ms.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isThisPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Request codes 1 to 3 match requestStoragePermission; on a grant the stored track index is
     * set as the matching sound type, and an empty result array means the request was cancelled.
     * The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored; a tap plays that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        // Start playing the file
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. The ringtone entry also requires a phone radio, and the header falls back to a
     * generic title when the item is missing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
    		if (playlist != null && playlist.isValidIndex(position)) {

    			AudioItem item = playlist.getItem(position);
		    	if (item != null) {
		    		menu.setHeaderTitle(item.title);
		    		menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		    	} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
		    	}
				if (ringtoneEnabled) {
					if (isPhoneAvailable()) {
						menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
    }

    /**
     * The item id is the row position set when the menu was built; -1 goes to the superclass.
     * Groups 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 handle download, cancel,
     * play, pause, stop, progress reset and delete. Handled groups return true and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
	        switch (item.getGroupId()) {
		    	case 6:
		    		if (playlist != null) {
			    		final AudioItem itemCopy = playlist.getItem(menuItemIndex);
			    		if (itemCopy != null) {
			    			// pendingTrackItem is set before showDialog(3) because onPrepareDialog
			    			// reads it to choose and start the fetch.
			    			pendingTrackItem = itemCopy;
			    			showDialog(3);
			    		}
		    		}
		    		break;
	    		case 1:
	    		if (ringtoneEnabled) {
	    			// When the app may not yet change system settings, the system screen comes
	    			// first and the storage step follows from onActivityResult.
	    			if (canWriteSettings()) {
	    		        requestStoragePermission(1, menuItemIndex);
	    			} else {
	    				requestWriteSettingsPermission(1, menuItemIndex);
	    			}
	    		}
	    		break;
	    	case 2:
	    		if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				requestStoragePermission(2, menuItemIndex);
	    			} else {
	    				requestWriteSettingsPermission(2, menuItemIndex);
	    			}
	    		}
	    		break;
	    	case 3:
	    		if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				requestStoragePermission(3, menuItemIndex);
	    			} else {
	    				requestWriteSettingsPermission(3, menuItemIndex);
	    			}
	    		}
	    		break;
	    	case 4:
	    		if (shareEnabled) {
	    			Intent intent = null;
	    			if (playlist != null) {
	    				AudioItem theItem = playlist.getItem(menuItemIndex);
	    				if (theItem != null) {
	    					String description = describeItem(theItem);
	    					if (description.length() == 0) {
	    						description = getString(R.string.listening_to,
	    						    StationNames.getName(this, themeColor));
	    					}
	    					// Shares the description as plain text through ACTION_SEND.
	    					intent = new Intent(Intent.ACTION_SEND);
	    					intent.setType("text/plain");
	    					intent.putExtra(Intent.EXTRA_TEXT,
	    							description);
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
	    	case 11:
	    		if (playlist != null) {
	    			final AudioItem audioItem = playlist.getItem(menuItemIndex);
	    			// Download-then-play is performed only for downloadable items that are not
	    			// live streams.
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	    				// The two PendingIntents get separate request codes from IdGenerator,
	    				// since PendingIntents with equal intents and codes are treated as the
	    				// same one. The play intent names track, player type, playlist id, manager
	    				// prefix and title, and carries a second PendingIntent that starts the
	    				// manager's load of the saved playlist file.
	    				int pendingIntentId = IdGenerator.next();
	    				final Playlist fplaylist = playlist;
	    				final String ftitle = audioItem.title;
	    				Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
	    				null, this, AudioService.class);
	    				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", menuItemIndex);
	    				playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
	    				if (fplaylist != null) {
	    					playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", fplaylist.id);
	    				}
	    				String prefix = Radio177353_PlaylistManager.getActionPrefix();
	    				playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", prefix);
	    				if (ftitle != null && !ftitle.isEmpty()) {
	    					playIntent.putExtra("com.elnovan.montreal.extra.TITLE", ftitle);
	    				}
	    				Intent loadIntent = Radio177353_PlaylistManager.createLoadIntent(this, "Radio177353_playlist.json");
	    				int requestCode = IdGenerator.next();
	    				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
	    				playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
	    				PendingIntent fpendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
	    				if (fpendingIntent != null) {
	    					// A bound cache service is called directly with autoplay on; otherwise
	    					// the same download, with the same play intent, is requested by
	    					// starting the cache service with a DOWNLOAD action.
	    					if (audioCacheService != null) {
	    						boolean forceDownload = false;
	    						boolean autoplay = true;
	    						audioCacheService.download(audioItem.uri, forceDownload, autoplay, fpendingIntent);
	    					} else {
	    						Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
	    							null, getApplicationContext(), AudioCacheService.class);
	    						downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
	    						downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
	    						downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", fpendingIntent);
	    						startService(downloadIntent);
	    					}
	    					analyticsEventName();
	    					getActivityTitleForAnalytics();
	    				} else {
	    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    				}
	    			}
	    		}
	    		break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					// Download without playing, under the same downloadable and non-live rule as
					// group 11.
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
			case 13:
				// Cancelling needs a bound cache service; there is no intent path here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Both groups act like a tap on the row.
			case 15:
				playTrack(menuItemIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				{
					// Pause is sent only when the row is the current track of the playlist the
					// service holds; otherwise the request does nothing.
					if (audioService != null) {
						boolean playlistChanged = false;
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(menuItemIndex)) {
								playlistChanged = true;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
							}
						}
						if (playlistChanged) {
							Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				{
					// Same rule as pause: stop applies only to the service's current track in this
					// playlist.
					if (audioService != null) {
						boolean playlistChanged = false;
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(menuItemIndex)) {
								playlistChanged = true;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
							}
						}
						if (playlistChanged) {
							Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18:
				{
					// For the current track the service's playback is reset and, with a bound
					// cache service, its saved progress set to 0; for another row only the saved
					// progress is reset, which needs the cache service. The rows are redrawn when
					// anything changed.
					if (audioService != null && playlist != null) {
						boolean playlistChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								String key = playlist.getUri(menuItemIndex);
								audioCacheService.setItemProgress(key, 0);
							}
							playlistChanged = true;
						} else if (audioCacheService != null) {
							String key = playlist.getUri(menuItemIndex);
							audioCacheService.setItemProgress(key, 0);
							playlistChanged = true;
						}
						if (playlistChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(menuItemIndex);
			    	if (audioItem != null) {
				    	if (audioCacheService != null) {
				    		// Deletes the item's cached file, directly or through a DELETE intent
				    		// when the cache service is not bound.
				    		audioCacheService.deleteCachedFile(audioItem.uri);
				    	} else {
				    		Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(),
				    				AudioCacheService.class);
				    		deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
				    		startService(deleteIntent);
				    	}
			    	}
			    }
			    break;
	            default:
	                return super.onContextItemSelected(item);
	        }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Installs the playlist in the adapter, creating it on first use, restores the scroll, then
     * runs the same auto-play rule as onServiceConnected. Because both paths check and consume the
     * requests, auto-play happens at most once, after whichever of the service connection and the
     * playlist comes last.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177353));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(currentServicePlaylist);
                // Auto-play is skipped while something else plays. It proceeds only when the
                // service is stopped, or paused on a different playlist. The request is consumed
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start request nothing more is done.
                if (!autoPlayOnStart) {
                    return;
                }
                Playlist currentServicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(currentServicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound, receivers are
     * unregistered, and the cached title and seek bar views are dropped so the next start re-reads
     * them. The refresh spinner is stopped and its pending flag cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio177353_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass destroys
     * the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Set when the framework asks for a retained instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped screen the manager's persisted status decides the next step: EXPANDED
     * triggers a fresh expansion, SAVED a reload with a 24-hour maximum age, and other statuses do
     * nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177353_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long requestMaxAgeMilliseconds = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                requestPlaylistLoad(requestMaxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scroll position is saved on each pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.check(this, "material");
    }

    /**
     * Inflates the radio options. The refresh item is kept only when refreshNeeded is true; its
     * reference lets startRefreshAnimation expand its action view, and a request recorded earlier
     * in refreshPending is replayed now. The three-argument superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices report unhandled so the superclass also sees them; repeat choices need a
     * playlist and otherwise fall through too. Anything unhandled here goes to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false; // Also allow the app to handle this event
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false; // Also allow the app to handle this event
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            // Only a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case R.id.share:
            {
                // Share text comes from the service's now-playing text when it has a track
                // (skipping the no_track placeholder) plus the URI of a remote current item;
                // otherwise from the playlist's current item; and as a last resort the station
                // name. Example: now playing "Live Show" on a remote item gives listening_to("Live
                // Show"), a space, then the stream URI.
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
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(
                        this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        text);
                startActivity(intent);
            }
            break;
        case R.id.refresh:
            {
                // Saving the scroll first lets refreshList restore it when the expanded playlist
                // arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The scroll offset is read from the live dialog view
        // only while the info dialog shows; otherwise TrackInfoScrollY is not written and restores
        // as 0. The pending item is stored so a recreated activity can rerun the fetch.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Click handler for buttons
    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and sends the current index (0 without a
        // playlist) with player type 3. Previous and next go to the service when it holds this
        // playlist; otherwise they only move the local index and redraw the rows. Shuffle toggles
        // SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each
        // with a toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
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
                if (isThisPlaylistPlaying()) {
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
                if (isThisPlaylistPlaying()) {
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
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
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
     * Dialog 3 is the indeterminate track-info progress; cancelling it cancels the fetch and
     * removes the dialog so it is rebuilt next time. Dialog 2 wraps trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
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
		                pendingTrackItem = null;
		                removeDialog(3);
		            }
		        }
		    });
		    break;
		case 2:
		    trackInfoView = LayoutInflater.from(Radio177353.this).inflate(R.layout.audio_track_info, null);
		    dialog =
		        new android.support.v7.app.AlertDialog.Builder(this)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
		                @Override
		                public void onClick(DialogInterface param1, int param2) {
		                	showingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener(){
		                @Override
		                public void onCancel(DialogInterface param1) {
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

    /**
     * For dialog 3 this starts the fetch that suits the item's kind; for dialog 2 it copies the
     * stored fields into trackInfoView.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
    	case 3:
		    if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams query the stream unless this URI already failed, in which case the
                // empty info opens the dialog at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(createStreamInfoCallback(item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                	pendingTrackItem = item;
                    TrackInfoCallback infoCallback = createTagInfoCallback(item);
                    // Assets are opened under the playlist folder when one is set, joined with "/"
                    // (folder "audio" and uri "a.mp3" give "audio/a.mp3"); an IOException falls
                    // back to the item's own fields. Other items are read remotely from their URI.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        try {
                            String url = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                String currentFilePath = path + "/" + url;
                                AssetFileDescriptor sourceFilePath = getAssets().openFd(currentFilePath);
                                infoTask.execute(new AssetFileDescriptor[] { sourceFilePath });
                            } else {
                                AssetFileDescriptor sourceFilePath = getAssets().openFd(url);
                                infoTask.execute(new AssetFileDescriptor[] { sourceFilePath });
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
            				trackInfoTask = null;
            				pendingTrackItem = null;
            				if (handler != null) {
            					handler.post(new Runnable() {
            						@Override
            						public void run() {
            							displayItemTrackInfo(item, item.title, item.artist, item.album, item.year);
            						}
            					});
            				}
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.uri });
                    }
                }
	        } else {
        		// With no pending item there is nothing to fetch, so the progress dialog is
        		// removed, posted so it happens after the current prepare-and-show call.
        		if (handler != null) {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
					        removeDialog(3);
        				}
        			});
        		}
	        }
		    break;
	    case 2:
		    // Each optional section (artist, album, year, stream status, description) shows its
		    // heading, divider and text only when its value is non-empty, otherwise all three are
		    // hidden. A null or empty title shows track_has_no_title.
		    if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView;
                titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (titleTextView != null) {
	                String titleText;
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    titleText = trackInfoTitle;
	                } else {
	                    titleText = getString(R.string.track_has_no_title);
	                }
		            titleTextView.setText(titleText);
		        }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistField = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                    	artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                    	artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistField != null) {
                        TextView artistText = (TextView)artistField;
                        artistText.setText(trackInfoArtist);
                        artistField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                    	artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                    	artistLine.setVisibility(View.GONE);
                    }
                    if (artistField != null) {
                    	artistField.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumField = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                    	albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                    	albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumField != null) {
                        TextView albumText = (TextView)albumField;
                        albumText.setText(trackInfoAlbum);
                        albumField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                    	albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                    	albumLine.setVisibility(View.GONE);
                    }
                    if (albumField != null) {
                    	albumField.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearField = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                    	yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                    	yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearField != null) {
                        TextView yearText = (TextView)yearField;
                        yearText.setText(trackInfoYear);
                        yearField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                    	yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                    	yearLine.setVisibility(View.GONE);
                    }
                    if (yearField != null) {
                    	yearField.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                    	shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                    	shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
        		        TextView shoutcastText = (TextView)shoutcastTextView;
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
	            } else {
                    if (shoutcastHeading != null) {
                    	shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                    	shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                    	shoutcastTextView.setVisibility(View.GONE);
                    }
	            }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                    	descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                    	descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
	                    TextView descriptionText = (TextView)descriptionTextView;
                        descriptionText.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable so it runs after layout, when
                        // the new content height is known and the restored offset is not clamped.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                    	descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                    	descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                    	descriptionTextView.setVisibility(View.GONE);
                    }
                }
			}
		    break;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * controls, title and blink, then redraw all rows; position updates move the seek bar and
     * time; now-playing text updates the title; errors show their message as the title.
     * TRACK_CHANGED passes the filter but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing clears progress and shows the pause button ahead of playback.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    // After a stop a real title is blanked, while the no_track placeholder is left
                    // as is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updateControls(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the time.
                case Paused:
                    updateControls(false);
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
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title currently shows
                // that placeholder.
                String resultText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                if (resultText != null && resultText.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        resultText = "";
                    }
				} else {
					resultText = getString(R.string.no_track);
				}
                setTrackTitle(resultText);
            } else if (!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists come from the manager's
     * static holder, take the stored repeat and shuffle modes, are synced with the service and
     * shown; a failed load triggers an expansion; an ERROR_EXPANDING status stops the spinner.
     * PLAYLIST_SAVED leads to no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatches = true;
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service exists and holds nothing or the same list.
                // && binds tighter than ||.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }
                // A loaded playlist takes the stored repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activityPlaylist = Radio177353_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back right away; the expansion branch below does
                    // not call savePlaylist, since expandPlaylist already asked the manager to
                    // save.
                    savePlaylist();
                    // When the service was on the old list, it is moved to the new object so
                    // playback keeps following this screen.
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isThisPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist activityPlaylist = Radio177353_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect.
                String _status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (_status != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(_status);
                    switch (status) {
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
     * Background check that brings the cache entries of the playlist's items in line with the
     * files on disk and with the service's playback. doInBackground returns whether any entry
     * changed, and onPostExecute then redraws the list unless the task was cancelled. All state is
     * read through its activity field, and onStop cancels the task.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio177353 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run; queued downloads are started below only when it is true.
                boolean mobileConnected = NetworkState.isMobileConnected();
                // Without a service object only file presence is reconciled; the loop stops early
                // once cancelled.
                if (activity.audioService == null) {
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
    		                String url = item.uri;

    		                if (activity.audioCacheService.isDownloaded(url)) {
    		                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
    		                    // Entries in state DOWNLOADED without the flag regain it when the
    		                    // file exists, or drop to NONE; continue skips the changed mark
    		                    // when nothing was altered.
    		                    if (cacheItem.downloaded) {
    		                        // A file counts as present only while the resolved path
    		                        // exists. Otherwise the entry loses its
    		                        // downloaded flag.
    		                        boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
    		                        if (fileExists) {
    		                            continue;
    		                        }
    		                        activity.audioCacheService.setItemDownloaded(url, false);
    		                    } else {
    		                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
    		                            continue;
    		                        }
    		                        boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
    		                        if (fileExists) {
    		                            activity.audioCacheService.setItemDownloaded(url, true);
    		                        } else {
    		                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
    		                        }
    		                    }
    		                    changed = true;
    		                }
                        }
                    }
                } else {
                    // With a service the same reconciliation runs, plus playback marks: queued
                    // downloadable non-live items start downloading when mobileConnected is true,
                    // PLAYING or STREAMING marks on other tracks become STOPPED, and the service's
                    // current track is marked STREAMING, PLAYING or PAUSED.
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean matches = activity.playlist.isSameAs(servicePlaylist);
                    // With different playlists the empty item stands in; currentTrack is only
                    // consulted together with matches below.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() :
                    	AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
	                        String url = item.uri;
	                        boolean currentTrack = item.isSameAs(currentItem);

	                        if (activity.audioCacheService.isDownloaded(url)) {
		                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
		                        if (cacheItem.downloaded) {
		                            boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
		                            if (!fileExists) {
		                                activity.audioCacheService.setItemDownloaded(url, false);
		                                changed = true;
		                            }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
		                            if (fileExists) {
		                                activity.audioCacheService.setItemDownloaded(url, true);
		                            } else {
		                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
		                            }
                                    changed = true;
		                        }
    			                CacheItem.CacheState state = cacheItem.state;
    			                if (mobileConnected && state == CacheItem.CacheState.QUEUED) {
    			                    if (item.isDownloadable()) {
    			                        if (!item.type.isLiveStream()) {
    			                        	activity.audioCacheService.downloadFile(item.uri);
    			                        }
    			                    }
    			                } else if (state == CacheItem.CacheState.PLAYING ||
    			                           state == CacheItem.CacheState.STREAMING) {
    			                    if (!matches || !currentTrack) {
    			                    	activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
	    			                    changed = true;
    			                    }
    			                }
	                        }
	                        // Marks for the current track are written even when it has no cache
	                        // entry yet.
	                        if (matches && currentTrack) {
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
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the rows are redrawn.
            Boolean b = (Boolean)result;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
