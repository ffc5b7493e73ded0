/*
 * Runs a radio playlist screen: it builds or requests a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService with start intents, while a bound AudioCacheService handles
 * downloads. Playlists arrive through playlist manager broadcasts and reach the service through
 * syncServicePlaylist and playTrack. isPlaybackActive is true only when the service holds this
 * same playlist, and it gates most control updates. onStart binds both services and registers
 * receivers, and onStop reverses that. Pending auto-play runs once, from the bind callback or from
 * refreshPlaylistAdapter, whichever first has both a playlist and a service. Context menus set
 * tracks as system sounds after permission checks, or open a metadata dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Radio player screen; handles the playlist, playback control buttons (play, pause, stop, prev, next),
 * track metadata display, shuffle and repeat mode settings, and setting a track as
 * ringtone, notification or alarm sound.
 */
public class Radio177339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * -1 means the station is not yet resolved. onCreate fills it from StationNames while it is
     * still -1. The share paths pass it to StationNames.getName to build the fallback text when no
     * track text is available.
     */
    int stationId = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ActivityThemeChecker sharedHelper = new AndromoActivity.ActivityThemeChecker();
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog. The first dialog shows fetched
     * track details. The second is a cancellable spinner shown while a background task fetches
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24*60*60*1000 = 86,400,000 milliseconds, which is one day and well inside int range. It is
     * the maximum playlist age handed to loadPlaylist from onCreate and onRestart.
     */
    private static final int TRACK_INFO_CACHE_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Codes 1 to 3 serve both as storage permission request codes and as selectors in
     * setRingtoneWithPermission and onRequestPermissionsResult, each mapped to a RingtoneManager
     * type. Code 50 marks the return from the system write-settings screen in onActivityResult, so
     * it must stay distinct from them.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int MODIFY_SYSTEM_SETTINGS_REQUEST = 50;
    /**
     * Both are -1 when nothing is pending. During a permission round trip they remember the
     * requested sound kind and, in pendingRingtoneType, the list position of the chosen track.
     * Each exit path of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Set when the player service connects and cleared in onDestroy. Buttons, menus and receivers
     * check it for null because they can run before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences on each onStart. The intents sent to the service carry the
     * fixed player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queuing behind
     * the previous one.
     */
    private Toast toast = null;
    /**
     * Last text written to the title view by setTrackTitle. It is saved across recreation and
     * compared with the no_track string to decide when the title is blanked.
     */
    private String statusText;

    private int barColor;
    /**
     * applyToolbarColors replaces it with the theme text color or with a swatch text color.
     * tintColor is derived from it through the theme accent.
     */
    private int toolbarColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true in the connection callback; bindRequested turns true as soon as
     * bindService is called. onStart checks both, so a second start before the callback arrives
     * does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private CacheBinding cacheState;
    /**
     * These flags gate which context menu entries appear and which selections act. Ringtone,
     * notification and alarm start disabled and share starts enabled. shareVisible decides whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * The refresh menu item, kept only when a refresh is needed. It is null until the options menu
     * is built, which is why showRefreshOption can defer its progress through progressStarted.
     */
    private MenuItem refreshItem;
    /**
     * The track whose info is being fetched. It is saved across recreation so onPrepareDialog can
     * restart the fetch. It is cleared when results arrive, when an asset cannot be opened, or
     * when the spinner is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty; later requests for that
     * stream skip the network fetch. Declared volatile so a write made on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * needRefresh keeps the refresh item in the menu. playlistExpandable marks a playlist produced
     * by the playlist manager rather than built in onCreate. progressStarted records a progress
     * request made before the menu existed. All three survive recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean progressStarted;
    boolean showingTrackInfo;
    /**
     * autoPlayTrack comes from the launching intent, with -1 meaning none, and takes precedence
     * over autoPlayPending, which plays track 0. Both are consumed once, either by the bind
     * callback or by refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, reapplied
     * after the dialog is laid out, and reset to 0 for each new info display.
     */
    int infoScrollY;
    /**
     * These views are looked up lazily with findViewById and cached. onStop and playTrack null
     * some of them so that the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View infoView;
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display was returned.
     */
    private int rotationIndex = -1;
    /**
     * Background pass that reconciles cache records; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Built on the thread that creates the activity, so runnables posted to it run on the UI
     * thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * While playback is paused, each run flips the time text between visible and invisible, which
     * makes it blink. Every stop path restores VISIBLE explicitly, because the toggle may have
     * left the text hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinking ? View.VISIBLE : View.INVISIBLE);
                textBlinking = !textBlinking;
            }
        }
    });

    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are kept across recreation. A null or empty section is hidden in the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The visibility the next blink tick applies; it is flipped after each tick.
     */
    private boolean textBlinking = false;

    /**
     * Looked up in onCreate. Several handlers call getAdapter on it without a null check, so the
     * layout must contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only when the service's playlist isSameAs this screen's. Controls, broadcasts and
     * progress updates use it so that playback from another playlist does not drive this screen.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts, appends the uri for
     * remote items, and wraps the whole in the listening_to string. For example, title Song, empty
     * album, artist Band and year 1999 give Song (Band, 1999). With no title only the uri is used,
     * and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String shareText = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                boolean album = false;
                String titleText = item.album;
                if (titleText != null && titleText.length() > 0) {
                    album = true;
                }
                boolean artist = false;
                String artistText = item.artist;
                if (artistText != null && artistText.length() > 0) {
                    artist = true;
                }
                boolean shoutcast = false;
                String shoutcastText = item.year;
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    shoutcast = true;
                }
                // Parentheses are added only when at least one extra part exists, so a bare title
                // never ends in an empty "()".
                if (album || artist || shoutcast) {
                    track += " (";
                    if (album) {
                        track += titleText;
                        if (artist) {
                            track += ", " + artistText;
                        }
                        if (shoutcast) {
                            track += ", " + shoutcastText;
                        }
                    } else if (artist) {
                        track += artistText;
                        if (shoutcast) {
                            track += ", " + shoutcastText;
                        }
                    } else if (shoutcast) {
                        track += shoutcastText;
                    }
                    track += ")";
                }
                // Remote items append their uri after a space, so the shared text points at the
                // stream itself.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                shareText = track;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Callbacks for the AudioService binding. On connect it adopts or shares playlists and fires
     * any pending auto-play. On disconnect only the bound flag drops, and audioService keeps its
     * last value.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service instance is read through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before any playlist adoption, so it reflects only a service that
            // was already on this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                // An idle service with an empty or missing playlist adopts this screen's list
                // without starting playback. setAutoPlay(false) stops the bind alone from
                // starting playback.
                if (backgroundPlaylist == null || backgroundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(backgroundPlaylist)) {
                    playlist = backgroundPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(backgroundPlaylist);
                    }
                }
                // canAutoPlay is true when the service is stopped, or when it is paused on a
                // different playlist. A service that is playing, or paused on this same list,
                // keeps its track.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                // A track index from the launch intent takes precedence over the default of track
                // 0. The flags are cleared even when playing is refused, so later reconnects never
                // auto-play.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService, selects its current cache file and makes sure this screen's cache
     * file is loaded. A disconnect clears the bound flag and cacheState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177339_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed, the
     * stored request is replayed through setRingtoneWithPermission; otherwise the pending pair is
     * discarded. Every request code is still passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MODIFY_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the playlist into the manager's static setCurrentPlaylist slot first, so the list is in
     * place when the started service handles the SAVE intent for the named JSON file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.elnovan.montreal.Radio177339.PlaylistManager.action.SAVE", null, this, Radio177339_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177339_playlist.json");
        Radio177339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, no older than maxAgeMillis. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver,
     * and PLAYLIST_NOT_LOADED triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.elnovan.montreal.Radio177339.PlaylistManager.action.LOAD", null, this, Radio177339_PlaylistManager.class);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177339_playlist.json");
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Assumes a phone when no TelephonyManager is returned. Otherwise a device reporting
     * PHONE_TYPE_NONE counts as having no phone, and the ringtone option and action are refused
     * for it.
     */
    private boolean hasTelephony()
    {
        boolean devicePhone = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            devicePhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return devicePhone;
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags)
    {
        // Clears the task and pending item first, so a later cancel or recreation does not restart
        // a fetch that has finished. The display work is posted to the handler so it runs on the
        // UI thread, whichever thread delivered the result.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates a fresh dialog with its own cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty sentinel compares by identity with TrackInfo2.empty(). In that case
                    // only the title, description and any file tags are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the item title after a
                        // blank line, so a station name is followed by the current song.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Builds a multi-line block from formatted resource strings: online or
                        // offline from status, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        shoutcastText = "";
                    }
                    infoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags, else are blanked. Blank
                    // sections are hidden when the dialog is prepared.
                    infoArtist = tags != null ? tags.artist : "";
                    infoAlbum = tags != null ? tags.album : "";
                    infoYear = tags != null ? tags.year : "";
                    infoDescription = item.description;

                    // Each new display starts scrolled to the top. showingTrackInfo lets
                    // onPrepareDialog fill the view, and it survives recreation.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, or for the uri of the last stream whose metadata failed; true for any
     * other uri.
     */
    private boolean hasNewHtml(String check) {
        return check != null && !check.equals(lastBadHtml);
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which may be a
     * different object. It then stores the mode name under PLAYLIST_MODE with a synchronous
     * commit. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist backgroundPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (backgroundPlaylist != null)
            backgroundPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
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
     * The service is updated through its own setter, not by writing a playlist field. The mode is
     * stored under REPEAT_MODE, which the repeat button reads back to pick the next mode in its
     * cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which fire neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending request, then asks before sending the user to the system screen that lets
     * this package write system settings. The answer returns through onActivityResult with code
     * 50. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.elnovan.montreal");
                        intent.setData(uri);
                        startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Second permission stage: writing to external storage. Without that permission, either a
     * rationale dialog precedes the system request or the request is made at once, and
     * onRequestPermissionsResult finishes the job. With it, the request code picks the
     * RingtoneManager type. Going by the callers, ringtoneType carries the selected list position,
     * which becomes setRingtoneFromItem's selectedItem.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here because the click arrives later;
                                // it still equals requestCode unless a cancel has cleared it.
                                ActivityCompat.requestPermissions(Radio177339.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        // Codes 1, 2 and 3 equal the ringtone, notification and alarm request constants. Any other
        // code sets nothing, but the pending pair is still cleared below.
        switch(requestCode) {
            case 1: {
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows exactly one of play and pause. A true argument becomes false when the service is not
     * on this screen's playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaybackActive();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and a phone present when a ringtone is wanted. Each failure shows a long toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through broadcasts.
     */
    private void setRingtoneFromItem(int selectedItem, int ringtoneType)
    {
        if (Radio177339.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItem))
                    item = playlist.getItem(selectedItem);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio177339.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio177339.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio177339.this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio177339.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio177339.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio177339.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then updated in
     * place.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; if that theme attribute does not resolve,
     * toolbarColor keeps its previous value. The color is applied to play, pause and stop through
     * SRC_IN, which keeps each icon's shape but replaces its color, and to the title and time
     * text.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attr));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        tintColor = toolbarColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            // tintColor is the theme accent, with toolbarColor passed as the fallback.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, attr), toolbarColor);
        }

        ImageView ivPlay = (ImageView)findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView)findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(toolbarColor);
        }
        TextView tvTime = (TextView)findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(toolbarColor);
        }
        ImageView ivStop = (ImageView)findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Creates each managed dialog once per id. The framework then reuses it and calls
     * onPrepareDialog before every show, and that is where content is filled. The inflated info
     * view is kept in infoView for that step and for saving its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch with interruption and removes
                // the dialog. When no task exists, the cancel changes no state.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Public methods

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored. Any other position goes straight to playTrack, which
        // also needs an adapter item at that position.
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the list position, which
     * onContextItemSelected reads back. Track info (group 6) is offered only for a non-null item,
     * and the ringtone entry also requires a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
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
     * Dispatches on the group id, using the item id as the position. The sound entries check
     * write-settings access first. Groups 11 to 19 act on downloads, cache entries and playback
     * for that position. Unknown groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemAtPos = playlist.getItem(position);
                            if (itemAtPos != null) {
                                String shareText = buildNowPlayingText(itemAtPos);
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio177339.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio177339.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem refreshItem = playlist.getItem(position);
                        if (refreshItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = refreshItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching, and so replacing, an earlier one built from an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist streamPlaylist = playlist;
                            String streamTitle = streamItem.title;

                            Intent pendingPlayIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            pendingPlayIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                            pendingPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (streamPlaylist != null) {
                                pendingPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", streamPlaylist.id);
                            }
                            pendingPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177339_PlaylistManager.getPrefix());
                            if (streamTitle != null && !streamTitle.isEmpty()) {
                                pendingPlayIntent.putExtra("com.elnovan.montreal.extra.TITLE", streamTitle);
                            }

                            // A PendingIntent that reloads the saved playlist file travels inside
                            // the play intent, together with the playlist id and the manager
                            // prefix that identify the list.
                            Intent loadIntent = Radio177339_PlaylistManager.createLoadIntent(this, "Radio177339_playlist.json");
                            int loadCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                            pendingPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPending = PendingIntent.getService(this, requestCode, pendingPlayIntent, 0);
                            if (playPending != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the same uri, the autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(streamItem.uri, false, true, playPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", streamItem.uri);
                                    cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPending);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Cache download
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(streamItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", streamItem.uri);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        final AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            cacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Refresh cached item
                    if (audioService != null && playlist != null) {
                        boolean refreshed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refreshed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshed = true;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes the cached copy, either through the bound service or, when unbound,
                // through a DELETE intent.
                case 19: {
                    // Delete
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(streamItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", streamItem.uri);
                                startService(cacheIntent);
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

    /**
     * Order matters here. The controls are inflated before their buttons are looked up, and the
     * RecyclerView and its layout manager exist before any playlist is built, because
     * refreshPlaylistAdapter needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177339_activity_title);

        // Inflate player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the radio controls layout. NO_ID leaves the inflated root with
        // its own layout id instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(com.elnovan.montreal.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Player buttons click handlers
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Restores, under the same keys, the track info texts, the pending fetch and the menu
        // flags that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch that did not come from a notification.
        // Recreation, such as after rotation, or a notification tap never starts playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // by broadcast; otherwise the playlist is built here at once. If the manager is already
        // busy, nothing new is started and its broadcast delivers the list.
        if (!Radio177339_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177339_track_types, R.array.Radio177339_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = TRACK_INFO_CACHE_AGE_MILLISECS;
                // While a track info dialog is showing or a fetch is pending, the maximum age
                // passed to the load drops from one day to 0.
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from resource arrays.
                // Its id is this class name, which is what isSameAs compares across screens
                // and service restarts.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio177339/radio_playlist_629644_504518_177339";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio177339_track_files, R.array.Radio177339_track_titles, R.array.Radio177339_track_descriptions, R.array.Radio177339_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
                // last choices; a missing REPEAT_MODE means OFF.
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177339_track_types, R.array.Radio177339_track_files);
                needRefresh = playlistExpandable;
            }
            // A manager that is already expanding gets its progress shown, or deferred until the
            // menu exists.
            if (Radio177339_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // Save rotationIndex
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotationIndex = display.getRotation();

        // Set initial toolbar color
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned to the action bar or removed, according to shareVisible. The refresh item is
     * kept only when needRefresh is set. A progress request made before the menu existed
     * (progressStarted) is replayed now that refreshItem can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshOption();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Cancels a running info fetch and clears the pending item before teardown. The service
     * reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // audioService is read once into a local, so every branch uses the same reference even if
        // a callback changes the field.
        final AudioService service = audioService;

        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                if (service != null) {
                    int pos = 0;
                    // Play hands this playlist to the service and starts at the current index, or
                    // at 0 when there is no playlist.
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    if (playlist != null)
                        pos = playlist.getCurrentIndex();
                    startIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", pos);
                    startIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio177339.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlaybackActive()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio177339.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode is
                // read from preferences rather than from the playlist, and a missing key means
                // OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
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
                }

            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.check(this, "material");
    }

    /**
     * handled set to false lets the superclass see the item too. The shuffle entries apply the
     * mode and then set it false. The repeat entries set it false only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String message = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // plus the uri for a remote item. Without a service track it describes the
                // playlist's current item. The station name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false; // call superclass method
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false; // call superclass method
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it copies the stored texts
     * into the kept view, showing each heading, divider and text only when that text is non-empty.
     * For the progress dialog it starts the fetch that suits the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = infoTitle;
                    // A null or empty title falls back to the track_has_no_title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                View artistHeading = (View) infoView.findViewById(R.id.artist_heading);
                View artistLine = (View) infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = (View) infoView.findViewById(R.id.album_heading);
                View albumLine = (View) infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = (View) infoView.findViewById(R.id.year_heading);
                View yearLine = (View) infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = (View) infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = (View) infoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Before layout the
                            // ScrollView has no content height and would clamp the offset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask. A uri recorded in lastBadHtml skips the fetch
                // and shows the dialog with empty info at once.
                if (item.type.isLiveStream()) { // Live stream
                    // Skip streams whose metadata could not be read before
                    String html = item.uri;
                    boolean newHtml = hasNewHtml(html);
                    if (newHtml) {
                        pendingItem = item;
                        StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                // A null or empty result marks this stream as bad, so the next
                                // request goes straight to the empty display.
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onTrackInfoLoaded follows with TrackInfo2.empty().
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty(), null);
                    }
                } else {
                    // Assets and remote files report tag data. They are shown with the empty
                    // stream info, so only the title, description and tags appear.
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackInfo2.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        // Read the data from an asset
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name; for example,
                            // folder music and uri a.mp3 open music/a.mp3.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                              filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get the data from a remote HTTP server
                        String href = item.uri;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{href});
                    }
                }
            } else {
                // Without a pending item, for example after recreation with none saved, the
                // spinner is removed. The removal is posted so it runs after preparation has
                // returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each of the three codes continues only if the first result is granted; an empty results
     * array, as from an interrupted request, counts as denied. The pending pair is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Acts only for manager-built playlists. EXPANDED status starts a new expansion, and SAVED
     * reloads the file with the one-day age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177339_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_INFO_CACHE_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is stored only when present. The dialog's live scroll offset is captured
     * only while it is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binding, receivers and the UI refresh happen on every start and are undone in onStop. The
     * player service is bound with a START action carrying player type 3, and the cache service
     * with a plain intent. Both use BIND_AUTO_CREATE, so each is created if not already running.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // within this app's process reach them. A null field means not yet registered, which keeps
        // a second start from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls in case the service connection is already in place.
        updatePlaybackUi();
    }

    /**
     * Handles playback state transitions, position/time updates, now-playing text changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is on this screen's playlist. STATE_CHANGED
         * needs an extra that names a PlaybackState constant exactly, since valueOf throws
         * otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a steady 0:00, with the
                    // seek bar at 0.
                    case Preparing:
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
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and hands the time text's visibility over to the blink
                    // timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped blanks the title unless it already shows the no_track message.
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                }
                // Rows are redrawn after any state change, so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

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
                String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text is blanked while
                // the service is stopped, unless the title already reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies playlists loaded or expanded by the playlist manager and handles its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before the screen's playlist is replaced. It is true when the
                // service has no playlist or holds one equivalent to the old list, and false when
                // no service is bound. It decides whether the service adopts the new list.
                boolean same = false;
                if (audioService != null) {
                    Playlist backgroundPlaylist = audioService.getPlaylist();
                    if (backgroundPlaylist != null) same = backgroundPlaylist.isSameAs(playlist);
                    else same = true;
                }
                // Modes from preferences override those stored with the loaded list, so the user's
                // latest choices win.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177339_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded list is written straight back to the playlist file.
                    savePlaylistFile();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the list is rebuilt through expansion.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (audioService != null) {
                    Playlist backgroundPlaylist = audioService.getPlaylist();
                    if (backgroundPlaylist != null) same = backgroundPlaylist.isSameAs(playlist);
                    else same = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177339_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress indicator is hidden whether or not a playlist came back.
                hideRefreshOption();
            } else if ("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.elnovan.montreal.Radio177339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only ERROR_EXPANDING is handled; any other error status is ignored.
                        case ERROR_EXPANDING: {
                            hideRefreshOption();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of setting a ringtone, notification or alarm sound; takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else {
                if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. Unbinding happens only once the player connection has completed. The cached
     * title view and seek bar are dropped so they are looked up again, and the refresh progress is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177339_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    // Hands the new playlist to the audio service, keeping the current track where it matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when no service is bound or no new list is given.
        if (audioService != null && newPlaylist != null) {
            Playlist targetPlaylist = audioService.getPlaylist();
            if (targetPlaylist != null) {
                // When the service's list does not match the old screen list, the current track is
                // carried over into the new list. The service's index is kept if its item is still
                // the playing item. Otherwise the playing item is searched for in the new list,
                // first by indexOf, then by uri. For example, index 4 holds another item and the
                // playing track sits at 2, so 2 becomes current.
                if (!targetPlaylist.matches(playlist)) {
                    // A service list unrelated to the new one is left alone, and nothing is handed
                    // over.
                    if (!targetPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int savePos = targetPlaylist.getCurrentIndex();
                    if (savePos == -1 || !AudioItem.areSame(targetPlaylist.getItem(savePos), audioService.getCurrentItem())) {
                        AudioItem saveTrack = audioService.getCurrentItem();
                        if (saveTrack != null) {
                            savePos = newPlaylist.indexOf(saveTrack);
                            if (savePos == -1) {
                                savePos = newPlaylist.indexOfUri(saveTrack.uri);
                            }
                        } else {
                            savePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savePos))
                        newPlaylist.setCurrentIndex(savePos);
                }
                // The new list takes over the service's playback state, so its rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // The hand-over happens even when the service had no playlist. That way the service
            // and the screen share one Playlist object, and later isSameAs checks succeed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and menu
     * listener; later calls swap the playlist into the existing adapter. It then restores the
     * scroll position and runs pending auto-play with the same rules as the bind callback. When
     * nothing is pending it returns early and leaves the flags as they are.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177339));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    /**
     * Looks first at the preference, then at this playlist, then at the service, and finally
     * defaults to SEQUENTIAL. A stored name must match a ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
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
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, separate from getPrefs. With no saved index the list
     * scrolls to 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void savePlaylistState() {
        // Save list scroll position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Background pass that reconciles each playlist item's cache record with the file on disk and
     * with current playback. It returns whether anything changed so onPostExecute can redraw. It
     * reaches the playlist and both services through its activity field.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {
        Radio177339 activity;

        @Override
        protected Boolean doInBackground(Void... avoid) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are started only while NetworkState.isMobileConnected() reports
                // true.
                boolean cellularAvailable = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used as the current
                    // track, so no row counts as playing.
                    AudioItem track = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String href = item.uri;
                            boolean isCurrent = item.isSameAs(track);
                            boolean playing = isSameList && isCurrent;
                            if (activity.cacheService.isDownloaded(href)) {
                                CacheItem cacheItem = activity.cacheService.getItem(href);
                                // A copy is trusted only while the copied file
                                // still exists on disk. Otherwise the copied flag is cleared and
                                // the row is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean offlinePlayback = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!offlinePlayback) {
                                        activity.cacheService.setItemDownloaded(href, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean offlinePlayback = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (offlinePlayback) {
                                        activity.cacheService.setItemDownloaded(href, true);
                                    } else {
                                        activity.cacheService.setItemStatus(href, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cellularAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playing) {
                                        activity.cacheService.setItemStatus(href, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record unchanged.
                            if (playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(href, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(href, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(href, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only disk reconciliation runs; the continue statements
                    // skip marking an update for items that need no change.
                    int n = activity.playlist.size();
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String href = item.uri;
                            if (activity.cacheService.isDownloaded(href)) {
                                CacheItem cacheItem = activity.cacheService.getItem(href);
                                if (cacheItem.downloaded) {
                                    boolean offlinePlayback = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!offlinePlayback) {
                                        activity.cacheService.setItemDownloaded(href, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean offlinePlayback = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (offlinePlayback) {
                                        activity.cacheService.setItemDownloaded(href, true);
                                    } else {
                                        activity.cacheService.setItemStatus(href, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task leaves the list untouched.
            if (isCancelled())
                return;
            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177339_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A swatch of -1 means none was found. The controls bar then keeps its background, while the
     * text and icon colors are still updated.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            barColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(barColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A skeleton playlist carrying the id, source, modes and class name goes into the manager's
     * static slot. The intent names the resource arrays to expand into tracks and the file to save
     * to afterwards. The id equals the one used in onCreate, so isSameAs treats both lists as one.
     * Progress shows until an EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177339_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio177339/radio_playlist_629644_504518_177339";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        builder.className = getClass().getName();
        Radio177339_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177339_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177339_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177339_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177339_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177339_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * If the menu item exists, its action view is expanded and progressStarted becomes false.
     * Otherwise progressStarted is set to true, so onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshOption() {
        boolean needStart = true;
        if (refreshItem != null) {
            needStart = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressStarted = needStart;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred progress request.
     */
    private void hideRefreshOption() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * Sets the index, then takes the item from the adapter. With no adapter, no item at that
     * position, or no service, nothing plays. The title view cache is dropped so updatePlaybackUi
     * rewrites the title. An unbound service is bound with the same play intent.
     */
    private void playTrack(int position)
    {
        AudioItem item = null;
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                startService(startIntent);
                trackTitleView = null;
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is saved even when the
     * view cannot be found.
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

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The title is set only when the view is not cached, which playTrack and onStop arrange by
     * clearing it. While the service plays, progressUpdater is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            boolean playing = false;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Polls the position every second and reposts itself while the service keeps playing; once
     * playback stops, the chain ends. A position of -1 shows 0:00. With no seek bar, only the time
     * text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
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
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
