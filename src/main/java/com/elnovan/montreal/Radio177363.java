/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping a now-playing bar (title, elapsed time, play/pause/stop) in step with the
 * service's broadcasts. In onCreate the playlist is either built straight from resource arrays or
 * requested from Radio177363_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts later install it. onStart binds the audio and cache services and registers local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters. The shared fields
 * playlist, audioService, autoPlayTrack and autoPlayPending let whichever arrives last, the
 * service connection or the playlist, start auto-play exactly once. Row context menus lead to
 * track-info dialogs, sharing, cache downloads, and setting a track as a ringtone after a chain of
 * permission steps.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, which is why setupAdapter passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Radio177363 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog dialogs. DIALOG_TRACK_INFO
     * displays fetched details; it is opened from showTrackInfo once a fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog whose onPrepareDialog branch starts the background fetch, so showing this id
     * is what begins a track-info lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether this activity passes the
     * "material" check.
     */
    private static AndromoActivity.ActivityThemeChecker helper = new AndromoActivity.ActivityThemeChecker();

    private static boolean autoResume = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is available.
     */
    private int rotation = -1;
    private AudioService audioService;
    /**
     * Set by cacheConnection once AudioCacheService connects and cleared on disconnect;
     * cacheService is the instance taken from that binder.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBinding is set before bindService so a second onStart during the connect does not
     * bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the rows added in onCreateItemContextMenu and the matching branches in
     * onContextItemSelected; with the values here only the Share entry is offered, while ringtone,
     * notification and alarm stay hidden.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed, and
     * reset to -1, by onServiceConnected or setupAdapter, whichever finds both the playlist and
     * the service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch not opened from the notification; it asks for track 0 to start
     * when no explicit autoPlayTrack was given, and is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then,
     * and refreshMenuItem is null whenever the item was removed.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private boolean configRetained;
    /**
     * Starts as STREAM and is replaced in each onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * Remembers that the refresh spinner should be running while no menu item existed yet to show
     * it; onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether the playlist resource arrays need expansion by the playlist manager; it decides
     * between loading, saving and direct building in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private CacheBinding cacheServiceHolder;
    /**
     * Cancelled and dropped in onStop when set.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flag flipped on each blink so the elapsed-time view alternates between shown and hidden.
     */
    private boolean captionVisible = false;
    private int toolbarColor;
    private int textColor = -1 & 0xDFFFFFFF;
    private int accentColor = -1 & 0xDFFFFFFF;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posted runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info dialog state. These fields are written in onSaveInstanceState and read back in
     * onCreate so a dialog open during rotation can be refilled by onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared in hasNewHtml; a live stream whose URI equals it gets empty info at once
     * instead of a new StreamInfoTask. Marked volatile and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate asks StationNames for the id; the id is later used to name the station in
     * share text.
     */
    int stationId = -1;
    /**
     * Carry a ringtone request across the asynchronous permission steps: the request code (1
     * ringtone, 2 notification, 3 alarm) and the playlist row. -1 in either means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it can be saved
     * and restored, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the text of the current one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Connection for AudioService. On connect it adopts or hands over the playlist and performs
     * any pending auto-play; on disconnect only serviceBound is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; a
            // binder of any other type would raise a ClassCastException here.
            Radio177363.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio177363.this.serviceBound = true;
            // Refreshes the bar right away; updateNowPlaying makes no change unless the service
            // holds this activity's playlist.
            updateNowPlaying();

            // A service already paused on this playlist starts the blinking elapsed time, matching
            // what the Paused broadcast does later.
            if (Radio177363.this.audioService != null && m()) {
                if (Radio177363.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio177363.this.captionBlinker != null) {
                        Radio177363.this.captionBlinker.start();
                    }
                }
            }

            // Populate the UI with service data
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = Radio177363.this.audioService.getPlaylist();
                    // A service with no list, or an empty one, receives this playlist as player
                    // type 3 with auto-play off, so it does not start on its own.
                    if (serviceList == null || serviceList.size() == 0) {
                        Radio177363.this.audioService.setPlaylist(playlist);
                        Radio177363.this.audioService.playerType = 3;
                        Radio177363.this.audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent list, its instance replaces
                        // the local one so both sides share the same current index and playback
                        // state, and the adapter is pointed at it.
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            Radio177363.this.audioService.playerType  = 3;
                            Radio177363.this.audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    }

                    // playlistsMatch is computed again because the branch above may have just
                    // given the service this playlist.
                    boolean playlistsMatch = playlist.isSameAs(Radio177363.this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped OR (paused AND different
                    // playlist). Example: paused on this same playlist gives false, so nothing
                    // restarts; paused on another list or fully stopped gives true.
                    boolean canAutoPlay = Radio177363.this.audioService.isStopped() || Radio177363.this.audioService.isPaused() && !playlistsMatch;
                    // An explicit track wins over the generic request; both markers are cleared so
                    // track 0 is not also started, and the method returns here.
                    if (Radio177363.this.autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            Radio177363.this.playTrack(Radio177363.this.autoPlayTrack);
                        Radio177363.this.autoPlayTrack = -1;
                        Radio177363.this.autoPlayPending = false;
                        return;
                    }
                    else if (autoPlayPending == true) {
                        if (canAutoPlay)
                            Radio177363.this.playTrack(0);  // always start at the beginning
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its old reference here; only the bound flag is cleared.
            Radio177363.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder cast as the audio connection; afterwards the cache service is pointed at
            // "audio_cache.dat" and asked to load this station's own cache file.
            Radio177363.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio177363.this.cacheBound = true;
            Radio177363.this.cacheService.setCurrentCache("audio_cache.dat");
            Radio177363.this.cacheService.ensureLoaded("Radio177363_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio177363.this.cacheBound = false;
            // Dropping cacheServiceHolder along with the flag leaves no stale holder after the
            // service goes away.
            Radio177363.this.cacheServiceHolder = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visibility 0 (VISIBLE) and 4 (INVISIBLE); it
     * does nothing while that view has not been looked up. Started on Paused and stopped on
     * Preparing, Stopped and Playing.
     */
    private BlinkController captionBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (Radio177363.this.timeCurrentView != null) {
                Radio177363.this.timeCurrentView.setVisibility(Radio177363.this.captionVisible ? 0 : 4);
                Radio177363.this.captionVisible = !Radio177363.this.captionVisible;
            }
        }
    });
    /**
     * Progress tick: reads the service position, shows it, and reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // No service, no tick; the loop ends here too.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int timeElapsedInMilliseconds = audioService.getPosition();
                // A position of -1 means the service has none, so the time shows "0:00" instead of
                // a formatted value.
                if (timeElapsedInMilliseconds != -1) {
                    seekBar.setProgress(timeElapsedInMilliseconds);
                    setTimeText(getTimeTextFor(timeElapsedInMilliseconds));
                } else {
                    seekBar.setProgress(timeElapsedInMilliseconds);
                    setTimeText("0:00");
                }
                // The next tick is posted on the seek bar when one exists, otherwise on the time
                // view below.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Same steps without a seek bar; only the time text changes.
                int timeElapsedInMilliseconds = audioService.getPosition();
                if (timeElapsedInMilliseconds != -1) {
                    setTimeText(getTimeTextFor(timeElapsedInMilliseconds));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label for analytics; getAnalyticsEvent lowercases the same word into "radio_event".
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether a parent screen is reachable depends only on the shared helper's "material" check.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "Ann", no album, year "1999"
     * gives "Song (Ann, 1999)"; a remote item then gets " " and its URI appended. With no title
     * the URI alone is used, and the result always goes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when non-null and non-empty, so an empty artist is treated
                // exactly like a missing one.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year exists;
                // the first present part opens the list and later ones follow ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    // add space before info
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // add space after title or info
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                playingText = title;
            } else {
                String uri  = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        // Every path ends here, so callers always receive the formatted string, even for a null
        // item.
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Receives the storage-permission answer requested by requestRingtonePermission. Codes 1, 2
     * and 3 map to ringtone, notification and alarm; other codes go to the base class, and the
     * pending request is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackType holds the playlist row stored by requestRingtonePermission
                    // before the system dialog appeared.
                    switch (requestCode) {
                        case 1:
                            setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset after every result, granted or not and whatever the code, so a later callback
        // cannot reuse an old row.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the result of the system write-settings screen opened by
        // requestWriteSettingsPermission. If the app may now write settings and a request is
        // pending, the flow continues with the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
     * there; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canChange = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        } else {
            canChange = true;
        }
        return canChange;
    }

    /**
     * Second step of setting a ringtone. The request is stored first because the rationale dialog
     * and the permission result arrive later; then it either shows a rationale, requests the
     * permission, or, when already granted, calls setRingtone directly.
     */
    private void requestRingtonePermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user sees an explanation first; only OK goes on to the
            // system request, with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel and any other button id clear the pending request, so no later
                        // result acts on it.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177363.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // Dismissing the dialog without a button also abandons the request.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: each code maps to the matching RingtoneManager type and the
                // request completes immediately.
                case 1:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no asynchronous result will follow.
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * First step when the app may not write system settings: explains, then opens the system
     * screen for this package with request code 50 so onActivityResult can resume the flow with
     * the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user presses the "OK" button
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        // 50 must match the check in onActivityResult, or the flow never resumes.
                        startActivityForResult(intent, 50);
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            };
        });
    }

    /**
     * Final step of the ringtone flow. Checks in order: external storage mounted, playlist
     * present, row valid, item found; live streams are refused, and a plain ringtone is refused on
     * devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int track, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // Live streams are refused for every type, with the type's display name in the
                    // message.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // This refusal applies only to TYPE_RINGTONE, so notification and alarm
                        // sounds still work on devices without telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The extras carry the item itself, the playlist's folder and the
                        // requested type; the service does the file work off this screen.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for values other than the three RingtoneManager types,
            // and every caller here passes one of those three.
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once and then only its text changes, so
     * rapid shuffle or repeat taps replace the message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast. setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeName) {
        String typeNameString = "";
        switch (typeName) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeName);
        }
        return typeNameString;
    }

    /**
     * True only when external storage state is exactly MEDIA_MOUNTED; read-only media counts as
     * not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A null TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads auto-play
     * extras, then either asks the playlist manager to load or expand the playlist or builds it
     * directly. The order matters: savedInstanceState is read before the age limit passed to
     * loadPlaylist is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177363_activity_title);

        // The controls are inflated into the music_controls stub; NO_ID lets the inflated root
        // keep the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set, and each null check lets a layout
        // without that button still work.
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

        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean restoredShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as showing track info, so the one-day age
            // limit below is skipped for this restore.
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the view at once, before any service broadcast
            // arrives.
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
            // Explicit row to play; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh start. Example: a rotation (saved state present)
        // or a tap on the playback notification (fromNotification true) both leave it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is loaded or built now; when it is busy, its
        // broadcast will deliver the result to PlaylistManagerReceiver.
        if (!Radio177363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177363_track_types, R.array.Radio177363_track_files);
            // Expandable lists go through the manager's LOAD action; the answer arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefresh = true;
                // skip the age limit when track info is being shown
                long maxAgeMilliseconds = !showingTrackInfo && !restoredShowingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays.
                // Its path and id must match the ones expandPlaylist() uses, or isSameAs() checks
                // against the service may fail.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177363" + "/radio_playlist_629644_504518_177363";
                // The three parallel arrays (files, titles, descriptions) plus track types become
                // the playlist rows.
                expander = expander.addTracks(this, R.array.Radio177363_track_files,
                        R.array.Radio177363_track_titles, R.array.Radio177363_track_descriptions,
                        R.array.Radio177363_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences so the directly built list
                // starts with the user's last choices.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"));
                expander.className = getClass().getName();
                // Built synchronously, so the adapter can be set up immediately; setupAdapter also
                // starts auto-play if the service is already bound.
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // During a busy manager only a fresh start recomputes the flags; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177363_track_types, R.array.Radio177363_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio177363_PlaylistManager.isExpanding(this)) {
                // Expansion already in progress; show refresh action
                // and wait for intent to complete
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is read from the default display and stays -1 when none is returned.
            rotation = display.getRotation();
        }

        // -1 means no explicit color, so applyToolbarColor reads the text color from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * Writes the state read back in onCreate. The scroll position of the track-info dialog is
     * taken from its scroll view only while that dialog is showing; otherwise the key is omitted
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a fetch still in progress is saved so the restore knows a lookup was under
        // way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml); // can contain null
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Stored in the field as well, so a later onPrepareDialog scrolls to the same
                // place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // NOTE: even these fields can be null
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh state and expandability are saved so onCreate need not recompute them while the
        // manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records that a configuration change is retaining this instance; onPause sets the flag back
     * to false. The returned object still comes from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        final boolean retain = true;

        configRetained = retain;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the toolbar menu, forces Share into the toolbar with its icon, and keeps Refresh
     * only for expandable playlists. A spinner request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // hide Share if it is disabled
        if (showShareAction) {
            // To show overflow icon in the toolbar,
            // we must use SHOW_AS_ACTION_ALWAYS.
            // If an item does not fit in the toolbar,
            // it will go in the overflow menu automatically.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide menu item
            menu.removeItem(R.id.share);
        }
        // hide Refresh if there is nothing to refresh
        if (needRefresh) {
            // Keeping this reference lets showRefreshAction and hideRefreshAction expand and
            // collapse the item's action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Nulled so the refresh helpers cannot touch an item that was removed.
            refreshMenuItem = null;
            // hide menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text is chosen in order: the service's current track (skipping the no_track
     * placeholder and adding a remote URI), else this playlist's current item, else the station
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // hasTrack guards getNowPlayingText, since the bar text may come from any list the
                // service plays.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Last fallback names the station by stationId.
                if (nowPlayingText.length() == 0) {
                    int station = stationId;
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, station));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the list position first, then asks the manager to rebuild the playlist, which
            // also shows the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for both shuffle entries, so super.onOptionsItemSelected also
            // receives them; no message is passed, so no toast appears.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise the base class gets
            // the item.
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

            // Stop goes through an intent to the service's stop action, as the on-screen stop
            // button does.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: "Radio".toLowerCase() + "_" + "event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        String playerType = "Radio";
        return playerType.toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177363_activity_title);
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist,
     * restores the saved scroll row, then runs the same auto-play decision as onServiceConnected
     * when the service is already bound.
     */
    private void setupAdapter() {
        // No list view, nothing to attach; auto-play then waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio177363);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState, or row 0.
        restoreScrollPosition();

        // Both the playlist and the service are needed; whichever arrives later performs the
        // auto-play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as in onServiceConnected: stopped, or paused on a different
                // list. A service paused on this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a later call does not try again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending == true) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);  // always start at the beginning
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle mode priority: stored preference, then this playlist, then the service, then
     * SEQUENTIAL. A stored name is converted with valueOf, which throws on a name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getPreferences3().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPreferences3().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getPreferences3() {
        String name = "com.elnovan.montreal.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from the activity's own preferences, default 0, and scrolls there.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving the list position on every pause lets restoreScrollPosition bring the user back to
     * the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configRetained = false;
    }

    /**
     * Coming back from stopped with an expandable list refreshes ads and then follows the
     * manager's status: a finished expansion is redone, and a saved list is loaded if not older
     * than 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177363_PlaylistManager.getStatus(this);
            // After an expansion, expandPlaylist runs again and the method returns, so no load is
            // also started.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * DIALOG_TRACK_INFO fills the inflated layout from the trackInfo* fields;
     * DIALOG_GETTING_TRACK_INFO picks and starts the right fetch task for trackInfoItem. Since
     * this runs on every showDialog, each showing starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The layout is filled only while showingTrackInfo is set; OK and cancel on the
                // dialog clear it.
                if (showingTrackInfo) {
                    View trackInfoLayout = trackInfoView;
                    if (trackInfoLayout != null) {
                        TextView title = (TextView) trackInfoLayout.findViewById(R.id.title_text);
                        if (title != null) {
                            // A missing or empty title shows the track_has_no_title string
                            // instead.
                            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // Artist, album, year, stream statistics and description each follow one
                        // pattern: heading, divider line and text are all shown when the value is
                        // non-empty, and all three hidden otherwise.
                        View artistHeading = trackInfoLayout.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoLayout.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoLayout.findViewById(R.id.album_heading);
                        View albumLine = trackInfoLayout.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoLayout.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoLayout.findViewById(R.id.year_heading);
                        View yearLine = trackInfoLayout.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoLayout.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        // Stream-statistics section, filled by showTrackInfo for live streams with
                        // server data.
                        View shoutcastHeading = trackInfoLayout.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoLayout.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoLayout.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoLayout.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoLayout.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // restore the saved scroll position
                                final ScrollView scrollView = (ScrollView)trackInfoLayout.findViewById(R.id.scrollview);
                                // The target comes from trackInfoScrollY, which
                                // onSaveInstanceState stores and showTrackInfo resets to 0 for a
                                // new item.
                                if (scrollView != null) {
                                    // scroll after the view is sized
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            int x = 0;
                                            int y = trackInfoScrollY;
                                            scrollView.scrollTo(x, y);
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
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Chooses the fetcher: live streams use StreamInfoTask unless their URI equals
            // lastBadHtml, bundled assets use AssetInfoTask on an opened file descriptor, and
            // other items use RemoteInfoTask. trackInfoTask is kept so the progress dialog's
            // cancel and onDestroy can cancel it.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // A stream whose URI matches lastBadHtml skips the network and goes straight
                    // to showTrackInfo with empty info.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio177363LoadListener postExecute = new Radio177363LoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(postExecute);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // File tracks share one callback object; only the task type differs.
                        trackInfoItem = item;
                        Radio177363InfoCallback postExecute = new Radio177363InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(postExecute);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths get the playlist folder prefix. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and a
                                // runnable is posted to the main handler instead of running a
                                // task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio177363ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(postExecute);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio177363ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds dialogs on first show. The track-info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children; OK and cancel only clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the fetch tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, forgets the item, and removes the
                        // dialog so the next show builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(dialogId);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start so changed preferences take effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once per start; the audio bind intent carries the
        // START action and player type 3, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registrations never stack across start and stop cycles.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            iFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            // The default category is added to each filter along with its actions.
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

        // Playlist manager results for this station: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Shows current state at once; it does nothing until the service is bound and holds this
        // playlist.
        updateNowPlaying();
    }

    /**
     * Syncs the bar with the service: title (only when the title view is not yet looked up),
     * elapsed time, the one-second progress loop while playing, and the play/pause buttons. It
     * gives up early unless the service holds this playlist.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        if (!m()) {
            return;
        }

        if (audioService.hasTrack()) {
            // onStop and playTrack null trackTitleView, which is what lets the title be refreshed
            // here after those calls.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from getPosition means no position yet, so "0:00" is shown.
            int timeElapsedInMilliseconds = audioService.getPosition();
            if (timeElapsedInMilliseconds == -1) {
                setTimeText("0:00");
            } else {
                setTimeText(getTimeTextFor(timeElapsedInMilliseconds));
            }

            // Starts the progressUpdater loop; it keeps itself going every 1000 ms until playback
            // stops.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            // No track at all: the time resets while the title is left as is.
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Returns true only when the bound service holds a playlist that isSameAs() this activity's
     * playlist. Most UI updates are gated on it, so this screen never shows the state of a
     * different player's list. It is false while the service is unbound or the playlist is not
     * built yet.
     */
    private boolean m() {
        if (audioService == null) {
            return false;
        }
        if (playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.isSameAs(serviceList);
        }

        return false;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Formatting is left to TimeFormatter; both the progress loop and the position broadcast use
     * this.
     */
    private static String getTimeTextFor(int timeElapsedInMilliseconds) {
        return TimeFormatter.format(timeElapsedInMilliseconds);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Playback of some other playlist counts as not
     * playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && m();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters all receivers, and forgets widget references
     * so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids sending a second request on top of
        // one already running.
        if (playlistExpandable && !Radio177363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound under the audio flag, and both binding flags are cleared so
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        trackTitleView = null; // widgets come and go
        seekBar = null;

        // clean up any pending refresh
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled before teardown, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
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
     * Menu entries encode the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the row in the item id; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // Nothing is added for an invalid row, so no menu entries appear.
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if (showRingtoneMenu && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist row. An item id of -1 and
     * unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // Track info: the item is stored first, because the progress dialog's onPrepareDialog
            // reads trackInfoItem to choose the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        trackInfoItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The ringtone path starts with the write-settings step only when the app may not yet
            // write settings; otherwise it goes straight to the storage permission.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Sharing uses getNowPlayingText for the selected row, falling back to the station
            // name when that text is empty.
            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = getNowPlayingText(selected);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case 11:
                // download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Intents differing only in extras would otherwise share one PendingIntent
                        // and overwrite each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent carries the row, player type 3, the playlist id, the
                        // manager's action prefix, an optional title, and a PendingIntent for the
                        // manager's load of the saved playlist file, so the service has what it
                        // needs to play this row once the download ends.
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177363_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177363_PlaylistManager.buildLoadIntent(this, "Radio177363_playlist.json");
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means the PendingIntent is created or reused under the unique
                        // request code from above.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // Analytics are recorded only when the download request went out.
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so another list's playback is never touched.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // The service is kept on player type 3 with auto-play off before the action
                    // intent is sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting the current track's progress first resets the player, so it
                    // plays the track from the start.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // For any other row only the stored progress is zeroed, and only when the
                        // cache service is bound.
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset, so cache badges match.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Marks the row current, looks it up through the adapter, gives the service this playlist as
     * type 3 with auto-play off, and sends PLAY with the row index. If the service reference
     * exists but is not bound, the same intent is used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Without an item there is nothing to play and the service is not contacted.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType  = 3;
            audioService.setAutoPlay(false);

            // Playback starts through startService rather than a direct call, so the service keeps
            // running after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(intent);

            // may need to bind
            trackTitleView = null;
            // Flag 1 passed to bindService is BIND_AUTO_CREATE; when already bound, the bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Handles the control buttons. Play sends the current index, or 0 without a playlist; prev and
     * next go to the service only when it holds this playlist, otherwise they just move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType  = 3;
                    Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A playlist with no current item passes its own getCurrentIndex value, not 0.
                    playAudioIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playAudioIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(playAudioIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAudioIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                break;
            case R.id.prev:
                // The service moves through its own copy when playing this playlist; the break
                // skips the local fallback.
                if (m()) {
                    Intent prevAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevAudioIntent);
                    break;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (m()) {
                    Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextAudioIntent);
                    break;
                }
                if (playlist != null) {
                    // The local move uses the MANUAL reason, as a user tap.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE using getPlaylistMode, so the stored
                // preference decides the current state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the stored
                // preference rather than the playlist field, and shows a toast for each step.
                switch (Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"))) {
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
                break;
        }
    }

    /**
     * Applies shuffle to the local playlist, to the service's list (which may be another object),
     * and to the preferences, so getPlaylistMode and later builds see it. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }

        // commit writes the preference synchronously before the toast appears.
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat goes to the service through its setter, to the local playlist field, and to
     * REPEAT_MODE, which onCreate, expandPlaylist and the receiver read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
     * file afterwards. A playlist built here with id, modes and class name is handed over through
     * the static setLoadedPlaylist before the EXPAND intent, and the spinner stays up until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177363.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177363_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177363" + "/radio_playlist_629644_504518_177363";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();

        // Built without addTracks, so it carries only the settings; the tracks come from the
        // resource ids in the intent.
        Playlist newPlaylist = expander.build();
        Radio177363_PlaylistManager.setLoadedPlaylist(newPlaylist);

        // Resource ids go as extras so the manager reads the same four parallel arrays onCreate
        // uses.
        int filesId = R.array.Radio177363_track_files;
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", filesId);
        int titlesId = R.array.Radio177363_track_titles;
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        int descriptionsId = R.array.Radio177363_track_descriptions;
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        int typesId = R.array.Radio177363_track_types;
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177363_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner, or marks it pending until the menu exists.
        showRefreshAction();
    }

    /**
     * Requests the saved playlist file; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177363.PlaylistManager.action.LOAD", null,
                this, Radio177363_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177363_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * The list to save travels through the manager's static setter, set before the SAVE intent so
     * the service finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177363.PlaylistManager.action.SAVE", null,
                this, Radio177363_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177363_playlist.json");

        Radio177363_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * With the refresh item present its action view is expanded now and the pending flag cleared;
     * otherwise the flag stays true for onCreateOptionsMenu. The local variable shadows the field
     * until the last line.
     */
    private void showRefreshAction() {
        boolean startProgressPending = true;
        if (refreshMenuItem != null) {
            startProgressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        this.startProgressPending = startProgressPending;
    }

    /**
     * Collapses the action view when there is one and always clears the pending flag, so a later
     * menu creation shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * OK and Cancel share one click listener, told apart by BUTTON_POSITIVE and BUTTON_NEGATIVE;
     * the separate cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true for any other stream.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Requires the bound cache service and a non-empty name; the service maps the stored name to a
     * path and the file's existence decides.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Makes the service use the given playlist, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list differs from the old local playlist, the new list is
                // installed only if it isSameAs the service list; otherwise the service keeps
                // playing what it has and the method returns.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is kept when its item equals the service's current item.
                    // Example: index 3 holding the playing item stays 3; otherwise the new list is
                    // searched by item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the UI shows the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ends a lookup: the task and item are cleared at once, then on the main thread the progress
     * dialog is removed, the trackInfo* fields are rebuilt for this item, and DIALOG_TRACK_INFO is
     * shown with scroll reset to 0. Not private, so other classes in this package can call it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fields are reset first so nothing from a previous item leaks into this one.
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = null;

                    // Server data is used only when trackInfo is non-null and not the object
                    // returned by empty(); otherwise the plain item title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");

                        String trackTitle = trackInfo.getSongTitle();
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        if (trackTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online heading. The block joins five
                        // lines: status, current and unique listeners, peak, maximum, and bitrate.
                        String currentListenersTitle = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maximumListenersText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        String shoutcastText = currentListenersTitle + separator
                                + currentListenersText + separator
                                + peakListenersText + separator
                                + maximumListenersText + separator
                                + bitrateText;

                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The description comes from the playlist item for every type, not from the
                    // server.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the layout.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme; any other value is used as the text color.
     * The accent comes from the same theme, and the play, pause and stop icons plus the title and
     * time texts are tinted to match.
     */
    private void applyToolbarColor(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                colorPrimary = textColor;
            }
        } else {
            textColor = colorPrimary;
        }
        // The accent falls back to the text color when the theme attribute is missing.
        accentColor = textColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), textColor);
        }

        // SRC_IN keeps the icon shape and replaces its color with textColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primary color other than -1 paints the controls background; the text color parameter, not
     * the field, goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * The ad slot is reloaded whenever the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one
     * and is synced to the service; not loaded starts an expansion; an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchPlayers compares against the old local playlist, so it must be computed
                // before the assignment below. It is true when the service has no list or already
                // plays this station's list.
                boolean switchPlayers = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The manager's list gets the user's stored repeat and shuffle choices, overriding
                // whatever it was built with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177363_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setting up the adapter keeps the service's current track
                    // selected in the new list.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is written back through savePlaylist after the modes are
                    // applied.
                    savePlaylist();

                    // When the service was idle or on this station, it is also switched to the new
                    // list object as type 3.
                    if (switchPlayers) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType  = 3;
                    }

                    // Now playing information is normally updated in Radio177363.this.onStart(),
                    // but not for this broadcast receiver.
                    updateNowPlaying();
                    // Same blink start as onServiceConnected, since onStart has already run before
                    // this broadcast arrives.
                    if (audioService != null && m()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (captionBlinker != null) {
                                captionBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; create a new one.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists follow the loaded path but are not saved here; the expand request
                // asked the manager to save.
                boolean switchPlayers = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177363_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (switchPlayers) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType  = 3;
                    }
                }
                // The spinner is hidden even when no list was returned.
                hideRefreshAction();
            } else if ("com.elnovan.montreal.Radio177363.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds a PlaylistStatus name; valueOf throws on any other
                // string. Only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Applies the service's broadcasts to the bar, but only while the service holds this playlist,
     * so another player's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!m()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                // The player type extra is read but has no effect.
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name. Playing, Preparing and
                // Stopped stop the caption blinker, while Paused starts it.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, and resets seek bar and time to zero.
                        updatePlayPauseButtons(true);
                        if (captionBlinker != null && timeCurrentView != null) {
                            captionBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the seek bar is looked up if needed and reset, play is shown, and
                    // blinking ends with the time left visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (captionBlinker != null && timeCurrentView != null) {
                            captionBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it is the no_track placeholder, which stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing restarts the bar refresh and progress loop, then ends blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (captionBlinker != null && timeCurrentView != null) {
                            captionBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (captionBlinker != null) {
                            captionBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                int timeElapsedInMilliseconds = 0;
                if (seekBar != null) {
                    // Position comes from the SEEK_POSITION extra, 0 when missing; it goes to the
                    // seek bar only when one is known.
                    timeElapsedInMilliseconds = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeElapsedInMilliseconds);
                    setTimeText(getTimeTextFor(timeElapsedInMilliseconds));
                } else {
                    timeElapsedInMilliseconds = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeTextFor(timeElapsedInMilliseconds));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A non-empty text while stopped
                // is blanked unless the current title is the placeholder, matching the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message changes nothing.
                String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null) {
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * current track, returning whether anything changed; onPostExecute then redraws the list. It
     * reads the owning activity's fields through activity.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177363 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache record is changed, so onPostExecute redraws only when needed.
            boolean updated = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            if (playlist != null && cache != null) {
                // On a mobile connection, queued downloadable items that are not live streams have
                // their download started.
                boolean networkIsMobile = NetworkState.isMobileConnected();

                AudioService service = activity.audioService;
                if (service != null) {
                    // Current-track states apply only when the service plays this playlist;
                    // otherwise the placeholder from AudioItem.empty() stands in for the current
                    // item.
                    boolean playlistHasCurrentTrack = activity.playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem = playlistHasCurrentTrack ?
                            service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each row so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A record marked downloaded whose file is gone loses the flag. An
                                // unflagged record in DOWNLOADED state becomes NONE when the file
                                // is missing, or gets the flag when the file exists.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        cache.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                        if (!fileExists) {
                                            cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            cache.setItemDownloaded(uri, true);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Rows still marked PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if (networkIsMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistHasCurrentTrack || !isCurrentItem)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state alone.
                            if (playlistHasCurrentTrack && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (service.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (cache.isDownloaded(path)) {
                                CacheItem cacheItem = cache.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        cache.setItemDownloaded(path, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                        if (!fileExists) {
                                            cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                        } else {
                                            cache.setItemDownloaded(path, true);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise the Boolean from doInBackground
            // decides whether the adapter is told to redraw.
            if (!isCancelled()) {
                boolean updated = ((Boolean) result).booleanValue();

                if (updated && activity.recyclerView != null) {
                    // trigger a refresh of the list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
