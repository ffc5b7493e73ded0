/*
 * An activity that lists the tracks of one radio playlist and offers play, pause and stop
 * controls. Playback goes through a bound audio service, and downloaded-file status through a
 * bound cache service. A playlist that is not expandable is built in onCreate from resource
 * arrays. An expandable one is loaded or expanded by the playlist manager service, whose
 * broadcasts return the result, and the result is then synced into the audio service. The audio
 * service's local broadcasts drive the buttons, title, seek bar and list rows; onStart binds and
 * registers, and onStop undoes both. Context menu entries either start a track-info lookup (a
 * progress dialog followed by a details dialog) or start setting a ringtone, which first passes
 * write-settings and storage permission checks while the pending request is held in two fields.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio177349 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * theme.
     */
    private static AndromoActivity.ActivityThemeChecker themeHelper = new AndromoActivity.ActivityThemeChecker();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO is the step that starts the lookup task, and showTrackInfo later
     * swaps that dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult; it only has to differ from the request codes the base activity may handle.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Each storage request code also selects the sound type: requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's ringtone, notification and
     * alarm types.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;

    /**
     * The single entry here is why onRequestPermissionsResult checks only grantResults[0].
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate asks StationNames; the share actions use it to name the station when
     * there is no track text.
     */
    int stationIndex = -1;

    // If a request to write to storage is pending, this is the request code. Otherwise, it's -1.
    private int pendingRequestCode = -1;

    // If a request to write to storage is pending, this is the item index. Otherwise, it's -1.
    private int pendingRequestArg = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the toolbar swatch and painted onto the controls bar in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * applyThemeColors overwrites this when it is given a color or the toolbar theme attribute
     * resolves; otherwise the initial value is what tints the controls.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * audioBound becomes true once the connection delivers the service. audioBinding is true from
     * the bind call until onStop, so onStart does not bind a second time while a bind is still in
     * flight.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;

    /**
     * Set and cleared by cacheConnection; the cache calls check cacheService itself for null
     * instead.
     */
    private boolean cacheBound;

    /**
     * Feature switches that decide which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them. As initialized, only share is on.
     */
    private boolean ringtoneEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action; when true, the action is pinned to
     * the toolbar.
     */
    private boolean showShareAction = true;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingConnection;

    /**
     * True when the playlist comes from the playlist manager (load, expand and save through its
     * service) instead of being built inline. It is restored from the bundle and recomputed in
     * onCreate when the manager is idle.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Once the service and
     * playlist are both ready, the first track plays and the flag is cleared, so autoplay is
     * attempted at most once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. When set it
     * takes priority over autoPlayPending and is cleared after a single attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records that the
     * refresh progress was requested before the menu existed, so onCreateOptionsMenu can show it
     * later. Both survive recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True while the details dialog is open. onPrepareDialog fills the views only in that case,
     * and both of the dialog's exits clear it.
     */
    boolean showingTrackInfo;

    /**
     * Null until the menu is created, and also whenever the refresh entry has been removed; show
     * and hide of the refresh progress check for that.
     */
    private MenuItem refreshItem;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by setTrackInfoFields, shown by onPrepareDialog and saved in
     * onSaveInstanceState. A details dialog rebuilt after recreation therefore shows the same
     * content and scroll position without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is running. While it is non-null, the progress dialog is pending; it
     * is saved as a parcelable so that a recreated progress dialog can restart the lookup.
     */
    AudioItem getTrackInfoForThisItem;

    private CacheSyncTask cacheTask;
    /**
     * The running lookup, of whichever task type; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * URI of the last stream whose lookup reported an error; a repeat request for the same stream
     * then skips the network. It is volatile, so a write from the error callback is seen by the
     * thread that prepares the dialog.
     */
    volatile String last7HtmlSpannedUrl;

    /**
     * Mirrors the last text given to the title view, even if the view was missing, and is saved in
     * the bundle so the title can be restored.
     */
    private String statusText;
    private int rotation = -1;

    private Playlist playlist;
    /**
     * View references are looked up lazily on first use; onStop clears the title and seek bar
     * references so they are looked up again after the next start.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * A single toast is reused, so quick repeated toggles update one message.
     */
    private Toast toast = null;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference whose get() can return null, which is why every use
            // below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updateNowPlaying();

            // A paused session of this playlist shows a blinking time instead of a moving one.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                progressBlinkerStart();
            }

            // When the service holds nothing, it is given this playlist. When it holds the same
            // playlist, the activity adopts the service's instance so both share the current index
            // and state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Use the service's instance when it holds the same playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        // The same value is assigned at every place where this activity hands the
                        // service a playlist or starts playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Precedence makes this stopped || (paused && different playlist). Example: the
                // service is paused on this station, so canAutoPlay is false and reopening the
                // screen does not restart that session.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track index wins over the generic autoplay. Both flags are cleared
                // even when nothing was played, so autoplay is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service reference is kept until onDestroy, so code
            // that checks audioService can still reach it.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's service is read the same way as for audio; the two cache calls below
            // assume the reference is non-null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current cache is named first, then the activity's own cache file is loaded.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177349_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // A pending cache connection is dropped along with the binding.
            pendingConnection = null;
        }
    };

    /**
     * Each run flips the time label's visibility, so repeated runs by BlinkController make it
     * blink. progressBlinkerStop makes it visible again afterwards.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the activity's thread, so runnables posted from task
     * callbacks run there; showTrackInfo and onPrepareDialog use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second. A position of -1 means there is none, and the
     * label shows 0:00. It reposts itself only while the service reports playing, so it stops by
     * itself on pause or stop, and updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the repost goes through
                    // the label instead.
                    int positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The visibility the next blink will apply; starting at false means the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the share text for an audio item.
     *
     * @param audioItem the AudioItem to describe
     * @return a String description of this audio item
     */
    private String describeItem(AudioItem audioItem) {
        // The result always passes through the listening_to format, so even a null item or an item
        // with no title or URI yields that string wrapped around an empty description.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)".
                // With no album, artist or year, the result is just "Song".
                if (showAlbum || showArtist || showYear) {
                    description = title + " (";

                    if (showAlbum) {
                        description += album;
                        if (showArtist) {
                            description += (", " + artist);
                        }
                        if (showYear) {
                            description += (", " + year);
                        }
                    } else if (showArtist) {
                        description += artist;
                        if (showYear) {
                            description += (", " + year);
                        }
                    } else if (showYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Remote items get their URI after a space, so the shared text carries a playable
                // link.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // We don't have item metadata, so just use the URI.
                String audioURI = audioItem.uri;
                if (audioURI != null && audioURI.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, description);
        return text;
    }

    /**
     * The code and item are stored first, because the rationale dialog, onRequestPermissionsResult
     * and onActivityResult all read them back from the fields. If permission is already granted,
     * the action runs at once and the pending state is cleared; otherwise the system request or
     * the rationale dialog takes over, and the fields are cleared later.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button starts the system request. Its other button and its
            // cancel listener both drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field when the button is clicked, so it uses
                                        // the code stored when the dialog opened.
                                        ActivityCompat.requestPermissions(Radio177349.this,
                                                PERMISSIONS, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, PERMISSIONS, requestCode);
            return;
        }

        // Permission is already held, so the code maps straight to a sound type without a round
        // trip through the system dialog.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared so that a later onActivityResult finds nothing to resume.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one
     * makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.elnovan.montreal.Radio177349.PlaylistManager.action.LOAD", null,
                this, Radio177349_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                "Radio177349_playlist.json");

        loadPlaylistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadPlaylistIntent);
    }

    /**
     * Called from a lookup task's callback. The task references are cleared at once, so a later
     * cancel of the progress dialog has nothing to cancel. The dialog switch is posted to the
     * handler, which was created with the activity and so runs on its thread. A file's tags, when
     * given, fill the artist, album and year.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo,
            final TrackInfo tags) {
        getTrackInfoTask = null;
        getTrackInfoForThisItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFields(audioItem, trackInfo, tags);
                    // A new lookup always opens the details at the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastFailed(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year come from a file's tags,
     * and are empty strings otherwise, which hides those sections. Stream status and listener
     * counts go into the shoutcast section, one per line.
     */
    private void setTrackInfoFields(AudioItem audioItem, TrackInfo2 trackInfo, TrackInfo tags) {
        String trackInfoDesc;

        // Compared by reference with TrackInfo2.empty(), so only that exact instance counts as "no
        // stream data" and takes the plain-title branch.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // The current song goes two line breaks below the item title. Example: title "Station"
            // and song "X" give "Station", an empty line, then "X".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title
                        + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // A nonzero status reads as online. The listener counts and bitrate follow, one per
            // line, through formatted string resources.
            trackInfoDesc = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoDesc = "";
        }

        trackInfoShoutcast = trackInfoDesc;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * separate instances. It then persists the enum name under PLAYLIST_MODE, where
     * getPlaybackMode reads it back with valueOf. Menu callers pass a null message, so they show
     * no toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // This local shadows the field; below this point, playlist means the service's list.
        Playlist playlist = this.audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaybackMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, then saves its name under
     * REPEAT_MODE. The repeat button's cycle and every playlist build read that key, defaulting to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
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
     * Both buttons share one listener, so the listener must switch on which and treat anything
     * other than BUTTON_POSITIVE as a refusal. Dismissing with back goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean forcePlaying) {
        // Pause shows only when the caller says playing and the service holds this playlist.
        // Example: the service is playing another station, so this screen still shows play.
        // Exactly one of the two buttons is visible afterwards.
        boolean playing = forcePlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Maps a cache file name to a full path through the cache service. It is false when that
     * service is unbound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI other than the last failed stream; a null URI never qualifies.
     * onPrepareDialog uses it to decide whether a stream lookup is worth trying again.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return (url != null && !url.equals(last7HtmlSpannedUrl));
    }

    /**
     * Keeps the pending request, then explains and opens the system write-settings screen for this
     * package. onActivityResult continues to the storage check only if the setting was granted;
     * otherwise the pending request is dropped.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = selectedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent,
                                        REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    // Replaces the service's playlist with the given one, keeping the service's current item and
    // state when both hold the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service is playing a playlist that matches neither the activity's list nor the
        // new one, nothing is changed, so another screen's playback is left alone. At both call
        // sites the field was already replaced by newPlaylist, so the matches check compares
        // against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist runningList = audioService.getPlaylist();
            if (runningList != null) {
                if (!runningList.matches((Object) playlist)) {
                    if (!runningList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The running list's current index is kept only if that entry is still the
                    // item the service is playing. Otherwise the playing item is found in the new
                    // list by item and then by URI, and -1 means it is not there.
                    int currentIndex = runningList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            runningList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem runningItem = audioService.getCurrentItem();
                        if (runningItem != null) {
                            currentIndex = newPlaylist.indexOf(runningItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(runningItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not found or is out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows show the same
                // state as before the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the control colors, deriving them from the toolbar theme when no color is given.
     */
    private void applyThemeColors(int colorRequest) {
        // -1 means no color was supplied, so the toolbar theme's text color is used, provided the
        // theme attribute resolves to something other than 0.
        if (colorRequest == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.toolbarColor = colorRequest;
        }

        // The tint starts as the toolbar color and is replaced by the theme's accent color, with
        // toolbarColor passed along. The controls below are painted with toolbarColor.
        this.toolbarTint = this.toolbarColor;
        int toolBarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolBarTheme), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color.
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the audio file specified as the system ringtone, notification sound, or alarm sound.
     *
     * @param selectedIndex the index of the item to use as a system ringtone, notification sound,
     *                      or alarm sound.
     * @param ringtoneType  either RingtoneManager.TYPE_RINGTONE,
     *                      RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a telephony-capable device. Only after all of them is
        // SetRingtoneService started; its result comes back as a RINGTONE_SET or ERROR broadcast.
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;

            if (playlist.isValidIndex(selectedIndex)) {
                audioItem = playlist.getItem(selectedIndex);
            } else {
                audioItem = null;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use, and the call does nothing when the layout has no time
     * view.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * The current index moves first, so the playlist handed to the service already points at the
     * chosen track. The item is read from the adapter, so a position that is not in the shown list
     * plays nothing.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(itemIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play request carries the track index; a later bind uses the same intent.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            // Clearing the cached view makes updateNowPlaying look it up again and set the title,
            // which it does only when the reference is null.
            this.trackTitleView = null;

            // If the service is not yet bound, the connection callback will refresh the screen;
            // otherwise the refresh happens now.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so the text is saved in the bundle even when no title
        // view exists.
        this.statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts; any other value
     * throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static String buildEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named file opened in private mode (0), holding PLAYLIST_MODE and REPEAT_MODE. It is
        // separate from getPreferences(0), which keeps the list position per activity.
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    private void progressBlinkerStart() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void progressBlinkerStop() {
        // The blinker may stop while the label is hidden, so the label is made visible again;
        // nothing happens if the label was never found.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and label to zero, looking the seek bar up first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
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

    /**
     * Reconciles cache entries with the files on disk and the service's playback state off the UI
     * thread, returning whether any row changed. The activity field must be assigned before
     * execute, since every step reads through it. onPostExecute then redraws the list on the UI
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177349 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean adapterNotifyNeeded = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once per run, so every queued item is judged by the same connection state.
                boolean mobileConnection = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    // When the service is on another playlist, the current item is an empty item,
                    // so no row of this list counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on every item, so onStop's cancel ends a long
                    // scan early.
                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached file stays available only while the file still exists.
                                // Otherwise the entry is marked unavailable.
                                if (cacheItem.downloaded) {
                                    if (!(activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        adapterNotifyNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    adapterNotifyNeeded = true;
                                }

                                CacheItem.CacheState cstate = cacheItem.state;
                                // While a mobile connection is reported, queued items that are
                                // downloadable and not live streams start downloading now.
                                if (mobileConnection && cstate == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cstate == CacheItem.CacheState.PLAYING
                                        || cstate == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Clear a playing state left over for an item that isn't playing.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    adapterNotifyNeeded = true;
                                }
                            }

                            // The current item of this playlist gets its state from the service:
                            // streaming or playing while playing, and paused while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    adapterNotifyNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    adapterNotifyNeeded = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service, only the file checks run, and playback states are
                    // left as they are.
                    int itemCount = activity.playlist.size();

                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // The entry and the file agree, so nothing changes for
                                        // this row.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                adapterNotifyNeeded = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return adapterNotifyNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean returned by doInBackground arrives boxed as a Boolean.
            Boolean boolResult = (Boolean) result;

            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the audio service's local broadcasts for as long as it is registered in onStart. It
     * ignores all of them unless the service holds this playlist, so another screen's playback
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.elnovan.montreal.extra.STATE");

                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

                // The STATE extra must be one of PlaybackState's names; Enum.valueOf throws for
                // any other value, including null.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and zeroes the progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        progressBlinkerStop();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        progressBlinkerStop();

                        // The title is cleared on stop unless it already reads as the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying also restarts the one-second progress updater.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        progressBlinkerStop();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        progressBlinkerStart();
                        break;

                    default:
                        break;
                }

                // The list is redrawn for every state change, so the rows' playback markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes seek positions; with no seek bar, only the label follows.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is replaced by the no_track string, so the title never
                // goes blank from this broadcast alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keep the status text while stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177349_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared theme checker with the "material" name.
        return themeHelper.check(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. The flow continues to the storage check only if the
        // setting is now granted and a request is still pending; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so restoreScrollPosition can return
        // to it when the adapter is next set.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            // Binding to the service actually starts the service.
            audioBinding = true;
            Intent service = new Intent("com.elnovan.montreal.audio.action.START", null,
                    this, AudioService.class);

            service.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as audio, and onStop unbinds both
            // only when audio is bound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers once. broadcastManager is created in onCreate,
        // which runs before this.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.montreal.broadcast.STATE_CHANGED");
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

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls now if the service is already bound; otherwise the connection
        // callback does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes do not race.
        if (playlistExpandable && !Radio177349_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling the sync task stops its loop at the next item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioBound = false;
            audioBinding = false;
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

        // The cached views are dropped so they are looked up again after restart, and the refresh
        // progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextTitleColor) {
        // -1 means no swatch, so the controls bar keeps its color. The text color is always passed
        // on, and a value of -1 there makes applyThemeColors derive the colors from the theme.
        if (swatchColor != -1) {
            this.controlsBackgroundColor = swatchColor;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);

            if (mediaControls != null) {
                mediaControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        this.applyThemeColors(bodyTextTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist. Otherwise they
                // only move this list's current index and redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle starting from the effective mode, and
                // announces the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle follows the saved REPEAT_MODE rather than the playlist's field: OFF,
                // then ONE_TRACK, then ALL_TRACKS, then OFF again. A stored name that is not a
                // RepeatMode makes valueOf throw.
                Playlist.RepeatMode mode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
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

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Called when the user clicks on an item in the list.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected decodes both. Group 6 is track info, and groups 1 to 4 are
        // ringtone, notification, alarm and share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog then
        // starts the lookup for that item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    getTrackInfoForThisItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first. Without it, the user is sent
                    // to the system screen, and onActivityResult resumes with the storage check.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // The station name is used only when the description comes back empty.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex))
                                    : description;
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // The groups from 11 to 19 act on download, playback and cache state for the row's
            // item. The cache calls fall back to sending intents to AudioCacheService whenever
            // that service is not bound.
            case 11:
                // Download the item and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets its own request code from IdGenerator, so the
                        // system does not reuse one pending intent for different tracks. The play
                        // intent carries the playlist id, the manager prefix and a load intent, so
                        // it can rebuild the playlist on its own.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177349_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177349_PlaylistManager.createLoadIntent(this,
                                "Radio177349_playlist.json");
                        playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                // The cache service downloads the file and, once it is cached,
                                // fires the play intent.
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only to the row that is the current item of this playlist
                // in the service; they do nothing for any other row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current item, playback is reset as well as the saved progress; for
                    // any other row, only its cache progress returns to 0. The list is redrawn
                    // only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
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

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177349_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);

            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once, so a value that is already set is kept.
        if (stationIndex == -1) {
            stationIndex = StationNames.getStationId(this);
        }

        boolean hasSavedProgress = false;
        // Restores the lookup and dialog state, the title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.last7HtmlSpannedUrl =
                    savedInstanceState.getString("LastBad7Html");
            this.getTrackInfoForThisItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (getTrackInfoForThisItem != null) {
                hasSavedProgress = true;
            }

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent getPlaylistIntentParameters = getIntent();

        boolean fromNotification = false;
        if (getPlaylistIntentParameters != null) {
            autoPlayTrack = getPlaylistIntentParameters.getIntExtra("AutoPlayTrack", -1);
            fromNotification = getPlaylistIntentParameters.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is for fresh launches only: not after recreation and not when opened from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either loaded by the manager, if expandable,
        // or built right here. When the manager is busy, its broadcast will deliver the playlist.
        if (!Radio177349_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177349_track_types,
                    R.array.Radio177349_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist (day timeout unless track info is being restored).
                loadPlaylist((showingTrackInfo || hasSavedProgress) ? 0 : 1000 * 60 * 60 * 24);

            } else {
                // A fixed playlist is built from the four resource arrays with the saved shuffle
                // and repeat modes, then shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio177349/radio_playlist_629644_504518_177349";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio177349_track_files,
                        R.array.Radio177349_track_titles, R.array.Radio177349_track_descriptions,
                        R.array.Radio177349_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                tracksBuilder.className = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After recreation, the expandable flag came from the bundle, so it is recomputed only
            // on a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177349_track_types,
                        R.array.Radio177349_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio177349_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // So the volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentView);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for colors derived from the toolbar theme; a swatch may override them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The details view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views. Both OK and cancel mark the dialog closed.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling aborts the running lookup and removes the dialog, so the next
                // showDialog creates it again and onPrepareDialog starts a fresh lookup. If no
                // task is set, cancelling does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            getTrackInfoForThisItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when needed. If progress was requested before the menu
        // existed, it is shown now, and that clears the deferred flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentView);
    }

    @Override
    public void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }

        getTrackInfoForThisItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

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
                String info = "";

                // Share text comes from the service's now-playing text when it has a track, with a
                // remote URI appended. Otherwise it comes from the playlist's current item, and
                // when that yields nothing too, from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    info = describeItem(currentItem);
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(share);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle changes leave handled false, so the base class also receives these
                // items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the details dialog is shown with its heading and divider only when its
        // text is non-empty; otherwise all three views are hidden. A missing title shows
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView content = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (content != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        content.setText(trackInfoTitle);
                    } else {
                        content.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog lays out its text;
                            // an earlier scroll could be clamped to a shorter view.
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
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, so every showing of the progress dialog starts one. That
            // includes a dialog shown again after recreation, since the item is restored from the
            // bundle.
            final AudioItem originalItem = getTrackInfoForThisItem;

            if (originalItem != null) {
                // A live stream is queried with StreamInfoTask unless it is the stream that failed
                // last; in that case empty info is shown at once.
                if (originalItem.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(originalItem.uri)) {
                        getTrackInfoForThisItem = originalItem;

                        StreamInfoTask streamTask = new StreamInfoTask(
                                new StreamInfoTask.TrackLoadListener() {
                                    @Override
                                    public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                        showTrackInfo(originalItem, trackInfo, null);
                                    }

                                    @Override
                                    public void onError(final String url, int code) {
                                        // Only the URI is recorded on error, which makes the next
                                        // request for this stream skip the network.
                                        last7HtmlSpannedUrl = originalItem.uri;
                                    }
                                }
                        );
                        getTrackInfoTask = streamTask;

                        streamTask.execute(originalItem.uri);
                        return;
                    }

                    showTrackInfo(originalItem, TrackInfo2.empty(), null);
                    return;
                }

                getTrackInfoForThisItem = originalItem;
                // Files report their tags through one callback; stream data stays empty for them.
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(originalItem, TrackInfo2.empty(), trackInfo);
                    }
                };

                if (originalItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                    getTrackInfoTask = assetInfoTask;
                    try {
                        String audioUri = originalItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioUri = audioFolder + "/" + audioUri;
                        }

                        assetInfoTask.execute(getAssets().openFd(audioUri));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        getTrackInfoTask = null;
                        getTrackInfoForThisItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                getTrackInfoTask = remoteTask;
                remoteTask.execute(originalItem.uri);
                return;
            }

            // No item to look up, for example when the dialog came back after the item was
            // cleared, so the progress dialog is just closed.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                // grantResults can be empty when the request is interrupted, hence the length
                // check. The action uses the item index stored when the request began.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for request codes that
        // the base class handled.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the next step:
        // EXPANDED expands again, and SAVED reloads with a one-day maximum age. Other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Radio177349_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getTrackInfoForThisItem != null) {
            outState.putParcelable("GettingTrackInfo", getTrackInfoForThisItem);
        }

        outState.putString("LastBad7Html", last7HtmlSpannedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is open;
        // otherwise the last stored value is kept but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The fields are written even when null, and onCreate reads them back the same way.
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

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved mode; without one, the playlist's or the service's.
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // With no saved mode, no playlist and no service, playback is sequential.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Reads back the row saved by saveListPosition, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the top row is saved instead of -1.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // The playlist's state and current track are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the bound service holds the same playlist, whatever its playback state.
        boolean playing = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    private boolean canWriteSettings() {
        boolean canUseSettings;
        // Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canUseSettings = Settings.System.canWrite(this);
        } else {
            canUseSettings = true;
        }

        return canUseSettings;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tman = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as a phone, so the ringtone entry stays
        // available.
        if (tman == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist. NOT_LOADED falls back to expanding. ERROR with ERROR_EXPANDING ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts sent by the playlist manager.
         *
         * @param context The current context of the application
         * @param intent  The intent which was broadcast by the sender
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setCurrentItem = true;
                // Decided before the playlist is replaced: the service receives the new list only
                // when it holds none or holds this screen's previous playlist. Example: the
                // service is playing another station, so setCurrentItem is false.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    setCurrentItem = false;
                }

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist copy =
                        Radio177349_PlaylistManager.getCurrentPlaylist();

                if (copy != null) {
                    playlist = copy;
                    // A loaded playlist takes the repeat and shuffle modes last chosen on this
                    // screen.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The loaded list is saved again right after it is installed.
                    savePlaylist();

                    if (setCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        progressBlinkerStart();
                    }
                }

            } else if ("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except there is no save here, because the expand request
                // asked the manager to save after expanding.
                boolean setCurrentItem = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    setCurrentItem = false;
                }

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist copy =
                        Radio177349_PlaylistManager.getCurrentPlaylist();

                if (copy != null) {
                    playlist = copy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (setCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();

            } else if (!"com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus result = PlaylistStatus.valueOf(statusString);

                    switch (result) {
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

    private void showRefreshItem() {
        // With the menu ready, the refresh item expands into its progress view. Otherwise the
        // request is kept in startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Always clears the deferred request, so a menu created later does not show stale
        // progress.
        startProgressWhenReady = false;
    }

    /**
     * Updates the info for the current track when this playlist is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached view was cleared (by playTrack or onStop),
                // so a fresh lookup also gets the service's text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1
                        ? TimeFormatter.format(position)
                        : "0:00");
                // The first progress tick is posted one second ahead; after that, the updater
                // keeps itself going.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.elnovan.montreal.Radio177349.PlaylistManager.action.SAVE", null,
                this, Radio177349_PlaylistManager.class);

        playlistIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                "Radio177349_playlist.json");

        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static current playlist before the service starts.
        Radio177349_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.elnovan.montreal.Radio177349.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177349_PlaylistManager.class);

        // Only a shell playlist with id, modes and class name is published. The manager fills the
        // tracks from the four resource array ids, saves the result because of the extra below,
        // and broadcasts PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio177349/radio_playlist_629644_504518_177349";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        builder.className = getClass().getName();

        Radio177349_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177349_track_files);

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177349_track_titles);

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177349_track_descriptions);

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177349_track_types);

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                "Radio177349_playlist.json");

        playlistIntent.putExtra(
                "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistIntent);

        // Shows refresh progress until the EXPANDED or ERROR broadcast collapses it.
        showRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio177349));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay runs here only if the service is already bound; otherwise onServiceConnected
        // makes the same decision once it connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only if the service is stopped, or is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached on the explicit-track path as well, so both kinds of autoplay end after one
            // attempt.
            autoPlayPending = false;
        }
    }
}
