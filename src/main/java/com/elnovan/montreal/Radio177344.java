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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and, through the PlaylistAdapter built in
 * refreshList, as both the row click listener and the row context-menu listener.
 */
public class Radio177344 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable consults it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityThemeChecker navigationHelper = new AndromoActivity.ActivityThemeChecker();
    private static boolean initialized = true;

    /**
     * Managed dialog ids for showDialog: GET_INFO_FOR_ASSET_DIALOG is the indeterminate progress
     * dialog whose onPrepareDialog starts the metadata fetch, and SHOW_TRACKINFO_DIALOG displays
     * the result that showTrackInfo stores in the track fields.
     */
    private static final int GET_INFO_FOR_ASSET_DIALOG = 3;
    private static final int SHOW_TRACKINFO_DIALOG = 2;

    /**
     * Extra keys for intents sent to the audio service; TRACK_INDEX is the playlist position to
     * start, and wherever PLAYER_TYPE is set in this class its value is 3, the same value assigned
     * to audioService.playerType.
     */
    private static final String INTENT_EXTRA_TRACK_INDEX = "com.elnovan.montreal.extra.TRACK_INDEX";
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.elnovan.montreal.extra.PLAYER_TYPE";

    /**
     * Permission request codes that also name the kind of pending sound request; assignSound
     * receives types 1, 2 and 4 for them respectively, which getSoundTypeName turns into the
     * ringtone, notification and alarm labels.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * parked sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Maximum age of the cached playlist: one day.
    private static final long CACHE_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * The sound request kind and playlist position parked while a permission dialog, the settings
     * screen or the runtime permission prompt is open; -1 in either means nothing is pending, and
     * every completion or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast, so repeated shuffle or repeat taps replace one message instead of
     * queuing several.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text; applyToolbarTheme replaces this initial value with the
     * theme's text colour or the swatch colour.
     */
    private int iconColor = -536870913;
    /**
     * Background for the music controls bar, kept from the last onToolbarSwatchReady call that
     * supplied a real colour.
     */
    private int toolbarColor;
    /**
     * Derived from the toolbar theme's accent with iconColor as the fallback, recomputed on every
     * applyToolbarTheme call.
     */
    private int accentColor = -536870913;

    /**
     * Set up in onCreate before refreshList or playTrack can run, both of which read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown and handed to the service; null until the resource build or a load or expand
     * broadcast supplies it, and replaced by the service's own object when playerConnection finds
     * they are the same playlist.
     */
    private Playlist playlist;

    /**
     * True from playerConnection's connect callback until onStop unbinds or the service
     * disconnects; onStop unbinds both connections only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Cleared in onDestroy rather than on disconnect, so it can outlive a disconnection; each use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and dropped in onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when a bind is requested so onStart does not bind twice while a connection is still
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Tracks the cache connection separately from serviceBound, although both connections are
     * unbound together in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so a running sync stops between items.
     */
    private Radio177344.CacheSyncTask cacheTask;
    private CacheBinding cacheHelper;

    /**
     * Listens for SetRingtoneService result broadcasts; registered and dropped alongside
     * audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Gates for the ringtone, notification and alarm entries; they start false, and both
     * onCreateItemContextMenu and onContextItemSelected consult them, so while false neither the
     * menu items nor their actions appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-row share entry; showShareAction decides whether
     * onCreateOptionsMenu pins the toolbar share action to the bar or removes it.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Looked up lazily on first use; onStop nulls seekBar and titleView so the next use finds the
     * current views again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;

    /**
     * Found in onCreate and wired to onClick; updatePlayButtons swaps the visibility of play and
     * pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the track-info dialog is showing; saved in instance state, and on restore it
     * makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on every blinker tick to alternate the time text between visible and invisible while
     * paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so its posts run on the main thread; used to
     * change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Raised in onRetainCustomNonConfigurationInstance during a configuration change and lowered
     * in onPause.
     */
    private boolean configChanging;

    /**
     * Receives load, expand, save and error broadcasts from Radio177344_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; when true the
     * playlist goes through the manager service for loading, saving on stop and reloading on
     * restart.
     */
    private boolean playlistExpandable;

    /**
     * Records that a refresh animation was requested before refreshItem existed;
     * onCreateOptionsMenu starts it once the item is available, and the flag survives rotation in
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null before the menu is created or when the refresh action was removed; the animation
     * helpers check it.
     */
    private MenuItem refreshItem;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * refreshList or playerConnection, whichever first finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks for track 0 to play once when the activity starts without saved state and not from a
     * notification; like autoPlayTrack it waits until both the playlist and the service exist.
     */
    private boolean shouldAutoPlay;

    /**
     * Station id from StationNames, used to name the station in share text when no track label is
     * available.
     */
    int fallbackTitle = -1;

    // Used in onCreateDialog().
    private View trackInfoView;
    /**
     * Track-info dialog contents: showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across rotation, and onPrepareDialog writes them into trackInfoView; scrollY is the
     * description scroll offset to restore.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int scrollY;

    // Used in onPrepareDialog().
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream info fetch last reported an error, so isNewHtml skips fetching it again. It
     * is written from the StreamInfoTask error callback and read on the main thread, and volatile
     * keeps the write visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText, kept even when the view is missing so it can be saved and
     * compared against the no_track string.
     */
    private String statusText;


    // --------------------------------------------------------------------


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Analytics category reported for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177344_activity_title);
    }


    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    // Radio playlists never show video.
    private static boolean hasVideo() { return false; }


    // Radio playlists are always streamed.
    private static boolean isStream() { return true; }


    /**
     * Constant true for radio playlists.
     */
    private static boolean showsNowPlayingText() { return true; }


    // The download cache is disabled for radio playlists.
    private static boolean isCacheEnabled() { return false; }


    /**
     * Records the text first so it survives in statusText even when the title view is not inflated
     * yet.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Looks up the time view lazily and does nothing when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeView == null) { timeView = (TextView)findViewById(R.id.time_current); }
        if (timeView != null) {
            timeView.setText(text);
        }
    }


    /**
     * Pause shows only when the caller says playback is running and the service holds this
     * playlist; otherwise play shows. For example, with the service playing another playlist,
     * isPlaying true still gives play visible and pause gone.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Compares playlists only, not playback state: true when the service is bound and its playlist
     * isSameAs this one, whether that playlist is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * External storage must report MEDIA_MOUNTED for assignSound to proceed.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which blocks ringtone assignment.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Before API 23 there is no separate grant, so the check passes; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    /**
     * Needs a bound cache service and a non-empty name, then checks the path the cache service
     * maps that name to; CacheSyncTask uses it to find cache entries whose files are gone.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getFilePath(filename)).exists();
    }


    /**
     * First step of the sound chain on API 23 and later when settings are not writable: park the
     * request, explain in a dialog, then open the system screen; onActivityResult continues into
     * requestStoragePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestExtra) {
        Radio177344.this.pendingRequestCode = pendingRequestCode;
        Radio177344.this.pendingRequestExtra = pendingRequestExtra;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Scopes the settings screen to this app's package so the user toggles the
                        // grant for this app.
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other value clear the parked request, as
                        // does cancelling the dialog below.
                        Radio177344.this.pendingRequestCode = -1;
                        Radio177344.this.pendingRequestExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio177344.this.pendingRequestCode = -1;
                Radio177344.this.pendingRequestExtra = -1;
            }
        });
    }


    /**
     * Second step of the sound chain: with storage write already granted it calls assignSound at
     * once; otherwise it shows a rationale dialog or requests directly, and
     * onRequestPermissionsResult finishes with the request code equal to the sound kind.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestExtra) {
        Radio177344.this.pendingRequestCode = pendingRequestCode;
        Radio177344.this.pendingRequestExtra = pendingRequestExtra;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the parked field rather than the parameter; both hold the
                                // value stored at the top of this method.
                                ActivityCompat.requestPermissions(Radio177344.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio177344.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio177344.this.pendingRequestCode = -1;
                                Radio177344.this.pendingRequestExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio177344.this.pendingRequestCode = -1;
                        Radio177344.this.pendingRequestExtra = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to sound types 1, 2 and 4; for example an alarm
            // request for row 5 calls assignSound(5, 4).
            switch (pendingRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    Radio177344.this.assignSound(pendingRequestExtra, 1);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    Radio177344.this.assignSound(pendingRequestExtra, 2);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    Radio177344.this.assignSound(pendingRequestExtra, 4);
                    break;
                default:
                    break;
            }
            Radio177344.this.pendingRequestCode = -1;
            Radio177344.this.pendingRequestExtra = -1;
        }
    }


    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back
     * presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    /**
     * Only the first grant result is checked since each request asks for one permission; an empty
     * array, as on cancel, means nothing is assigned.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    assignSound(pendingRequestExtra, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    assignSound(pendingRequestExtra, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    assignSound(pendingRequestExtra, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset request code.
        pendingRequestCode = -1;
        // The reset runs after every result, including codes passed to the superclass.
        pendingRequestExtra = -1;
    }


    /**
     * Accepts only types 1, 2 and 4 and throws IllegalArgumentException for anything else; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(final int type) {
        final int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }


    /**
     * Checks run in order: storage mounted, playlist present, position valid, not a live stream,
     * and for ringtones a telephony-capable device; the first failure shows a toast. For example,
     * a ringtone request on a device whose phone type is PHONE_TYPE_NONE stops at the wifi toast,
     * while a notification sound on that device goes ahead.
     */
    private void assignSound(final int position, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != 1)) {
                        // Hands the item, its playlist folder and the sound type to
                        // SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and
                        // ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Radio177344.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The intent carries only the file name, so the playlist itself is passed through the
     * manager's static setLoadedPlaylist slot, set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elnovan.montreal.Radio177344.PlaylistManager.action.SAVE", null, this, Radio177344_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177344_playlist.json");
        Radio177344_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Sends a shell playlist carrying only id, modes and class name through the static slot, and
     * the resource ids of the four track arrays in the intent; the reply comes as
     * PLAYLIST_EXPANDED, where PlaylistManagerReceiver adopts the result and stops the refresh
     * animation.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elnovan.montreal.Radio177344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177344_PlaylistManager.class);

        // Same id string as the resource-built playlist in onCreate.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177344/radio_playlist_629644_504518_177344";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
        // a missing key gives OFF.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();

        Radio177344_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177344_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177344_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177344_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177344_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177344_playlist.json");

        // Asks the manager to save the expanded result under the same JSON file name used for
        // loading.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * The age limit goes to the manager as MAX_AGE_MILLISECS: onCreate passes one day normally and
     * 0 when restoring a shown or pending track-info dialog, and onRestart passes one day. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
     * resources instead.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.elnovan.montreal.Radio177344.PlaylistManager.action.LOAD", null, this, Radio177344_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177344_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    // Shows the refresh progress, or defers it until the refresh action exists.
    private void startRefreshAnimation() {
        final boolean deferred;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        // Saved in instance state, so a rotation during a refresh restarts the animation in the
        // next onCreateOptionsMenu.
        startProgressWhenReady = deferred;
    }


    /**
     * Also clears the deferred flag so a later menu creation does not restart a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * The first call with a list creates the adapter with this activity as click and context-menu
     * listener; later calls swap in the current playlist. It then restores the saved scroll row
     * and, once both playlist and service exist, consumes the pending auto-play request.
     */
    private void refreshList() {
        // If list has not been set up.
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177344));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reapplies the row saved by savePlaybackState, so a reload or rotation returns to the
        // same spot.
        restoreScroll();

        // Without a bound service the auto-play flags stay set; playerConnection repeats this
        // check when the service connects.
        if ((playlist != null) && (audioService != null)) {
            // If activity was started with an intent telling us to play a given track.
            if (autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, so this
                // branch does not interrupt a session on this playlist; for example a service
                // paused on this same playlist keeps its position and nothing new starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared even when playback was skipped, so auto-play of track 0 is attempted at most
            // once per fresh start.
            shouldAutoPlay = false;
        }
    }


    /**
     * Writes to the activity's own preferences from getPreferences, separate from the shared mode
     * file in getPrefs, and does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; when no row is fully visible, NO_POSITION is
            // stored as 0.
            final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (position != RecyclerView.NO_POSITION) ? position : 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Stores the playback state by enum name and the current index alongside
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreScroll() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE; every read of those modes in this class
     * goes through it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * The kept mode comes first; without one, the playlist's, then the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // valueOf throws if a stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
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
     * Applies the mode to both this playlist and whatever playlist the service holds, which may be
     * a different one, then persists it and toasts only a non-empty message; the options menu
     * passes null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // After playerConnection adopts the service playlist, this can be the same object as
        // playlist.
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the new shuffle mode to the user.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * The service receives the mode through setRepeatMode rather than through its playlist object;
     * this playlist and the preferences follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the new repeat mode to the user.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Sets the current index, takes the item from the adapter, and goes on only if both the item
     * and the service exist; the service then receives this playlist and a play intent carrying
     * the index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // Pass the reference to the playlist to the service.
            audioService.setPlaylist(playlist);

            // Every setPlaylist call in this class is paired with playerType 3.
            audioService.playerType = 3;

            // Clears the service's auto-play flag for a track the user started.
            audioService.setAutoPlay(false);

            // Tell the service to play.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(INTENT_EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Nulling the title view makes the next updateNowPlaying refill the now-playing text,
            // because it writes the title only while titleView is null.
            titleView = null;

            // Binds with the same play intent; once connected, playerConnection runs
            // updateNowPlaying itself.
            if (!serviceBound) {
                // Flag that we are in the process of binding to the service.
                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }


    // Keeps the service playlist in step with a newly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing changes without a bound service or a new playlist; when the service has no
        // playlist the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist that neither matches the current playlist nor isSameAs the
                // new one belongs to another list, and the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position into the new playlist: the service playlist's
                    // index if it still points at the service's current item, otherwise that
                    // item's index in the new list, otherwise the index of its URI.
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    // For example, if index 3 of the service playlist is no longer the service's
                    // current item and that item sits at index 5 of the new list, 5 is applied;
                    // with no current item the position becomes -1 and nothing is copied.
                    if ((currentPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        // If this fails try getting position from the AudioService.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newPlaylist.indexOf(currentItem);
                            // Try by URI if all else fails.
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // same state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached on every path that did not return, including when the service had no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Each item's id is the playlist position and its group id the action, as set up in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass, and every
     * handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // If position is valid.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Download and play.
                case 11: {
                    // Group 11 downloads the track and plays it afterwards, wrapping the play
                    // request in a PendingIntent given to the cache service.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per use keeps this PendingIntent from matching
                            // and reusing one made earlier with a different track.
                            final int requestCode = IdGenerator.next();

                            final Playlist tempList = playlist;
                            final String trackTitle = audioItem.title;

                            final Intent serviceIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, Radio177344.this, AudioService.class);
                            serviceIntent.putExtra(INTENT_EXTRA_TRACK_INDEX, position);
                            serviceIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
                            if (tempList != null) {
                                serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", tempList.id);
                            }
                            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177344_PlaylistManager.getPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.elnovan.montreal.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, for loading this playlist's file through the
                            // manager, travels with the play request as the PLAYLIST_LOAD_INTENT
                            // extra.
                            final Intent loadIntent = Radio177344_PlaylistManager.createLoadIntent(Radio177344.this, "Radio177344_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(Radio177344.this, IdGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                // PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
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
                // Download.
                case 12: {
                    // Group 12 downloads without playing; only downloadable, non-live items
                    // qualify, and the same bound-or-intent choice applies with AUTOPLAY false.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            final Intent intent;
                            if (cacheService == null) {
                                // Start the AudioCacheService and let it know we want to download the item.
                                intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                                intent = null;
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancel download.
                case 13: {
                    // Group 13 cancels a download and needs the bound cache service; without it
                    // nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Restart from the beginning.
                case 18: {
                    // Group 18 restarts from the start: if the row is the service's current track
                    // on this playlist, playback is reset; with a bound cache service the stored
                    // progress drops to 0 in either case, after which the rows redraw.
                    boolean listChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        final boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Play.
                case 14:
                // Groups 14 and 15 both play the row.
                case 15: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Pause.
                case 16: {
                    // Group 16 pauses only when the row is the service's current track on this
                    // playlist; group 17 below stops under the same rule, and other rows are
                    // ignored.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        final boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Delete download.
                case 19: {
                    // Group 19 deletes the cached copy, directly through a bound cache service or
                    // by starting it with a DELETE intent.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Set as alarm sound.
                case 3: {
                    // Groups 3, 2 and 1 set the alarm, notification or ringtone sound: where
                    // settings are not writable the write-settings step comes first, otherwise the
                    // storage permission step starts at once, and both paths end in assignSound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                }
                // Set as notification sound.
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                // Set as ringtone.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                // Share.
                case 4: {
                    // Group 4 shares the track label as plain text, falling back to the station
                    // name when the label is empty.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackLabel = getTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, StationNames.getName(this, fallbackTitle));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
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
                // Track info.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 6 parks the item and shows the progress dialog;
                            // onPrepareDialog starts the fetch from pendingItem.
                            pendingItem = audioItem;
                            showDialog(GET_INFO_FOR_ASSET_DIALOG);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * A color of -1 means take the text colour of the toolbar theme; any other value is used as
     * is. If the theme attribute resolves to 0, iconColor keeps its previous value.
     */
    private void applyToolbarTheme(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        // Accent starts as the icon colour and is replaced by the theme's accent when a toolbar
        // theme exists.
        accentColor = iconColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), iconColor);
        }

        // The same tint goes to the play, pause and stop icons and to the title and time text.
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(iconColor);
        }
        final TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(iconColor);
        }
        final ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Receives the colours picked for the toolbar; a toolbarColor of -1 leaves the controls
     * background alone, and color goes to applyToolbarTheme, where -1 again means the theme
     * default.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int color) {
        // Save the primary color for the music controls background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(color);
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before the playlist branch may call refreshList, and saved state is restored before
     * the cache age is chosen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177344_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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
        // Declares that adapter changes do not alter the list's own size, letting RecyclerView
        // skip some layout passes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station id as not yet looked up.
        if (fallbackTitle == -1) {
            fallbackTitle = StationNames.getStationId(this);
        }

        // Activity is being restarted.
        boolean handledShowTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore state.
            handledShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // handledShowTrackInfo starts from the saved dialog flag and also turns true when a
            // fetch was still pending, so either case loads the playlist with a zero maximum age.
            showingTrackInfo = handledShowTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                handledShowTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text at once so it shows before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            boolean fromNotification = false;

            final Intent intent = getIntent();
            if (intent != null) {
                // Read from the launching intent every time onCreate runs, including after
                // rotation; playback still requires the service to be stopped or on another
                // playlist.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

            // A launch without saved state that does not come from the notification asks for track
            // 0 to play once ready.
            shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

            // When the manager is idle this starts a load or builds from resources; when it is
            // already loading or expanding, no new request is sent and only the flags and
            // animation are restored.
            if (!Radio177344_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177344_track_types, R.array.Radio177344_track_files);
                if (playlistExpandable) {
                    needsRefresh = true;

                    // Load playlist but only from cache if we are already showing
                    // track info (screen rotation).
                    final long maxCacheAge = (!showingTrackInfo && !handledShowTrackInfo) ? CACHE_MAX_AGE_MILLISECONDS : 0L;
                    // For example, a first launch passes 86400000, one day, while a rotation with
                    // the track-info dialog open passes 0.
                    loadPlaylist(maxCacheAge);
                } else {
                    // Load playlist from res/values resources.
                    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    // Lists that need no expansion are built synchronously from the four resource
                    // arrays with the stored modes, and refreshList shows them at once.
                    expander.id = "Radio177344/radio_playlist_629644_504518_177344";
                    final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio177344_track_files, R.array.Radio177344_track_titles, R.array.Radio177344_track_descriptions, R.array.Radio177344_track_types);
                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getPlaylistMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                    resourceExpander.className = getClass().getName();
                    playlist = resourceExpander.build();

                    refreshList();
                }
            } else {
                // After rotation these flags were already restored from the bundle; only a start
                // without saved state computes them here.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Radio177344_track_types, R.array.Radio177344_track_files);
                    needsRefresh = playlistExpandable;
                }

                // An expansion in progress keeps its refresh animation running in the new
                // activity.
                if (Radio177344_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
        }

        // Volume control keys should change music volume, not ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the last screen rotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Leaves lastRotation at -1 when no display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme's default icon colour until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }


    @Override
    protected void onUserLeaveHint() {}


    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean res = super.onPrepareOptionsMenu(menu);
        return res;
    }


    /**
     * The share action is pinned to the bar or removed, and the refresh action is kept only while
     * needsRefresh; keeping it captures refreshItem and starts any deferred animation now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the adjusted menu to the superclass's three-argument variant with false as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Items are added with the action as group id and the position as item id, which
     * onContextItemSelected reads back; the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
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
     * Cancels any metadata fetch and drops the parked item; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here, not on disconnect or unbind.
        audioService = null;

        super.onDestroy();
    }


    /**
     * Binds the audio and cache services unless a bind is done or pending, registers each of the
     * three local receivers that is not registered, then refreshes the now-playing display if a
     * service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the set player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            // Flag that we are in the process of binding to the service.
            serviceBinding = true;

            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the audio bind's guard flags, so both are requested together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = null;
        // Each receiver is null after onStop, so registration happens once per start.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called directly if already bound.
        updateNowPlaying();
    }


    /**
     * For expandable playlists, reads the manager's stored status: EXPANDED triggers a new
     * expansion and SAVED a load with the one-day limit, while other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ads.
            AdManager.refresh();

            final PlaylistStatus status = Radio177344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_MAX_AGE_MILLISECONDS);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Starts the paused-time blink; BlinkController runs the toggle defined below.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Leaves the time text visible, since stopping can happen on the invisible half of the blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeView != null)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Zeroes the seek bar and shows "0:00" when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    /**
     * Ignores every broadcast unless the service is bound and holds this playlist. STATE_CHANGED
     * switches on the state name, so a missing or unknown name makes valueOf throw;
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only handle notifications for the current playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing text and the pause button, resets the
                    // progress, and ends any blink.
                    case Preparing: {
                        if (Radio177344.this.audioService != null) {
                            Radio177344.this.setTitleText(Radio177344.this.audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (Radio177344.this.seekBar != null) {
                            Radio177344.this.seekBar.setProgress(0);
                        }
                        Radio177344.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        hasVideo();
                        isStream();
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time text until playback resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    // Stopped clears the title only when it shows real text, leaving the no_track
                    // placeholder as is.
                    case Stopped: {
                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();

                        // Only clear the text on STOP if it has a real value.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    default : {
                        break;
                    }
                }
                // Every state change redraws the rows so each shows its new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // TimeFormatter renders the position for the time text; the seek bar moves only
                // when it exists.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio177344.this.setTimeText(TimeFormatter.format(position));
                } else {
                    isStream();
                    final int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    Radio177344.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                final String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                final String text;
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the title already shows real text; for example, stopped with
                    // "Song A" showing, an incoming "Song B" sets the title to "".
                    text = (Radio177344.this.audioService != null) && (Radio177344.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(Radio177344.this.getString(R.string.no_track)) ? "" : nowPlayingText;
                } else {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Adopts the manager's loaded or expanded playlist with the stored repeat and shuffle modes.
     * PLAYLIST_NOT_LOADED triggers expansion, an ERROR whose status is ERROR_EXPANDING stops the
     * refresh animation, and PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or the same one.
                final boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // updateService was computed above before playlist is replaced, so it compares the
                // service against the previous playlist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = Radio177344.this.getPlaylistMode();

                // The playlist arrives through the manager's static slot, not the intent; if the
                // slot is empty nothing changes.
                final Playlist loadedPlaylist = Radio177344_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177344.this.playlist = loadedPlaylist;
                    Radio177344.this.playlist.repeatMode = repeatMode;
                    Radio177344.this.playlist.shuffleMode = shuffleMode;

                    // Sync runs before refreshList so the new playlist already carries the
                    // service's position and state when the rows are drawn.
                    syncServicePlaylist(Radio177344.this.playlist);

                    refreshList();

                    // Save the playlist.
                    savePlaylist();

                    // The service then gets the new object directly when it had no playlist or
                    // held the previous version of this one.
                    if (updateService) {
                        audioService.setPlaylist(Radio177344.this.playlist);
                        audioService.playerType = 3;
                    }

                    hasVideo();
                    isStream();
                    updateNowPlaying();

                    // Resumes the paused blink when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            } else if ("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced nothing usable, so the playlist is rebuilt from resources
                // through the manager.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving afterwards, and the refresh
                // animation stops whether or not a playlist arrived.
                final boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = Radio177344.this.getPlaylistMode();

                final Playlist loadedPlaylist = Radio177344_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177344.this.playlist = loadedPlaylist;
                    Radio177344.this.playlist.repeatMode = repeatMode;
                    Radio177344.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio177344.this.playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(Radio177344.this.playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            } else if (!"com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING leads to an
                // action.
                final String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * activity must be assigned before execute. The loop checks isCancelled on every item so
     * onStop can cut it short.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Read from the worker thread for every playlist, service and cache access below.
         */
        Radio177344 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles cache records with files and with the player: entries in DOWNLOADED state get
         * their flag set or fall back to NONE, and with a service, stale play states are reset and
         * the current track is marked. Returns whether any record changed.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Sampled once per run; queued items are downloaded only while it reports a mobile
                // connection.
                final boolean isMobileConnected = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    final boolean isThisServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, comparing against AudioItem.empty() keeps
                    // every item from counting as current.
                    final AudioItem currentAudioItem = isThisServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked per item so a cancel from onStop ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String filename = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.isDownloaded(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    final boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    // Mark as *not* downloaded when downloaded but no longer in cache.
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(filename, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (isMobileConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isThisServicePlaylist || !isCurrentTrack)) {
                                    // Reset play state if we are not playing or streaming this track.
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Only the service's current track on this playlist gets a live state
                            // below.
                            if (!isThisServicePlaylist || !isCurrentTrack) { continue; }

                            // Playing becomes STREAMING or PLAYING depending on the service,
                            // paused becomes PAUSED, and a stopped service changes nothing here.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left alone.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String filename = audioItem.uri;
                            if (activity.cacheService.isDownloaded(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    final boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    // Mark as *not* downloaded when downloaded but no longer in cache.
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(filename, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
            }
            return Boolean.valueOf(listChanged);
        }


        @Override
        protected final void onPostExecute(final Boolean result) {
            // Redraws the rows only when the run finished without being cancelled and reported a
            // change.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }


    /**
     * Saves the scroll row and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }


    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            // If it was not already saved then save it.
            if (!Radio177344_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache sync before the services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, keyed on the audio bind.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);

            // Mark as unbound.
            serviceBound = false;

            // Done with binding attempt.
            serviceBinding = false;
        }

        // Unregistered receivers are nulled so onStart registers fresh ones.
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

        // Views are forgotten so the lazy lookups run again after a restart.
        titleView = null;
        seekBar = null;

        // Stops the refresh animation and clears its deferred flag.
        stopRefreshAnimation();
    }

    /**
     * Updates the seek bar and time text, then reposts itself one second later while the service
     * plays; the first run after playback stops does not repost, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // -1 from the service means no position, shown as "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    isStream();
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the repost goes through timeView.
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };


    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", artist
     * "Band", year "1999", no album and remote URI u give the inner label "Song (Band, 1999) u";
     * with no title the URI alone is used.
     */
    private String getTrackLabel(final AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackLabel = title;

                final String albumName = audioItem.album;
                final String artistName = audioItem.artist;
                final String yearName = audioItem.year;
                final boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                final boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                final boolean hasYear = (yearName != null) && (yearName.length() > 0);

                // Parentheses appear only when at least one of the three parts exists; with none,
                // the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    // Add album, artist, and year in brackets.
                    trackLabel += " (";

                    if (hasAlbum) {
                        trackLabel += albumName;
                        if (hasArtist) {
                            trackLabel += ", " + artistName;
                            if (hasYear) {
                                trackLabel += ", " + yearName;
                            }
                        } else {
                            if (hasYear) {
                                trackLabel += ", " + yearName;
                            }
                        }
                    } else if (hasArtist) {
                        trackLabel += artistName;
                        if (hasYear) {
                            trackLabel += ", " + yearName;
                        }
                    } else {
                        if (hasYear) {
                            trackLabel += yearName;
                        }
                    }

                    trackLabel += ")";
                }

                // The URI is appended only for remote items, after a space.
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) { trackLabel += " "; }
                    trackLabel += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        // Add introductory text.
        trackLabel = getString(R.string.listening_to, trackLabel);

        // A null item or empty label still returns the listening_to text, formatted with an empty
        // string.
        return trackLabel;
    }


    /**
     * Items left with handledAction false are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledAction = true;

        switch (item.getItemId()) {
            // Saves the scroll row, then re-expands from resources with the refresh animation.
            case R.id.refresh:
                // Re-read.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Shuffle items leave handledAction false so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledAction = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledAction = false;
                break;
            // Repeat items apply only with a playlist; without one the superclass gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledAction = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledAction = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledAction = false;
                }
                break;
            // Answers with a no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // Share text comes from the service's now-playing text plus the remote URI when the
            // service has a track, otherwise from the current playlist item's label, otherwise the
            // station name.
            case R.id.share:
                String stationName = "";

                // Now-playing text equal to no_track is left out so the share does not announce
                // that nothing is playing.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (stationName.length() > 0) {
                            stationName += " ";
                        }
                        stationName += audioItem.uri;
                    }
                // Use the selected song name.
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    stationName = getTrackLabel(playlist.getCurrentItem());
                }
                // Only when every source above gave nothing does the station name for
                // fallbackTitle fill in.
                stationName = (stationName.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, fallbackTitle)) : stationName;

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
                startActivity(intent);

                break;
            default:
                handledAction = false;
        }
        // Handled items return true without calling the superclass.
        return handledAction || super.onOptionsItemSelected(item);
    }


    /**
     * Play sends the current index, or 0 without a playlist; pause and stop send their actions;
     * prev and next go to the service only when it holds this playlist, otherwise they move the
     * local index and redraw; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pass the reference to the playlist to the service.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    // Tell the service to play.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service plays the playlist's current index, which row taps and prev or
                    // next have moved.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(Radio177344.INTENT_EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(Radio177344.INTENT_EXTRA_PLAYER_TYPE, 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds another playlist, prev and next only move this
                // playlist's index, without starting playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the effective mode given by getPlaylistMode: SEQUENTIAL becomes
                // SHUFFLE, and anything else becomes SEQUENTIAL.
                final Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // mode, and toasts the new mode.
                final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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
     * A null or empty message shows nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Re-use (or create) the existing toast.
            if (toast == null) {
                // Created once with empty text and reused for later messages.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    protected boolean isToolbarEnabled() { return true; }


    /**
     * Names of the parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * On return from the write-settings screen, continues to the storage step when the grant now
     * exists and a request is parked, otherwise drops the request; the superclass sees every
     * result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestExtra != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    // Reset request code.
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Defers to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio177344.navigationHelper.check(this, "material");
    }


    @Override
    protected boolean isDetailActivity() { return false; }


    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog refreshing
     * them before each show; removeDialog forces a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case SHOW_TRACKINFO_DIALOG: {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so the flag saved in instance state
                // matches the closed dialog.
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
            }
            case GET_INFO_FOR_ASSET_DIALOG: {
                // Cancelling the progress dialog cancels the fetch and removes the dialog so the
                // next request builds a new one; without a pending task, cancelling only dismisses
                // it.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_FOR_ASSET_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Marks that the activity is going through a configuration change before handing back the
     * superclass's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are in the process of changing the configuration.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedState);

        // A parked item means the metadata fetch was interrupted; saving it lets onCreate treat
        // the dialog as showing.
        if (pendingItem != null) { savedState.putParcelable("GettingTrackInfo", pendingItem); }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    scrollY = view.getScrollY();
                    savedState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needsRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }


    /**
     * For SHOW_TRACKINFO_DIALOG, writes the stored fields into the view and hides each heading,
     * line and text group whose value is empty; for GET_INFO_FOR_ASSET_DIALOG, starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACKINFO_DIALOG: {
                // Skipped unless showingTrackInfo is set, which showTrackInfo does before
                // showDialog.
                if (showingTrackInfo && (trackInfoView != null)) {
                    final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title.
                        titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                        if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                        if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }

                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                        if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                        if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                    }

                    final View textHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View textLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (textHeadingView != null) { textHeadingView.setVisibility(View.VISIBLE); }
                        if (textLineView != null) { textLineView.setVisibility(View.VISIBLE); }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout, when the text
                            // has a height to scroll through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeadingView != null) { textHeadingView.setVisibility(View.GONE); }
                        if (textLineView != null) { textLineView.setVisibility(View.GONE); }
                        if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case GET_INFO_FOR_ASSET_DIALOG: {
                // Live streams fetch stream info unless their URL last failed, assets read tags
                // from an asset file descriptor, and other items fetch tags remotely; each success
                // path ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live stream.
                    if (item.type.isLiveStream()) {
                        // A URL that failed last time skips the fetch and shows the item's own
                        // info with empty stream data at once.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo, null);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // Recording the failed URL makes isNewHtml refuse it, so the
                                    // next request for it goes straight to the empty-info path.
                                    lastBadHtml = url;
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                        break;
                    }

                    pendingItem = item;
                    // File-based items use tag info, and their stream data is left empty.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                        }
                    };
                    // On-demand file packaged in the app assets.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            final String title = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI; for
                            // example folder "music" and URI "a.mp3" give "music/a.mp3", and an
                            // empty or missing folder uses the URI alone.
                            final String fileName = ((folder != null) && !"".equals(folder)) ? folder + "/" + title : title;
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // On a missing asset the parked state is cleared and the dialog
                            // removal is posted to run after this prepare step returns.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_INFO_FOR_ASSET_DIALOG);
                                    }
                                });
                            }
                        }
                    // File on the network.
                    } else {
                        // Remote items pass their URI to RemoteInfoTask.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } else {
                    // Without a parked item the dialog is removed and an error toast shown, both
                    // posted to run after this prepare step returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_INFO_FOR_ASSET_DIALOG);
                                Toast.makeText(Radio177344.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    /**
     * Null is never new; any other URL is new unless it equals the last failed one.
     */
    private boolean isNewHtml(final String streamTitle) {
        return (streamTitle != null) && !streamTitle.equals(lastBadHtml);
    }


    /**
     * Listener callbacks may not arrive on the main thread, so the dialog switch is posted to the
     * handler. Clearing the pending fields first keeps onSaveInstanceState from restarting a
     * finished fetch. A file's tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Everything below runs on the main thread through the handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_INFO_FOR_ASSET_DIALOG);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity; only a real result adds the
                    // stream status block.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        final String separator = System.getProperty("line.separator");

                        final String description;
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song title; otherwise just the item title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            description = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            description = audioItem.title;
                        }
                        trackTitle = description;

                        // Five lines: online or offline from status, where non-zero means online,
                        // then current and unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = (tags != null) ? tags.artist : "";
                    trackAlbum = (tags != null) ? tags.album : "";
                    trackYear = (tags != null) ? tags.year : "";
                    trackDescription = audioItem.description;
                    // A new result starts the description scrolled to the top.
                    scrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;

                    Radio177344.this.showDialog(SHOW_TRACKINFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * On connect the activity takes the service from the binder, refreshes the display, adopts the
     * service's playlist if it is the same one or attaches this one if the service has none, then
     * runs the pending auto-play once, with autoPlayTrack taking priority over shouldAutoPlay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // A null result leaves audioService null, and the later steps are skipped by their
            // null checks.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            isStream();

            // Update the display if we are returning to an already playing or paused file.
            updateNowPlaying();

            // If already paused (configuration change) then start blinker.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A service already paused on this playlist, as after a rotation, resumes the
                // blinking time text.
                startBlinking();
            }

            // Get the latest playlist from the service if it has one.
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist gets this one attached instead.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means later index and state changes are
                        // shared with the player.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Attach playlist to running service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Same rule as refreshList: play only if the service is stopped or paused on
                // another playlist.
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
                // autoPlayTrack wins and clears both flags, so track 0 is not started as well.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects "audio_cache.dat" as the current cache and makes sure this playlist's own cache file
     * is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177344_cache.dat");
            isCacheEnabled();
        }

        // Clears the cache flags and helper when the cache service goes away.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; BlinkController decides the
     * timing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     *  Updates the play buttons and the progress text of the current track
     *  when this playlist is the one playing.
     */
    private void updateNowPlaying() {
        // Nothing happens unless the service holds this playlist.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when titleView is null, which playTrack and onStop
                // arrange; otherwise broadcasts keep it current.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

                // Resume track progress text update as necessary.
                if (audioService.isPlaying() && (timeView != null)) {
                    // Starts the one-second progress loop while playing and while the time view
                    // exists.
                    timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing state.
            updatePlayButtons(audioService.isPlaying());
        }
    }


    /**
     * Negative positions, such as a row with no adapter position, are ignored; any other position
     * plays the tapped track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        // Tell the service to play.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
}
