/*
 * Runs a radio playlist screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * drives a bound audio playback service and audio cache service that report back through local
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it; the manager's broadcasts then replace `playlist`,
 * sync it into the audio service and refresh the adapter. onStart binds both services and
 * registers the receivers, and onStop undoes each step, so start and stop calls must stay paired.
 * Auto-play waits until both the playlist and the service connection exist, and whichever arrives
 * second starts it. Context menu actions carry the playlist index as the menu item id, and the
 * ringtone, notification and alarm actions keep `pendingRequestCode` and `pendingItemId` across
 * settings screens, dialogs and permission prompts. The track-info fields survive rotation through
 * the saved instance state.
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
import android.content.res.AssetManager;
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

import com.elnovan.montreal.AndromoActivity.ActivityThemeChecker;
import com.elnovan.montreal.AudioService.PlaybackState;
import com.elnovan.montreal.CacheItem.CacheState;
import com.elnovan.montreal.Playlist.AdvanceReason;
import com.elnovan.montreal.Playlist.PlaylistExpander;
import com.elnovan.montreal.Playlist.PlaylistSource;
import com.elnovan.montreal.Playlist.RepeatMode;
import com.elnovan.montreal.Playlist.ShuffleMode;
import com.elnovan.montreal.PlaylistAdapter.ItemClickListener;
import com.elnovan.montreal.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

public class Radio177362 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ItemContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must stay the
     * same on both sides or the restored value silently comes back as null, false or 0.
     */
    private static final String TrackInfoTitleName = "TrackInfoTitle";

    private static final String TrackInfoAlbumName = "TrackInfoAlbum";

    private static final String TrackInfoArtistName = "TrackInfoArtist";

    private static final String TrackInfoYearName = "TrackInfoYear";

    private static final String TrackInfoShoutcastName = "TrackInfoShoutcast";

    private static final String TrackInfoDescriptionName = "TrackInfoDescription";

    private static final String TrackInfoScrollYName = "TrackInfoScrollY";

    /**
     * Key for the current title text, so a rotated screen shows the same title before any
     * broadcast arrives.
     */
    private static final String CurrentStatusName = "StatusText";

    private static final String StartProgressWhenActionReadyName = "StartProgressWhenActionReady";

    private static final String NeedRefreshActionName = "NeedRefreshAction";

    private static final String PlaylistIsExpandableName = "PlaylistIsExpandable";

    /**
     * Key for the string that hasNewHtml compares stream URIs against, so a repeated info request
     * for the same stream after rotation skips the network fetch.
     */
    private static final String LastHtmlName = "LastBad7Html";

    private static final String GettingTrackInfoName = "GettingTrackInfo";

    private static final String ShowingTrackInfoName = "ShowingTrackInfo";

    /**
     * Managed-dialog ids passed to showDialog: the progress dialog starts the info fetch in
     * onPrepareDialog, and the result dialog shows what showTrackInfo stored.
     */
    private static final int TrackInfoDialog = 2;

    private static final int TrackInfoProgress = 3;

    private static boolean enabledByDefault = true;

    /**
     * Shared checker that isParentReachable asks whether the parent activity can be reached for
     * the "material" theme.
     */
    private static ActivityThemeChecker parentResolver =
        new ActivityThemeChecker();

    /**
     * Background colour last received in onToolbarSwatchReady and painted onto the music controls.
     */
    private int toolbarSwatch;

    /**
     * Mirror of the title text set through setTrackTitle. The Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title, and it is saved
     * across rotation.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the animation once the refresh item is available.
     */
    private boolean startProgressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    private Playlist playlist;

    protected RecyclerView playlistView;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the playlist comes from the manager service rather than straight from the resource
     * arrays; it gates playlist saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested blocks a second
     * bindService while a connection is still pending, and onStop resets both flags.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Tracks whether the cache service connection is live.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Context-menu switches: onCreateItemContextMenu adds an entry only when its flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * Controls whether the toolbar share action is shown as an action button or removed from the
     * menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Time label, looked up on first use and dropped in onStop, so the next lookup finds the view
     * again after a restart.
     */
    private TextView timeCurrentView;

    /**
     * Visibility phase of the blinking time label; each blink run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Handler created with the activity, used to post track-info results and error runnables back
     * to its looper.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast reused by showToast, so a new message replaces the text shown instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * One-shot auto-play request. autoPlayTrack, read from the launch intent, names an index and
     * takes precedence; autoPlayPending asks for track 0. Both are cleared once the playlist and
     * service are both present, whether or not playback started.
     */
    private boolean autoPlayPending;

    private int autoPlayTrack = -1;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Sentinel shared by pendingRequestCode and pendingItemId to mean no sound request is in
     * flight.
     */
    private static final int UNASSIGNED_REQUEST_CODE = -1;

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3 so onActivityResult can recognise the return.
     */
    private static final int SET_SOUND_REQUEST_CODE = 50;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Colour applied to the play, pause and stop tints and the title and time text;
     * applyToolbarColor overwrites it from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;

    /**
     * Accent derived from the toolbar theme, falling back to accentColor; written by
     * applyToolbarColor.
     */
    private int tintColor = -536870913;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingAction;

    /**
     * Station id looked up once in onCreate; the share actions use its name as fallback text.
     */
    int defaultTitleId = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while the track-info result dialog is meant to be on screen; the OK and cancel handlers
     * clear it, and it is saved so a recreated activity knows a dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied after the
     * description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track-info dialog. showTrackInfo writes them, onPrepareDialog renders
     * them, and an empty or null value hides the matching section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value restored from state makes onCreate treat
     * track info as pending.
     */
    AudioItem pendingTrack;

    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last stream URI that hasNewHtml compares against. volatile makes writes from one thread
     * visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * Title view, looked up lazily. Setting it to null (in playTrackAt and onStop) also tells
     * updatePlaybackUi to pull the now-playing text again on its next call.
     */
    private TextView trackTitleView;

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int itemType) {
        int stringId;
        switch (itemType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Lower-cases the literal, so this returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the pending sound request, then asks the user to allow writing system settings. On
     * OK it opens the system screen, whose return reaches onActivityResult with
     * SET_SOUND_REQUEST_CODE, and that resumes through setSoundWithPermission. Any other button or
     * a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI lets the settings screen open directly on this
                                // app's toggle.
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent, SET_SOUND_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // The negative button and any other value fall through to the same
                                // reset, so only an explicit OK keeps the request alive.
                                pendingRequestCode = UNASSIGNED_REQUEST_CODE;
                                pendingItemId = UNASSIGNED_REQUEST_CODE;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = UNASSIGNED_REQUEST_CODE;
                        pendingItemId = UNASSIGNED_REQUEST_CODE;
                    }
                });
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED; a read-only or removed card counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs a chain of checks and stops at the first failure with a toast: storage mounted,
     * playlist present, index valid, item not a live stream, and telephony present when a ringtone
     * is asked for. Only when every check passes does it hand the item, its folder and the sound
     * type to SetRingtoneService, which does the actual work.
     */
    private void setSoundFromItem(int id, int itemType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // getItem is only called for an index the playlist accepts; any other id leaves
        // selectedItem null and shows the error toast.
        AudioItem selectedItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file that could be set as a sound.
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds pass this check on devices
        // without a phone.
        if (!this.hasTelephony() && itemType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", itemType);
        startService(serviceIntent);
    }

    /**
     * "Playing" counts only when the service is playing this activity's playlist; otherwise play
     * is shown even if other audio runs. Play and pause swap visibility, so exactly one of them
     * appears whenever both views exist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThis = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (playingThis) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * These codes double as runtime-permission request codes and as the stored pendingRequestCode;
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Carry a sound request across the asynchronous dialog, settings screen or permission prompt;
     * every outcome path resets both to the sentinel.
     */
    private int pendingRequestCode = UNASSIGNED_REQUEST_CODE;
    private int pendingItemId = UNASSIGNED_REQUEST_CODE;

    /**
     * Persists the list scroll position plus the playback state and current index into this
     * activity's private preferences. It runs from onPause and before a manual refresh, and uses
     * commit, which writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, so position 0 is stored instead.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Scrolls to the position saved by savePlaybackState, or 0 if none was saved;
     * updatePlaylistAdapter calls it after each adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On connect, takes the service from the binder, refreshes the UI, and reconciles playlists. A
     * service with no playlist or an empty one receives ours; a service already holding the same
     * list lends us its instance so index and state match. After that, any pending auto-play is
     * carried out.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // set the UI state based on the play state of the service...
                updatePlaybackUi();
                // Resume blinking the time label when the service is paused on this playlist.
                if (audioService != null && isPlayingPlaylist()) {
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An empty service playlist is treated like a missing one, so the activity's
                    // list is installed.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // Adopting the service's instance keeps its current index and playback
                        // state in the rows; when the lists differ, the service keeps playing its
                        // own list untouched.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    boolean reloaded = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play is allowed when the service is stopped, or when it is paused on a
                    // different list. Example: paused on this same list gives reloaded=true and
                    // canAutoPlay=false, so the user's paused track is kept.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !reloaded);
                    // Both auto-play flags are cleared even when playback was not allowed, so a
                    // later reconnect does not fire again.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService still holds the last reference.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            // Takes the cache service from the binder, marks it bound, and names the cache files
            // it should use, setting the current cache before asking for the per-screen cache to
            // be loaded.
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.ensureLoaded("Radio177362_cache.dat");
            }

            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // A disconnect drops any queued cache action along with the binding.
                pendingAction = null;
            }
        };

    /**
     * Translates playback broadcasts into UI updates. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another screen's playback leaves this one
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on null or on any other string.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its title, show pause, stop blinking with the
                    // label visible, and reset the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // The seek bar is looked up lazily here; onStop clears it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blank the title after a stop unless it already shows the no-track text,
                        // which is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi also schedules the one-second progress updates while
                        // playing.
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts blinking the time label.
                        updatePlayButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Redraw all rows so the playing and paused markers follow the new state.
                RecyclerView.Adapter rva = playlistView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position drives both the seek bar and the time text; without a seek
                    // bar only the text is updated.
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no_track. Example:
                // "Song A" while stopped and the title shows "Song B" gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null message leaves the title
                // unchanged.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks up the time label on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Copies the service position into the seek bar and time label, showing 0:00 when the position
     * is -1. While the service keeps playing it re-posts itself one second later on the same view,
     * so updates stop by themselves once playback stops.
     */
    private Runnable progressUpdater =
        new Runnable() {
            public void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar == null) {
                    int pos = audioService.getPosition();
                    if (pos == -1) {
                        setTimeText("0:00");
                    }
                    else {
                        setTimeText(TimeFormatter.format(pos));
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos == -1) {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Each run flips the time label between VISIBLE and INVISIBLE; INVISIBLE keeps the label's
     * space, so the layout does not jump while blinking.
     */
    private BlinkController blinkRunner =
        new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Marks the index as current, then fetches the item through the adapter. With an item and a
     * service, it hands the playlist over and sends a play command carrying the index through
     * startService, so playback does not depend on the binding. If not yet bound it binds, and the
     * connection callback refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                this.startService(playIntent);

                // Dropping the cached title view makes the next updatePlaybackUi pull the new
                // now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, only when it plays this playlist. The
     * title is pulled only while trackTitleView is null, so later calls keep text that came from
     * broadcasts. A playing service also schedules progressUpdater one second ahead.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos == -1) {
                    setTimeText("0:00");
                }
                else {
                    setTimeText(TimeFormatter.format(pos));
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                   timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private ShuffleMode getShuffleMode() {
        // Precedence: the saved "PLAYLIST_MODE" preference, then the local playlist, then the
        // service, then SEQUENTIAL. A stored value must be a valid ShuffleMode name or valueOf
        // throws.
        ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Named preference file shared with any code using the same name, unlike getPreferences, which
     * is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
            "com.elnovan.montreal.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, persists it for the next start, and
     * toasts the message if one is given; the menu callers pass null to stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * The service's playlist may be a different object from the local one, so the mode is written
     * to both before it is persisted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * Asks the playlist manager to load the saved JSON, passing the maximum age allowed. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.elnovan.montreal.Radio177362.PlaylistManager.action.LOAD",
            null,
            this,
            Radio177362_PlaylistManager.class);
        intent.putExtra(
            "com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177362_playlist.json");

        intent.putExtra(
            "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Builds a skeleton playlist (id, source, modes, owning class) and places it in the manager's
     * static slot before starting the EXPAND service. The intent names the resource arrays to
     * expand from and asks for the result to be saved. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.elnovan.montreal.Radio177362.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio177362_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        // The playlist id doubles as the folder name used by the directly built playlist in
        // onCreate.
        expander.id = "Radio177362/radio_playlist_629644_504518_177362";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = this.getClass().getName();

        Radio177362_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177362_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177362_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177362_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177362_track_types);

        intent.putExtra(
            "com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177362_playlist.json");

        intent.putExtra(
            "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves what sits in its static slot, so the current playlist is placed there
     * before the SAVE command starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.elnovan.montreal.Radio177362.PlaylistManager.action.SAVE",
            null,
            this,
            Radio177362_PlaylistManager.class);
        intent.putExtra(
            "com.elnovan.montreal.PlaylistManager.extra.FILENAME",
            "Radio177362_playlist.json");

        Radio177362_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already plays a list that matches the current one, the index remap is
        // skipped. Otherwise the remap runs only when the service list is the same playlist as the
        // new one; for an unrelated list the method returns and the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.matches((Object)playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept if the item there is still the service's
                    // current item. Otherwise the item is searched in the new list, by item first
                    // and then by URI. Example: a service on index 4 whose item now sits at 2 in
                    // the reloaded list makes newIndex 2.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, or one the new list does not accept, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copy the live playback state so the adapter draws the correct row markers.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies playlist manager results. Loaded or expanded lists replace `playlist`, get the saved
     * repeat and shuffle modes, are synced into the service, and refresh the adapter. A missing
     * saved list triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced, so it compares the service's list
                // against the old local list: true when the service has no list or is on the
                // previous version of this one.
                boolean playlistChanged = audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                           audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeat = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                ShuffleMode mode = getShuffleMode();

                Playlist loadedPlaylist =
                    Radio177362_PlaylistManager.getLoadedPlaylist();

                // Saved user modes override whatever modes the loaded file carried.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    // The loaded list is saved again right away.
                    savePlaylist();

                    // The service receives the new list only if it was on the old version or had
                    // none.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion path mirrors the load path, but does not save (the expand request
                // already asked for that) and stops the refresh animation even when no playlist
                // came back.
                boolean playlistChanged = audioService != null &&
                                          (audioService.getPlaylist() == null ||
                                           audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeat = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                ShuffleMode mode = getShuffleMode();

                Playlist loadedPlaylist =
                    Radio177362_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expansion error changes
                // the UI, by ending the refresh animation.
                String error = intent.getStringExtra(
                    "com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs the playlist in the RecyclerView, creating the adapter on first use and swapping
     * the list later, then restores the scroll position. It also runs any pending auto-play with
     * the same rules as the service connection, because auto-play needs both the playlist and the
     * service, and whichever becomes ready second triggers it.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio177362));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean reloaded = this.playlist.isSameAs(currentPlaylist);
                // A stopped service plays the requested index; a service paused on this same list
                // keeps its paused track.
                if (audioService.isStopped()) {
                    // stopped, play the selected item
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    // paused on another playlist, play the new selection
                    if (!reloaded) {
                         playTrackAt(autoPlayTrack);
                    }
                }
                // Cleared in all cases here, so auto-play is attempted at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean reloaded = this.playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped()) {
                    // stopped, play the first item
                    playTrackAt(0);
                }
                else if (audioService.isPaused()) {
                    // paused on another playlist, play the new first item
                    if (!reloaded) {
                        playTrackAt(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the request, then makes sure external-storage write permission is held. Without it, a
     * rationale dialog or a direct request is shown, and the answer arrives in
     * onRequestPermissionsResult under the same code. With it, the sound is set right away for the
     * stored item and the pending state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored code is used as the permission request code, so
                                    // the result callback can tell which sound type was asked for.
                                    ActivityCompat.requestPermissions(
                                        Radio177362.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = UNASSIGNED_REQUEST_CODE;
                                    pendingItemId = UNASSIGNED_REQUEST_CODE;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = UNASSIGNED_REQUEST_CODE;
                            pendingItemId = UNASSIGNED_REQUEST_CODE;
                        }
                    });
            }
            else {
                final int finalRequestCode = requestCode;
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    finalRequestCode);
            }
        }
        else {
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_PERMISSION_REQUEST_CODE: {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = UNASSIGNED_REQUEST_CODE;
            pendingItemId = UNASSIGNED_REQUEST_CODE;
        }
    }

    /**
     * Both buttons share the click handler, which tells them apart by `which`; dismissing with
     * back or an outside touch goes to the cancel handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177362_activity_title);
    }

    /**
     * Delegates to the shared checker with the "material" theme key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string-array resource.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Wires the controls and the RecyclerView, restores rotation state, reads the launch flags,
     * then gets a playlist. It builds one directly when the track arrays are not expandable;
     * otherwise it asks the manager, unless the manager is already busy and its broadcast will
     * deliver the result. It finishes with volume, ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177362_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // Setting the inflated id to -1 lets the inflated controls keep the ids from their own
            // layout, which the lookups below rely on.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(-1);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // All three buttons share onClick, which dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = ((ImageButton)this.findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when only the adapter
        // contents change.
        this.playlistView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = StationNames.getStationId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Track info counts as pending when the dialog was showing or a fetch was in flight;
            // this later picks the playlist load age.
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfoName);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(LastHtmlName);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoName);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleName);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumName);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistName);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearName);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastName);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionName);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYName, 0);

            statusText = savedInstanceState.getString(CurrentStatusName);
            if (statusText != null) {
                // Restores the title before any broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(StartProgressWhenActionReadyName);
            needRefresh = savedInstanceState.getBoolean(NeedRefreshActionName);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableName);
        }

        // Read intent flags
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                "AutoPlayTrack",
                -1);

            fromNotification = intent.getBooleanExtra(
                "fromNotification",
                false);
        }

        // Only a fresh launch that did not come from the notification auto-plays; a recreation
        // after rotation or a tap on the notification resumes whatever is playing.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio177362_PlaylistManager.isLoadingOrExpanding(this)) {
            PlaylistExpander expander;

            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio177362_track_types,
                R.array.Radio177362_track_files);
            // An expandable playlist is loaded from the saved file, allowing an age of 86400000 ms
            // (24 hours). 0 is passed while a track-info dialog is shown or pending.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, so the adapter can be filled right away.
                expander = new PlaylistExpander(this);
                String folder = "Radio177362/radio_playlist_629644_504518_177362";
                expander.id = folder;
                PlaylistExpander tracks = expander.addTracks(
                    this,
                    R.array.Radio177362_track_files,
                    R.array.Radio177362_track_titles,
                    R.array.Radio177362_track_descriptions,
                    R.array.Radio177362_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                tracks.className = this.getClass().getName();

                playlist = tracks.build();

                updatePlaylistAdapter();
            }
        }
        else {
            // The manager is already working and its broadcast will deliver the list. Only a fresh
            // start recomputes expandability, because a recreation restored it from state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    Radio177362.this,
                    R.array.Radio177362_track_types,
                    R.array.Radio177362_track_files);
                needRefresh = playlistExpandable;
            }

            // Resume the refresh spinner for an expansion still running from before the
            // recreation.
            if (Radio177362_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take its colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With -1, reads the text colour of the toolbar theme into accentColor; if the theme attribute
     * cannot be resolved, accentColor keeps its previous value. Any other value is used directly.
     * tintColor then takes the theme's accent, falling back to accentColor, and accentColor tints
     * the controls and text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = R.attr.toolbar_theme;
            int idx = ThemeUtils.resolveAttr(this, attr);
            if (idx != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, idx));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        tintColor = accentColor;

        int attr = R.attr.toolbar_theme;
        int idx = ThemeUtils.resolveAttr(this, attr);
        if (idx != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, idx), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Collapses the refresh action view if the menu exists, and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Before the menu is created the start is deferred through startProgressPending;
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressPending = true;
        }
        else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the last stored offset is kept and not written. Null strings are stored as null and come
     * back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GettingTrackInfoName, pendingTrack);
        }

        outState.putString(LastHtmlName, lastHtml);
        outState.putBoolean(ShowingTrackInfoName, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYName, trackInfoScrollY);
            }
        }

        outState.putString(TrackInfoTitleName, trackInfoTitle);
        outState.putString(TrackInfoAlbumName, trackInfoAlbum);
        outState.putString(TrackInfoArtistName, trackInfoArtist);
        outState.putString(TrackInfoYearName, trackInfoYear);
        outState.putString(TrackInfoShoutcastName, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionName, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyName, startProgressPending);
        outState.putBoolean(NeedRefreshActionName, needRefresh);
        outState.putBoolean(PlaylistIsExpandableName, playlistExpandable);
        outState.putString(CurrentStatusName, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * When coming back to an expandable playlist, checks the manager's recorded status: a finished
     * expansion is expanded again, and a saved list is reloaded if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Radio177362_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services once, guarded by the flags so a pending bind is not repeated, and
     * registers the three local receivers only while their fields are null. onStop unregisters
     * them and sets them back to null, keeping registrations balanced. The final refresh covers a
     * service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.elnovan.montreal.audio.action.START",
                null,
                this, AudioService.class);
            // The start intent tells the service the player type before the connection is made.
            bindIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds both services, and unregisters every receiver.
     * Cached views are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177362_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Both services are unbound under the playback-service flag, mirroring the paired
            // bindService calls in onStart.
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and clears the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * A background of -1 leaves the controls' colour alone; the foreground is forwarded, where -1
     * again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * On return from the write-settings screen, a granted setting with a full pending request
     * continues into the storage-permission step; a refusal drops the request. The result is
     * passed to the superclass in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_SOUND_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != UNASSIGNED_REQUEST_CODE && pendingItemId != UNASSIGNED_REQUEST_CODE) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = UNASSIGNED_REQUEST_CODE;
                pendingItemId = UNASSIGNED_REQUEST_CODE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked; an empty array, as for an interrupted request, sets
     * nothing. The pending request is cleared after every result, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = UNASSIGNED_REQUEST_CODE;
        pendingItemId = UNASSIGNED_REQUEST_CODE;
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts the
     * current index, or 0 without a playlist. Pause and stop go to the service. Previous and next
     * go to the service when it plays this list, or otherwise only move the local selection.
     * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // Without a local playlist, track 0 is requested.
                playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // When not playing this list, previous only moves the local current index, and the
            // rows are redrawn to show it.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter rva = playlistView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter rva = playlistView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The cycle starts from the saved preference, defaulting to OFF, so it continues
            // correctly after a restart.
            RepeatMode repeat = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
            switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist index, as added in
     * onCreateItemContextMenu and read back in onContextItemSelected.
     */
    private static final int RingtoneMenuGroup = 1;
    private static final int NotificationMenuGroup = 2;
    private static final int AlarmMenuGroup = 3;
    private static final int ShareMenuGroup = 4;
    private static final int TrackInfoMenuGroup = 6;
    private static final int PlayMenuGroup = 11;
    private static final int DownloadMenuGroup = 12;
    private static final int CancelMenuGroup = 13;
    private static final int AddMenuGroup = 14;
    private static final int PlayAllMenuGroup = 15;
    private static final int PauseMenuGroup = 16;
    private static final int StopMenuGroup = 17;
    private static final int ResetMenuGroup = 18;
    private static final int DeleteMenuGroup = 19;

    /**
     * Adds entries for the row at `index`, using the index as each item id. Track info is offered
     * only when the item exists. Ringtone needs both its flag and telephony; notification, alarm
     * and share need only their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                TrackInfoMenuGroup,
                index,
                0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(
                RingtoneMenuGroup,
                index,
                0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(
                NotificationMenuGroup,
                index,
                0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(
                AlarmMenuGroup,
                index,
                0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(
                ShareMenuGroup,
                index,
                0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Before API 23 no runtime grant for system settings exists, so this returns true; from API 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Routes a context action by its group, using the item id as the playlist index; -1, or an
     * unknown group, is passed to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TrackInfoMenuGroup: {
                // The progress dialog's onPrepareDialog starts the fetch for pendingTrack.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(TrackInfoProgress);
                    }
                }
                break;
            }
            case RingtoneMenuGroup: {
                // Two-step permission: on API 23 and later write-settings access is secured first,
                // then storage access in setSoundWithPermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case NotificationMenuGroup: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case AlarmMenuGroup: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case ShareMenuGroup: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            // Falls back to naming the default station when no description could
                            // be built.
                            if (message.length() == 0) {
                                String defaultStationName = StationNames.getName(this, defaultTitleId);
                                message = getString(R.string.listening_to, defaultStationName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case PlayMenuGroup: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    // Plays a downloadable file by downloading it first: a PendingIntent carrying
                    // the play command (index, playlist id, manager prefix, optional title, and a
                    // nested intent to reload the playlist) is handed to the cache, so playback
                    // starts once the download is done.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int audioId = IdGenerator.next();

                        Playlist playlist1 = playlist;
                        String title = item1.title;

                        Intent audioIntent = new Intent(
                            "com.elnovan.montreal.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        audioIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null) {
                            audioIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist1.id);
                        }
                        audioIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177362_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio177362_PlaylistManager.createLoadIntent(
                            this,
                            "Radio177362_playlist.json");

                        audioIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(
                            this,
                            audioId,
                            audioIntent,
                            0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // command with auto-play on carries the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, pi);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent(
                                        "com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DownloadMenuGroup: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Plain download without auto-play, via the bound service if there is one
                        // or via a service command otherwise.
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                new Intent(
                                    "com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }
            case CancelMenuGroup: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case AddMenuGroup:
            case PlayAllMenuGroup: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PauseMenuGroup: {
                // Pause and stop apply only to the row the service is currently playing from this
                // list.
                if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(controlIntent);
                }
                break;
            }
            case StopMenuGroup: {
                if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(controlIntent);
                }
                break;
            }
            case ResetMenuGroup: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track both playback and stored progress are reset;
                    // for any other row only the cached progress returns to 0, and that needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter rva = playlistView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DeleteMenuGroup: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE command is sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                        else {
                            Intent cacheIntent =
                                new Intent(
                                        "com.elnovan.montreal.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onItemClick(int id) {
        // A negative id stands for a click without a valid row and is ignored.
        if (id < 0) {
            return;
        }

        playTrackAt(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Null until the menu is built, or while the refresh entry is removed; startRefreshAnimation
     * defers in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflates the menu, shows share as an action or removes it, and keeps refresh only for an
     * expandable playlist, replaying a deferred spinner. It finishes through the superclass
     * overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base-class overload with the inflater finishes the menu; false is passed through as
        // its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu and returns true for handled items. The shuffle items leave handled
     * false, so the superclass also sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode mode;
        RepeatMode repeat;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    AudioService us = audioService;
                    Intent controlIntent =
                        new Intent(
                            us.getStopAction(), null, this,
                            us.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so it can be restored after the refreshed
                // list arrives.
                savePlaybackState();
                handled = true;

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                handled = true;

                // Share text prefers the service's now-playing text (ignoring the no-track text)
                // followed by the stream URI for remote items. Without a service track it
                // describes the local current item. With neither, it names the default station.
                // Example: "Song" on a remote URI gives the listening_to text for "Song", a space,
                // then the URI.
                String result = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        result = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (result.length() > 0) {
                            result += " ";
                        }
                        result += track.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        result = describeTrack(currentItem);
                    }
                }

                if (result.length() == 0) {
                    String defaultStationName = StationNames.getName(this, defaultTitleId);
                    result = getString(R.string.listening_to, defaultStationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, result);
                startActivity(shareIntent);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are ignored until a playlist exists.
                if (playlist != null) {
                    repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, appends the URI for
     * remote items, and falls back to the URI alone when there is no title. The result is wrapped
     * in the listening_to string. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The local named genre holds the item's year field.
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Empty or null messages are skipped; the single Toast is created on first use.
     */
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
     * Gate for most UI updates: true only when a service is present and its playlist is the same
     * as the local one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For the result dialog it fills the title and shows
     * each section (heading, divider, text) only when its value is non-empty. For the progress
     * dialog it starts the fetch suited to the item: stream metadata, an asset file, or a remote
     * file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TrackInfoDialog) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View spacer;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title is replaced with the no-title text rather than hidden.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                 : getString(R.string.track_has_no_title));
                }

                spacer = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                spacer = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                spacer = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                spacer = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                spacer = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);

                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; before layout the content height is unknown and the
                            // offset could not be applied.
                            scroll.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TrackInfoProgress) {
            if (pendingTrack != null) {
                AudioItem item = pendingTrack;

                // A live stream is queried again only when its URI differs from the last one
                // recorded; otherwise an empty info block is shown at once without a fetch.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        StreamTrackListener listener =
                            new StreamTrackListener(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        TrackInfo2 emptyInfo = TrackInfo2.empty();
                        final AudioItem realItem = item;

                        showTrackInfo(realItem, emptyInfo);
                    }
                }
                else {
                    pendingTrack = item;
                    Radio177362TrackLoadCallback listener =
                        new Radio177362TrackLoadCallback(this, item);
                    // Assets are opened from the playlist folder. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetManager manager = getAssets();
                        AssetFileDescriptor fd = null;
                        try {
                            String trackFileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFileName;
                            if (folder == null || "".equals(folder)) {
                                assetFileName = trackFileName;
                            }
                            else {
                                assetFileName = folder + "/" + trackFileName;
                            }

                            fd = manager.openFd(assetFileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                final AudioItem localItem = item;
                                handler.post(
                                    new AssetErrorRunnable(this, localItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending item, for instance after a cancel followed by recreation, posts a
                // runnable that clears the track state.
                if (handler != null) {
                    handler.post(new ClearTrackRunnable(Radio177362.this));
                }
            }
        }
    }

    /**
     * The framework calls this once per dialog id and reuses the dialog until removeDialog. OK or
     * cancel on the result dialog clears showingTrackInfo. Cancelling the progress dialog stops
     * the fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TrackInfoDialog: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            }
            case TrackInfoProgress: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;

                                removeDialog(TrackInfoProgress);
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

    /**
     * Clears the fetch state at once, then posts the UI work to the handler. The posted code
     * closes the progress dialog, stores the texts the result dialog renders, and opens it. Empty
     * info, compared by reference to TrackInfo2.empty(), shows only the item title and
     * description.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            final AudioItem localItem = item;
            final TrackInfo2 localInfo = info;
            handler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(TrackInfoProgress);

                        String shoutcast;
                        if (localInfo == null || localInfo == TrackInfo2.empty()) {
                            trackInfoTitle = localItem.title;
                            shoutcast = "";
                        }
                        else {
                            String sep = System.getProperty("line.separator");

                            if (localInfo.getSongTitle().length() > 0) {
                                // A known song title goes under the station title after two line
                                // separators.
                                trackInfoTitle = localItem.title + sep + sep + localInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = localItem.title;
                            }

                            // A non-zero status reads as online; listener counts, peak, maximum
                            // and bitrate follow on separate lines.
                            shoutcast = getString(localInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                            shoutcast += sep +
                                         getString(R.string.metadata_current_listeners, localInfo.currentListeners, localInfo.uniqueListeners);
                            shoutcast += sep + getString(R.string.metadata_peak_listeners, localInfo.peakListeners);
                            shoutcast += sep + getString(R.string.metadata_max_listeners, localInfo.maxListeners);
                            shoutcast += sep + getString(R.string.metadata_bitrate, localInfo.bitrate);
                        }

                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = localItem.description;
                        // A new result starts at the top of the dialog.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TrackInfoDialog);
                        hasNewHtml(localItem.uri);
                    }
                });
        }
    }

    /**
     * True for any non-null value that differs from lastHtml; null counts as nothing new.
     */
    private boolean hasNewHtml(String html) {
        if (html == null || html.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Seek bar; the Stopped handler looks it up, and onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback state, then redraws the list if anything changed. `activity` must be
     * assigned before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177362 activity;

        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Items queued for download are started only when this reports a mobile
                // connection.
                boolean mobile = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    boolean sameList =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem track = null;
                    if (sameList) {
                        track = activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist playing, the per-item match only matters together
                        // with sameList, which is false here.
                        track = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean samePlaylistItem = item.isSameAs(track);

                            // An item flagged as downloaded keeps the flag only if its file
                            // exists; otherwise the flag is cleared.
                            if (activity.audioCacheService.isDownloaded(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    // A downloaded item keeps its flag only when its file still
                                    // exists on disk.
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        keepFile = true;
                                    }

                                    if (!keepFile) {
                                        activity.audioCacheService.setItemDownloaded(id, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    // An item whose state says DOWNLOADED but lacks the flag is
                                    // flagged if its file exists, or reset to NONE if it does not.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean isItemDownloaded = false;

                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            isItemDownloaded = true;
                                        }

                                        if (isItemDownloaded) {
                                            activity.audioCacheService.setItemDownloaded(id, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(id, CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheState status = cacheItem.state;
                                if (mobile && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheState.PLAYING ||
                                         status == CacheState.STREAMING) {
                                    if (!sameList || !samePlaylistItem) {
                                        activity.audioCacheService.setItemStatus(id, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (sameList && samePlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(id, CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(id, CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(id, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips items whose
                    // records already agree with the disk.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.isDownloaded(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        keepFile = true;
                                    }

                                    if (!keepFile) {
                                        activity.audioCacheService.setItemDownloaded(id, false);
                                    }
                                    else {
                                        continue;
                                    }
                                    updated = true;
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean isItemDownloaded = false;

                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        isItemDownloaded = true;
                                    }

                                    if (isItemDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(id, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unpack it from the untyped AsyncTask result.
            return Boolean.valueOf(updated);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter rva = activity.playlistView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }

}
