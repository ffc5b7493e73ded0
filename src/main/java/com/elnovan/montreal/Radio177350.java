/*
 * Shows one station's track list, plays it through a bound playback service and tracks downloads
 * through a bound cache service. The playlist is built at once from four resource arrays or, when
 * expandable, loaded or expanded by a playlist manager service that returns it through a static
 * holder and a local broadcast to PlaylistManagerReceiver. Play, pause and navigation go out as
 * start-service intents, and the service's state broadcasts come back to AudioServiceReceiver,
 * which updates buttons, title, time and blinking. Bindings and receivers live only between
 * onStart and onStop, and a pending auto-play is consumed once by the connection callback or
 * refreshList.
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
 * Activity to play Radio_177350.
 */

public class Radio177350 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;

    /** The checker to determine if the parent activity is reachable. */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * Station id read only for the share text fallback; -1 means not yet looked up, and onCreate
     * fills it from StationNames only in that case.
     */
    int stationId = -1;

    /**
     * Codes 1 to 3 serve both as the pending request type and as the requestPermissions code, so
     * onRequestPermissionsResult can map the code straight back to a sound type; 50 is the
     * startActivityForResult code for the system write-settings screen and is handled in
     * onActivityResult.
     */
    private final static int REQUEST_WRITE_RINGTONE_SETTINGS_PERMISSION    = 1,
                             REQUEST_WRITE_NOTIFICATION_SETTINGS_PERMISSION= 2,
                             REQUEST_WRITE_ALARM_SETTINGS_PERMISSION       = 3,
                             REQUEST_WRITE_SETTINGS_PERMISSION             = 50;

    /**
     * Ids for the managed dialogs: showing IDD_GETTING_TRACK_INFO brings up a progress dialog
     * whose preparation starts the lookup, and the lookup's callback replaces it with
     * IDD_TRACK_INFO.
     */
    private final static int IDD_TRACK_INFO         = 2,
                             IDD_GETTING_TRACK_INFO = 3;

    // Context menu groups.
    private final static int MENU_RINGTONE     = 1,
                             MENU_NOTIFICATION = 2,
                             MENU_ALARM        = 3,
                             MENU_SHARE        = 4,
                             MENU_TRACK_INFO   = 6;

    /**
     * Written to audioService.playerType and sent as the player type extra each time this screen
     * hands its playlist to the service or starts playback.
     */
    private final static int PLAYER_TYPE_RADIO = 3;

    /**
     * Hold the sound request type and track index while a permission dialog or the settings screen
     * is open; -1 in either means nothing is pending, and the dialog, settings and permission
     * result paths reset both.
     */
    private int pendingPermissionRequest = -1,
                pendingWriteRequest = -1;

    /**
     * textColor and toolbarAccent start from a fixed packed colour and are replaced by
     * applyToolbarTheme; toolbarColor is set only by onToolbarSwatchReady when it receives a
     * background colour other than -1.
     */
    private int textColor = -536870913, toolbarAccent = -536870913, toolbarColor;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the maximum-age extra when onCreate or
     * onRestart asks the manager to load the saved playlist.
     */
    private final static long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Ringtone, notification and alarm actions start disabled, so onCreateItemContextMenu does not
     * add them and onContextItemSelected ignores them; sharing starts allowed and the share action
     * visible.
     */
    private boolean ringtoneAllowed = false,
                    notificationAllowed = false,
                    alarmAllowed = false,
                    shareAllowed = true,
                    shareVisible = true;

    /**
     * Obtained in onCreate and used to register and unregister the three receivers below, which
     * are non-null only between onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created once in onCreate; the adapter is attached later by refreshList, once a playlist
     * exists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Found lazily by setTrackTitle and setTimeText; trackTitleView is nulled in onStop and in
     * playTrack so that updatePlaybackUi rewrites the title from the service on its next pass.
     */
    private TextView trackTitleView, timeCurrentView;

    /**
     * Set only while needRefreshAction is true and the options menu exists; showRefreshItem
     * expands it as a busy indicator while the playlist is being expanded.
     */
    private MenuItem refreshItem; // Refresh
    /**
     * progressPending lets showRefreshItem be called before the menu exists, and
     * onCreateOptionsMenu replays it. progressVisible is flipped by the blink runnable. autoPlay
     * and autoPlayTrack are each consumed once and then cleared.
     */
    private boolean progressPending // True if progress should start once the refresh item is available.
                    ,progressVisible = false
                    ,needRefreshAction // True if the refresh action item should be shown.
                    ,playlistExpandable // True if playlist needs expanding.
                    ,autoPlay
    ;

    /**
     * The list this screen shows; it may be swapped for the service's own object when both
     * describe the same playlist, so current index and playback state are shared with the player.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even without a view so it can be saved in the
     * instance state and restored in onCreate.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; code that reaches it
     * checks for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart from issuing a second bind while the first has not yet
     * connected; onStop clears both flags after unbinding a connected service.
     */
    private boolean serviceBound = false, bindRequested = false;

    private PlayerType audioPlayerMode = PlayerType.STREAM;

    /**
     * Track info dialog state: the strings fill the dialog in onPrepareDialog and, with
     * showingTrackInfo and the scroll offset, are written to the instance state so the dialog can
     * be refilled after recreation.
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
     * One toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Item whose details are being fetched; non-null means a lookup is under way, and it is saved
     * in the instance state so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    private View trackInfoView;
    /**
     * URL of the last stream whose lookup reported an error; isNewBadHtml returns false for it, so
     * that stream's dialog is shown without statistics instead of being queried again. It is
     * written from a lookup listener.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;

    /**
     * When the cache service is not bound, download and delete actions are sent to it as intents
     * instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheConnectionState;
    /**
     * Cache sync task; onStop cancels it if one is set.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int currentRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlay, which would start track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect: takes the service reference, refreshes the controls, reconciles the service's
     * playlist with this screen's, then consumes any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for it
            // yielding null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so it compares against whatever playlist the
            // service already holds.
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, matching the Paused
            // broadcast handling.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkScheduler != null) blinkScheduler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist outright, with its auto-play flag
                // cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else { // There's an existing playlist in the service.
                    // When both hold the same playlist, the activity adopts the service's object
                    // so index and state come from the player, and the adapter is repointed to it.
                    // A different list is left in the service untouched.
                    if (playlist.isSameAs(servicePlaylist)) { // The service has same playlist as activity.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may start only if the service is stopped, or paused on another
                // playlist; paused on this playlist gives false so its position is kept, and any
                // playing state gives false.
                boolean playerIsRunningThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playerIsRunningThisPlaylist);
                // A specific track wins over plain auto-play; both requests are cleared even when
                // playback was not allowed, so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the reference it last received.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and makes sure this station's own cache file is
     * loaded, both by fixed names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the connection state on disconnect.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Blink action for the elapsed-time text, started when playback pauses and stopped, with the
     * text made visible again, on Playing, Preparing and Stopped.
     */
    private BlinkController blinkScheduler = new BlinkController(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                // Applies the current flag and then flips it, so successive runs alternate visible
                // and invisible.
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar, when one is found, and the time text, then
     * reposts itself after 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on whichever view is present, since seekBar is found only when
                        // a Stopped broadcast arrives.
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
     * Created with the activity, so its posts run on the main thread; used to move dialog changes
     * from lookup callbacks onto it.
     */
    private final Handler handler = new Handler();

    //----------------------------------------------------------------------------------------------
    //  INSTANCE/UTILITY METHODS
    //----------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // Fills the manager's static holder before starting the SAVE request, so the list is set
        // by the time the request is delivered; the outcome comes back as a PLAYLIST_SAVED
        // broadcast.
        Intent intent = new Intent("com.elnovan.montreal.Radio177350.PlaylistManager.action.SAVE", null, this, Radio177350_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177350_playlist.json");
        Radio177350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Acts only while the service holds this playlist. The title is fetched from the service only
     * when trackTitleView is null, as after onStop or playTrack; the time is shown from the
     * position, 0:00 for -1, and the updater loop starts if the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has that item and the service is
     * known, hands the playlist to the service and sends a play intent carrying the index. Without
     * a service nothing is sent, but the index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // Forces update of UI if bindService() runs onServiceConnected().
            // When no connection is active a bind is issued and the connection callback refreshes
            // the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with maxAgeMilliSecs as the maximum-age
     * extra; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177350.PlaylistManager.action.LOAD", null, this, Radio177350_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177350_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: the manager's holder gets a playlist built from an expander with
     * no tracks but with this playlist's id, source, stored modes and class name, and the intent
     * names the four track arrays, the file name and a save-after-expanding flag. The busy
     * indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177350_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177350/radio_playlist_629644_504518_177350";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // valueOf needs the stored text to be a RepeatMode constant name; setRepeatMode stores
        // mode.name(), and OFF is the default.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177350_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177350_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177350_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177350_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177350_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177350_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }



    /**
     * Builds the title, then a bracketed list of whichever of album, artist and year are set, then
     * the URI for remote items; e.g. title Song, artist Band, year 1999 gives Song (Band, 1999).
     * The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String
                title = item.title,
                album = item.album,
                artist = item.artist,
                year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0), hasArtist = (artist != null && artist.length() > 0), hasYear = (year != null && year.length() > 0);
            if (title != null && title.length() > 0) {
                if (hasAlbum || hasArtist || hasYear) {
                    String extraInfo = title + " (";
                    if (hasAlbum) {
                        extraInfo += album;
                        if (hasArtist) extraInfo += ", " + artist; // Add artist.
                        if (hasYear) extraInfo += ", " + year; // Add year.
                    } else if (hasArtist) {
                        extraInfo += artist;
                        if (hasYear) extraInfo += ", " + year; // Add year.
                    } else if (hasYear) {
                        extraInfo += year;
                    }
                    extraInfo += ")";
                    title = extraInfo;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request, then checks storage write permission. If it is missing, asks for it,
     * first through a confirm dialog when the system suggests an explanation, and the answer
     * arrives in onRequestPermissionsResult under requestType. If granted, sets the sound at once
     * and clears the pending request.
     */
    private void requestSetAsSound(int requestType, int index) {
        pendingPermissionRequest = requestType; // Save requestType to continue later.
        pendingWriteRequest = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // pendingPermissionRequest still equals requestType here, so the
                            // result maps back to the same sound type.
                            ActivityCompat.requestPermissions(Radio177350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;
                        // Cancel or any other button drops the pending request.
                        default:
                            pendingPermissionRequest = -1;
                            pendingWriteRequest = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingWriteRequest = -1;
                    }
                });
            } else { // No existing explanation.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else { // Permission already granted.
            // Maps the request code to the matching RingtoneManager type; an unknown code sets
            // nothing but still clears the pending request.
            switch (requestType) {
                case REQUEST_WRITE_RINGTONE_SETTINGS_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SETTINGS_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SETTINGS_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingWriteRequest = -1;
        }
    }

    /**
     * Records the request and, after confirmation, opens the system screen that lets this app
     * write settings; on return onActivityResult checks canWriteSettings and re-enters
     * requestSetAsSound with the saved values.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingPermissionRequest = requestType; // Save requestType to continue later.
        pendingWriteRequest = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // The data URI names this app's package so the screen opens on its entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.elnovan.montreal"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingWriteRequest = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingWriteRequest = -1;
            }
        });
    }

    /**
     * Checks in order, each failure showing a toast and stopping: storage mounted, playlist
     * present, index valid, item not a live stream, and a phone radio for ringtones. It then
     * passes the item, playlist folder and sound type to SetRingtoneService, whose result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable sound type name for toasts; only the three RingtoneManager types used here are
     * accepted, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Ignores null or empty text; the first call creates the shared toast and later calls only
     * replace its text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                     .setPositiveButton(android.R.string.ok, onClickListener)
                                     .setNegativeButton(android.R.string.cancel, onClickListener)
                                     .setOnCancelListener(cancelListener)
                                     .create()
                                     .show();
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, which may be a different
     * object, then stores the name under PLAYLIST_MODE, which getPlaylistMode reads first. commit
     * writes synchronously; null or empty feedback shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) showToast(feedback);
    }

    /**
     * The service is updated through its own setter; the mode name is stored under REPEAT_MODE,
     * which the repeat toggle and the playlist builders read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) showToast(feedback);
    }

    /**
     * Private preferences under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    // Hands the given playlist to the service, keeping the current track and playback state if the service is playing the same playlist.
    private void syncPlaylistState(Playlist other) {
        if (audioService != null && other != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list matches this screen's own list, the index is left alone;
                // otherwise the service's list must be the same playlist as other, or the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(other)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service index is unset or does not point at the item the service
                    // reports as current, the index is looked up in other by item and then by URI;
                    // e.g. service index 3 but the current item found at 5 gives 5. No current
                    // item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = other.indexOf(current);
                            if (index == -1) index = other.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves other's own current index unchanged.
                    if (other.isValidIndex(index)) other.setCurrentIndex(index);
                }
                // Playback state is copied whenever the service holds a list, even when the index
                // step was skipped.
                other.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, so other then becomes its playlist.
            audioService.setPlaylist(other);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Class names of parent activities, read from an array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True whenever the service holds a list that is the same playlist as this screen's, whether
     * it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as available; only PHONE_TYPE_NONE, as on devices without
     * a phone radio, returns false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Always yields radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The stored mode; without one, the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name wins over the playlist's own mode; valueOf needs it to be a ShuffleMode
        // constant name, as written by setShuffleMode.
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
     * Only MEDIA_MOUNTED counts; a read-only or absent volume returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Finds the time view on first use and does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences, defaulting to the
     * top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's preferences. Runs from onPause and
     * before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Expands the refresh action as a busy indicator, or, before the menu exists, sets
     * progressPending so onCreateOptionsMenu does it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the indicator if present and drops any pending request to show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * A color of -1 means none was supplied: the text colour then comes from the toolbar theme
     * attribute, and stays as before when the attribute is absent. The accent comes from the same
     * theme with the text colour as fallback. Play, pause and stop icons and the title and time
     * texts are tinted with textColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarAccent = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(textColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(textColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist, and
     * the play button shows otherwise; e.g. another station playing leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playerIsPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            boolean playing = playerIsPlayingThisPlaylist;
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            boolean paused = playerIsPlayingThisPlaylist;
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached from the stream lookup listener or directly: clears the lookup state, then posts to
     * the main thread to drop the progress dialog, fill the fields and show the info dialog. Song
     * title and statistics are used only when info is non-null and differs by reference from
     * TrackInfo2.empty(). Artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingItem = null; // Finished.
        currentTask = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(IDD_GETTING_TRACK_INFO);
                if (info != null && info != TrackInfo2.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // The song title goes under the item title after a blank line; with an empty
                    // song title only the item title is shown.
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                    // Status, current and unique listeners, peak, maximum and bitrate, one per
                    // line, each from its string template.
                    trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                          getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                          getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                          getString(R.string.metadata_bitrate, info.bitrate));
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(IDD_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True when html is non-null and differs from the last URL that failed; passing that same URL
     * again gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    //----------------------------------------------------------------------------------------------
    //  ACTIVITY METHODS
    //----------------------------------------------------------------------------------------------

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177350_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings screen's code is handled: if the app may now write settings and a
     * request is pending, it resumes at requestSetAsSound, which next checks storage permission;
     * otherwise the pending request is dropped. The result is always passed on to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingWriteRequest != -1) requestSetAsSound(pendingPermissionRequest, pendingWriteRequest);
                } else {
                    pendingPermissionRequest = -1;
                    pendingWriteRequest = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play forces the service back onto this playlist and sends the current index, 0 without a
     * playlist; pause and stop just forward actions; previous and next go to the service only when
     * it holds this playlist, and otherwise only move the local index and redraw the list.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist); // Forces reset of the audioService playlist back to this one.
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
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
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on and is switched to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, based on the stored value
                // rather than the playlist's field.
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
                }
            }
        }
    }

    /**
     * The menu item id is the track index from onCreateItemContextMenu and the group is the
     * action; an id of -1 falls through to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id != -1) {
            result = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // When settings cannot be written yet, the settings screen is requested
                        // first, and its result resumes this same request.
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_WRITE_RINGTONE_SETTINGS_PERMISSION, id);
                        } else requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_SETTINGS_PERMISSION, id);
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_WRITE_NOTIFICATION_SETTINGS_PERMISSION, id);
                        } else requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SETTINGS_PERMISSION, id);
                    }
                    break;
                case MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_WRITE_ALARM_SETTINGS_PERMISSION, id);
                        } else requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SETTINGS_PERMISSION, id);
                    }
                    break;
                case MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(id);
                            if (listItem != null) {
                                text = buildNowPlayingText(listItem);
                                // The station name is used only when the built text is empty.
                                if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Showing the progress dialog makes onPrepareDialog start the lookup for
                // pendingItem.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null) {
                            pendingItem = listItem;
                            showDialog(IDD_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play, for downloadable non-stream items only: a play intent,
                // carrying a pending intent that reloads the saved playlist, is wrapped in a
                // pending intent and handed to the cache service with the download request, by
                // direct call when bound or in a DOWNLOAD intent otherwise.
                case 11: // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int extraID = IdGenerator.next();
                            Playlist extraPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (extraPlaylist != null) playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", extraPlaylist.id);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177350_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.elnovan.montreal.extra.TITLE", trackTitle);
                            Intent loadIntent = Radio177350_PlaylistManager.createLoadIntent(this, "Radio177350_playlist.json");
                            // Each PendingIntent gets a fresh request code, since pending intents
                            // that differ only in extras are otherwise matched as one and keep the
                            // earlier extras.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent
                                pendingPlayerIntent = PendingIntent.getService(this, extraID, playIntent, 0),
                                autoPlayIntent = pendingPlayerIntent;
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent streamIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    streamIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                    streamIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    streamIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(streamIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the file is requested without an autoplay action.
                case 12: // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent streamIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                streamIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                streamIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(streamIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15: // Play.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index.
                case 16: // Pause.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        boolean canplay = same && playlist.isCurrentIndex(id);
                        if (same && canplay) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        boolean canplay = same && playlist.isCurrentIndex(id);
                        if (same && canplay) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // When the row is the service's current track, playback is reset too; in either
                // case the cached progress for the row's URI is set to 0 when the cache service is
                // bound, and the list is redrawn if anything was reset.
                case 18: // Reset progress.
                    if (audioService != null && playlist != null) {
                        boolean resetList = false;
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        boolean canplay = same && playlist.isCurrentIndex(id);
                        if (same && canplay) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) cacheService.setItemProgress(playlist.getUri(id), 0);
                            resetList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                                resetList = true;
                            }
                        }
                        if (resetList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent streamIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                streamIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                startService(streamIntent);
                            }
                        }
                    }
                    break;
                // Groups not handled here go to the superclass, whose answer is returned.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters: inflates the radio controls into their stub, wires the buttons, creates the
     * list, restores track info state, decides on auto-play, then builds or requests the playlist
     * before loading the ad and applying toolbar colours.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177350_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the id given in the inflated layout's root unchanged.
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflated = audioControlsStub.inflate();
            if (inflated == null) audioControlsStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells the view that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = StationNames.getStationId(this);

        // gettingTrackInfo is true when the info dialog was open or a lookup was under way; either
        // way the saved playlist is then loaded with a maximum age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play only on a fresh launch that did not come from a notification; e.g. a rotation
        // brings a saved state and skips it.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is requested from it and arrives by
        // broadcast. When it is busy no new request is made; on a fresh start the flags are
        // recomputed, and the busy indicator is shown if it is expanding.
        if (!Radio177350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177350_track_types, R.array.Radio177350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0L);
            } else {
                // A list that needs no expansion is built here from the four arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177350/radio_playlist_629644_504518_177350";
                expander = expander.addTracks(this, R.array.Radio177350_track_files, R.array.Radio177350_track_titles,
                                                        R.array.Radio177350_track_descriptions, R.array.Radio177350_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177350_track_types, R.array.Radio177350_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177350_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) currentRotation = display.getRotation();

        // -1 makes the theme supply the text colour until onToolbarSwatchReady gives one.
        applyToolbarTheme(-1);
    }

    /**
     * Built once per id until removeDialog discards it; onPrepareDialog fills it on every
     * showDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case IDD_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog clears the flag so it is neither saved nor
                            // reopened.
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case IDD_GETTING_TRACK_INFO:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                result = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup; when no task is running
                // the listener does nothing more.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel the loading operation.
                        if (currentTask != null) {
                            currentTask.cancel(true); // Interrupt if currently running.
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(IDD_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share becomes an icon action when visible and is removed otherwise; refresh is kept only
     * when needRefreshAction is set, and a busy state requested earlier is applied now that the
     * item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the content container again when the superclass signals a delayed load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Cancels a running lookup with interruption and drops the item and service references.
     */
    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true); // Interrupt if currently running.
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            // Repeat choices take effect only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    result = true;
                }
                break;
            // No jump is made; the item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the list position first, then starts a full expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Prefers the service's now-playing text unless it equals the no_track placeholder and
            // adds the URI for remote items; without a service track it builds text from this
            // playlist's current item, and falls back to the station name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, title);
                    AudioItem listItem = audioService.getCurrentItem();
                    if (listItem != null && listItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += listItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result) result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the front.
     */
    @Override public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, the title falls back to the track_has_no_title text, and each of the
     * artist, album, year, statistics and description sections is shown with its heading and
     * divider only when its text is non-empty, and hidden whole otherwise.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == IDD_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String info = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) info += trackInfoTitle;
                    else info = getString(R.string.track_has_no_title);
                    titleTextView.setText(info);
                }
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out, and
                                // the saved offset is not limited by the old size.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == IDD_GETTING_TRACK_INFO) { // Track info
            // Starts the lookup for pendingItem: live streams use StreamInfoTask unless their URL
            // last failed, in which case details show at once without statistics; assets are read
            // through a file descriptor and other items through RemoteInfoTask. With no item, the
            // progress dialog is removed on a later main-thread turn.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                            @Override public void onTrackInfoLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                            @Override public void onError(String url, int code) {
                                // Records the failing URL so the next request for it skips the
                                // network.
                                lastBadHtml = url;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Not a stream.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override public void onTrackInfo(TrackInfo info) {
                        // A null result becomes an empty TrackInfo, and an empty title falls back
                        // to the item's own title.
                        if (info == null) info = new TrackInfo("", "", "", "");
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(IDD_GETTING_TRACK_INFO);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(IDD_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set; e.g.
                        // folder audio and URI a.mp3 open audio/a.mp3.
                        if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(IDD_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = item.artist;
                                trackInfoAlbum = item.album;
                                trackInfoYear = item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(IDD_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            showingTrackInfo = false;
                            removeDialog(IDD_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * On a grant, the saved track index is set as the matching sound; a refusal does nothing
     * further. The pending request is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_SETTINGS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingWriteRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_SETTINGS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingWriteRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM_SETTINGS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingWriteRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingWriteRequest = -1;
    }

    /**
     * On return, an expandable playlist is refreshed by the manager's last status: EXPANDED starts
     * a new expansion, SAVED reloads the file with a one-day limit, and any other status does
     * nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is read only while the info
     * dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is under way, which onCreate takes as an interrupted lookup.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services once per start, registers the three receivers if not
     * already registered, then refreshes the controls with the service reference already held; the
     * connection callback refreshes again once binding completes.
     */
    @Override public void onStart() {
        super.onStart();
        audioPlayerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                // Bound in the same branch, so the cache service is bound only when the playback
                // bind is issued.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // arrive.
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters and nulls the receivers
     * so onStart registers them again, drops cached views and hides the busy indicator.
     */
    @Override public void onStop() {
        super.onStop();

        // Saves the playlist if it is expandable.
        if (playlistExpandable && !Radio177350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true); // Interrupt if executing.
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropped so the views are looked up again and updatePlaybackUi refreshes the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * -1 means no background colour; the foreground colour, which may be -1, is passed on to
     * applyToolbarTheme.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override protected void onUserLeaveHint() {}



    //----------------------------------------------------------------------------------------------
    //  INNER CLASSES
    //----------------------------------------------------------------------------------------------



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks each playlist item against the cache: a downloaded file that is missing is marked not
     * downloaded. The playing or paused state of the current item
     * is then recorded. The task returns true if any entry changed, and the list is redrawn after.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads.
         */
        Radio177350 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Needs both a playlist and a bound cache service; otherwise the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isMobile = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    boolean playlistIsRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not running, AudioItem.empty() is compared against
                    // instead of the service's current item.
                    AudioItem currentItem = playlistIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemURI = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(itemURI)) { // If it's got a file.
                                CacheItem cacheItem = activity.cacheService.getItem(itemURI);
                                // A downloaded entry whose file name is empty or whose file no
                                // longer exists is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemDownloaded(itemURI, false);
                                        result = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the downloaded flag is
                                    // reconciled: reset to NONE if its file is missing, otherwise
                                    // flagged as downloaded.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);
                                        } else activity.cacheService.setItemDownloaded(itemURI, true);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On a mobile connection queued downloadable items are started;
                                // otherwise a PLAYING or STREAMING entry that is not the current
                                // item of this running playlist is set to STOPPED.
                                if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.downloadFile(item.uri);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playlistIsRunning || !itemIsCurrent) {
                                            activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current item of this running playlist gets STREAMING, PLAYING or
                            // PAUSED from the service state; a stopped service leaves it as it is.
                            if (playlistIsRunning && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.STREAMING);
                                    else activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks are made.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemURI = item.uri;
                            if (activity.cacheService.isDownloaded(itemURI)) { // If it's got a file.
                                CacheItem cacheItem = activity.cacheService.getItem(itemURI);
                                if (cacheItem.downloaded) {
                                    if (!(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemDownloaded(itemURI, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemDownloaded(itemURI, true);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task reported a change and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------
//  RECEIVERS
//----------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another station's
         * playback does not change this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing: full refresh, pause button shown, blinking stopped with the time
                    // visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && timeCurrentView != null) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing: title from the service, pause button shown early, seek bar and
                    // time reset to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && timeCurrentView != null) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here and nowhere else.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null && timeCurrentView != null) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Paused: play button shown and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) blinkScheduler.start();
                        break;
                }
                // Any state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and the
                // title shows something else, the new text is blanked, so a stopped player shows
                // an empty title.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                setTrackTitle(text);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as is.
                String text = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED take the list from the manager's holder, apply the stored repeat and
     * shuffle modes, reconcile with the service and redraw; LOADED also saves the list back and
     * refreshes controls and blinking. NOT_LOADED falls back to expansion, and EXPANDED or an
     * ERROR_EXPANDING status hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old list; a service with no list counts as
                // running it.
                boolean playerIsRunningThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expanded = Radio177350_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistState(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was running the old list, it is moved onto the new object.
                    if (playerIsRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) blinkScheduler.start();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh expansion is started.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIsRunningThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expanded = Radio177350_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistState(playlist);
                    refreshList();
                    if (playerIsRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshItem();
            } else if ("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.montreal.Radio177350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches an adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then consumes a pending auto-play under the same rule as the connection callback;
     * e.g. when the playlist arrives by broadcast after the service connected, playback starts
     * from here.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177350));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerIsRunningThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts playback only if the service is stopped, or if it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsRunningThisPlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean playerIsRunningThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsRunningThisPlaylist)) playTrack(0);
                autoPlay = false;
            }
        }
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's id is the row index and its group the action, which onContextItemSelected
     * decodes. Nothing is added for an invalid index; track info needs a non-null item, the
     * ringtone entry also needs a phone radio, and the other entries follow the allowed flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }



}
