/*
 * Runs the screen for a fixed radio playlist. It lists the tracks, drives a bound audio playback
 * service through start intents, and mirrors that service's state in a control bar. The playlist
 * is built straight from resource arrays or, when it is expandable, comes from a playlist manager
 * service that loads, expands and saves it; the result is handed back through a static slot plus
 * local broadcasts. onStart binds the playback and cache services and registers three broadcast
 * receivers, onStop undoes this, and auto-play waits until both the playlist and the service are
 * present. Context menu items carry the playlist position as their item id and the action as their
 * group id.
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
import android.graphics.Color;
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
 * Listens to its own play, pause and stop buttons and to row clicks and context-menu requests from
 * the playlist adapter. That adapter is created in refreshPlaylistAdapter with this activity
 * passed for all three listener roles.
 */
public class Radio177369 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Scroll position is saved from this manager and restored to it through the key listIndex in
     * the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * replays the request through showRefreshAction, and the flag is kept across recreation in the
     * instance state.
     */
    private boolean progressRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first finds both the playlist and the service
     * present plays track 0 if playback is idle, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand; when
     * true, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Taken from the binder when the connection is made, so it is null before binding completes
     * and after onDestroy; every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding stops onStart from binding a second time while a bind is still in flight;
     * onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The activity's own playlist. On connection it is swapped for the service's instance when
     * isSameAs reports the same list, so later index and mode changes act on the object the
     * service plays from.
     */
    private Playlist playlist;
    private CacheBinding cacheClient;
    /**
     * Cancelled and cleared in onStop so it cannot touch the list after the screen stops.
     */
    private PlaylistCacheSyncTask playlistSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen using the given
     * theme name can be reached.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();
    private static boolean ready = true;

    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These three flags gate both the context-menu entries added in onCreateOptionsMenu's item
     * menu and the matching branches in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Makes the share item show as an always-visible toolbar action; when false, the item is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Both are -1 when nothing is pending. The request holds code 1, 2 or 3 (ringtone,
     * notification, alarm), and the type holds the playlist position of the chosen track while a
     * permission dialog or the settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    private View trackInfoView;
    /**
     * True while the track info dialog is up; saved in the instance state so onPrepareDialog can
     * refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied by a
     * posted scrollTo once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog sections, filled by showTrackInfo and saved in the instance
     * state. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast = null;

    /**
     * Track whose info is being fetched. It is saved as a parcelable in the instance state, and
     * its presence at onCreate makes loadPlaylist use a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info request failed. isNewPage refuses it, so the progress
     * dialog shows empty info instead of retrying. It is volatile, so a value written on any
     * thread is seen by the others.
     */
    volatile String lastBadPage;

    /**
     * Visibility the next blink tick applies to the time text; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once like
     * autoPlayPending, but plays that index instead of 0.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 until onCreate replaces it with the value from StationNames.getStationId. That value is
     * later passed to StationNames.getName to build the share fallback text.
     */
    int accentColor = -1;
    /**
     * White at alpha 0xDF until applyToolbarTheme takes the toolbar's text color.
     */
    private int textColor = 0xDFFFFFFF;
    private int themeTint = 0xDFFFFFFF;
    /**
     * Background of the control bar once a swatch color arrives.
     */
    private int toolbarColor;

    /**
     * True only when the service is bound, a playlist exists and isSameAs reports the service
     * holds the same list. Play/pause state, broadcasts and prev/next all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Yields the lower-case event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ringtone setting needs mounted external storage; any other storage state makes setAsSound
     * show the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device that reports
     * PHONE_TYPE_NONE makes the ringtone entry disappear and ringtone setting refuse.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 on, writing system settings needs a grant the user gives on a settings screen.
     * Before that the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * White (int -1) means no swatch was found, so the control bar keeps its background. Otherwise
     * the bar takes the swatch color, and the theme is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTheme) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTheme);
    }

    // -1 means: take the text color from the toolbar theme
    private void applyToolbarTheme(int toolbarTheme) {
        // Color.WHITE is 0xFFFFFFFF, which as an int is -1, so this test is the marker named in
        // the comment above. Any other value is used directly as the text color.
        if (toolbarTheme != Color.WHITE) {
            textColor = toolbarTheme;
        } else {
            // resolveAttr returns 0 when the theme has no toolbar_theme attribute. In that case
            // textColor keeps its previous value.
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        }
        // The tint starts as the text color and becomes the theme's accent color when a toolbar
        // theme resolves, with textColor passed as the accent fallback.
        themeTint = textColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), textColor);
        }

        // Play, pause and stop icons are recolored with SRC_IN, which keeps each icon's shape and
        // replaces its color. Views missing from the inflated controls layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the Stopped and text-change handlers compare against it. The view is looked up lazily and
     * cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily because the controls are inflated from a stub; the cache is reused
     * by the progress updater and the blink timer.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when the service is playing this screen's playlist. For example, if
     * isPlaying is true but the service plays another list, showPause is false and the play button
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen.
     * The result returns to onActivityResult under request code 50, which checks the grant and
     * retries setAsSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // on this app's own toggle.
                            intent.setData(Uri.parse("package:com.elnovan.montreal"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Both the Cancel button and any other button clear the pending
                            // request, so a later onActivityResult has nothing to retry.
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside tap also drops the pending
                    // request.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument, while the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and the parameter named type
     * holds the playlist position. Without storage permission, the request is stored and finished
     * in onRequestPermissionsResult; with it, the sound is set now and the pending state cleared.
     */
    private void setAsSoundWithPermission(final int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, a confirmation explains why first.
            // Only its OK button starts the system permission request, using the stored request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio177369.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
            } else {
                // No explanation is needed, so the system dialog is shown at once; its answer
                // arrives in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type; a code outside 1 to 3 sets nothing
            // but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The first parameter is a playlist position, not a sound type. Checks run in order: external
     * storage, playlist, valid item, live stream, then telephony for ringtones. Only an item that
     * passes every check is handed to SetRingtoneService with its folder and type.
     */
    private void setAsSound(int type, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives null here, which leads to the could-not-get-item
                // toast instead of an exception.
                AudioItem item = playlist.isValidIndex(type) ? playlist.getItem(type) : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work happens in SetRingtoneService; its result broadcasts reach
                        // SetRingtoneReceiver.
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The mode is written into both the activity's playlist and the service's playlist, because
     * after a reload they can be different objects.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }

        // Stored under PLAYLIST_MODE as the enum name, which getPlaylistMode reads back with
        // valueOf.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while the playlist field is set directly. The enum
     * name saved under REPEAT_MODE is what the repeat indicator cycles from and what new playlists
     * start with.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Clears the task and pending item first, so that a cancel on the progress dialog after this
     * point has nothing to cancel. The dialog work is posted to the main thread because the
     * callback can arrive from an AsyncTask. A file's tags, when given, fill the artist, album and
     * year.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info, final TrackInfo tags) {
        // These are cleared on the calling thread before posting, so a progress-dialog cancel that
        // arrives now finds no task and does not remove a dialog that is about to be replaced.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) rebuilds it through onCreateDialog.
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // The shared TrackInfo2.empty() instance is compared by reference and means "no
                    // metadata". In that case only the track title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        // For example, a track titled "Live" whose stream reports song "Tune" gets
                        // "Live", two line breaks, then "Tune"; an empty song title leaves just
                        // "Live".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                track.title + newline + newline + info.getSongTitle() :
                                track.title;
                        // A nonzero status counts as online and zero as offline.
                        String online = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Listener counts, peak, maximum and bitrate go one per line into the
                        // stream statistics section, which onPrepareDialog shows only when this
                        // text is not empty.
                        shoutcastInfo = online + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year come from a file's tags when given; otherwise they
                    // are cleared, so onPrepareDialog hides those sections for this dialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = track.description;
                    // A freshly fetched dialog starts at the top; only a dialog rebuilt after
                    // recreation uses a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog creates dialog 2 on first use and then runs onPrepareDialog,
                    // which reads the fields set above.
                    showDialog(2);

                    isNewPage(track.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", year "1999" and album "B"
     * this gives "Song (A, 1999, B)", and a remote item gets a space and its URI appended. The
     * result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                // The second value in the parentheses is the item's year, despite the local name.
                String albumArtist = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                // Parentheses appear only when at least one of the three values is non-empty, and
                // the values are joined by ", " in the fixed order artist, year, album.
                if (hasArtist || hasAlbumArtist || hasAlbum) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbumArtist) {
                            title += ", " + albumArtist;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbumArtist) {
                        title += albumArtist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }

                // Remote items get their URI appended so the person receiving the share can open
                // the stream; local items share only the title text.
                if (item.isRemote()) {
                    text = title.length() > 0 ? title + " " : title;
                    text += item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds an empty playlist descriptor with the saved shuffle and repeat modes and puts it in
     * the manager's static slot. Then it asks the manager service to fill it from the track
     * resource arrays and save it as JSON. PLAYLIST_EXPANDED or ERROR later comes back to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177369.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177369_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177369/radio_playlist_629644_504518_177369";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        // The manager reads this static slot as the playlist to expand, so it must be set before
        // startService below.
        Radio177369_PlaylistManager.setLastPlaylist(expander.build());

        // The manager receives resource ids, not the arrays, and reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177369_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177369_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177369_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177369_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177369_playlist.json");
        // Asks the manager to write the expanded list to the JSON file too, so a later load can
        // reuse it.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Expanding can take a while, so the refresh action shows progress until PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll position and settles any pending auto-play. Without a RecyclerView
     * it returns at once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio177369);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position is restored after every adapter change, because replacing the playlist
        // would otherwise leave the list at an arbitrary offset.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over the generic auto-play of track
            // 0. Both flags are cleared once the service is known, whether or not playback starts.
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // Paused on this same list keeps its paused position.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts the service with the play action and index. Binding
     * the service if needed shows its state once connected; an already bound service refreshes the
     * control bar at once. Nothing plays while the service is unbound, because audioService is
     * still null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Needs the RecyclerView created in onCreate. The item is taken from the adapter, which
        // holds the same playlist as the field.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this screen passes in every PLAYER_TYPE extra, and
            // auto-play is turned off so only the explicit play request starts sound.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the view and the
            // service's now-playing text again.
            trackTitleView = null;
            // The same play intent is used to bind, so playerConnection receives the service and
            // runs its own playlist and auto-play checks.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * False for a null URL or for the URL whose last info request failed. This keeps the progress
     * dialog from refetching a stream known to fail.
     */
    private boolean isNewPage(String url) {
        return url != null && !url.equals(lastBadPage);
    }

    /**
     * Needs the cache service to be bound; with it unbound, or with a null or empty path, the file
     * counts as missing.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. If the service has no list yet, the new
        // one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service plays a list that differs from the activity's previous one, it
                // is kept, unless isSameAs says it is the list just loaded, so another screen's
                // playback is not replaced.
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item and then by URI.
                    int svcTrack = svcPlaylist.getCurrentIndex();
                    if (svcTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrack),
                            audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            // For example, when a reload moves the playing track from index 3 to
                            // index 5, indexOf finds 5. A track whose object differs but whose URI
                            // matches is found by indexOfUri.
                            svcTrack = newPlaylist.indexOf(svcItem);
                            if (svcTrack == -1) {
                                svcTrack = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            svcTrack = -1;
                        }
                    }
                    // -1 or any out-of-range index leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(svcTrack)) {
                        newPlaylist.setCurrentIndex(svcTrack);
                    }
                }
                // The new list takes the service's current playback state, so a list saved
                // afterwards records what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so rapid mode taps replace the shown text instead of queueing several
     * toasts. Null or empty text shows nothing.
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
     * A named private preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode kept in the preferences; without one, the playlist's or the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // valueOf is reached only when the key exists. Values here are written only as enum names
        // by setShuffleMode.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 if never saved, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int top = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, comes back when no row is fully visible, for example on an empty
            // list. It is saved as 0 so restoreListPosition scrolls to the top.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // playbackState must be non-null here, since its name() is called.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The flag stays set while the menu item does not exist yet. onCreateOptionsMenu then calls
     * this again, and the flag is cleared once the action view is expanded.
     */
    private void showRefreshAction() {
        progressRequested = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        }
    }

    /**
     * Clears the request even without a menu item, so a menu created later does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Takes the service from the binder's weak reference, refreshes the control bar, and restarts
     * the blink when paused on this list. It then reconciles the two playlist objects and settles
     * pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service in a reference field; get() may return null, so the
            // checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused state found on connection resumes the blinking time display, which the
            // Paused broadcast would otherwise start.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Prefer the service's playlist when it holds the same list
                Playlist svcList = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one replaces the activity's copy in
                // both the field and the adapter. An empty or missing service list is replaced by
                // this playlist instead.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // This repeats refreshPlaylistAdapter's auto-play rule because the playlist may be
                // ready before the service connects. For example, with autoPlayTrack 4 and a
                // stopped service, track 4 plays.
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !sameList;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the bound cache service at its shared cache file and makes sure this screen's cache
     * file is loaded.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177369_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache client is dropped with the connection, since it belonged to that
            // connection.
            cacheClient = null;
        }
    };

    /**
     * Background pass that brings cache records in line with the files on disk and with playback.
     * It starts downloads of queued items on a mobile connection and marks the playing item as
     * streaming, playing or paused. onPostExecute redraws the list when anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * The activity whose playlist and services are read; it must be assigned before execute,
         * since doInBackground dereferences it.
         */
        Radio177369 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Sampled once per run, so a network change during the loop takes effect only on
                // the next run.
                final boolean hasCellular = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // playing item, and samePlaylist is false anyway, so no row is treated as
                    // current.
                    final AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel(true) stops
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean atCurrent = item.isSameAs(playing);
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A pinned item stays marked downloaded only while its file exists. Otherwise its downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    final boolean fileCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileCached) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileCached) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on a mobile connection, and
                                // only when they are downloadable and not live streams.
                                if (hasCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !atCurrent) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Everything below applies only to the row the service is playing from
                            // this same list.
                            if (!samePlaylist || !atCurrent) {
                                continue;
                            }
                            // Currently-playing item:
                            if (activity.audioService.isPlaying()) {
                                // Streaming is checked before plain playing, so a stream that is
                                // also playing gets STREAMING.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, because no row can be current.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    final boolean fileCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileCached) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileCached = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileCached) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled or unchanged run leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * While paused, each tick flips the time text between visible and invisible. A missing time
     * view makes the tick do nothing, and the blink flag stays as it was.
     */
    private final BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text, then reposts itself after 1000 ms
     * for as long as the service is playing. Once playback stops, the next run is the last.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position, so the time reads 0:00 while the seek
                    // bar receives -1 as is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the view ties the next tick to the main thread's queue.
                        // Nothing is posted when playback is paused or stopped.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Just update the time display:
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Does nothing unless the service plays this screen's playlist. A loaded track shows its
     * title, time and progress loop; a service without a track shows 0:00; the buttons are updated
     * in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view was cleared, as playTrack and
                // onStop do, so a title already set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the one-second progress loop only while playing and only once the time
                // view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. A saved file older than
     * maxAgeMillis is treated as too old by the manager, which answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177369.PlaylistManager.action.LOAD", null,
                this, Radio177369_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177369_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist to save from its static slot, so the current playlist is
     * placed there before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177369.PlaylistManager.action.SAVE", null,
                this, Radio177369_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177369_playlist.json");
        Radio177369_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts on playback broadcasts only while the service plays this screen's playlist, so another
     * screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or on an unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the bar and time, ends the blink with the time visible, and
                    // clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once, before any audio
                    // is ready, and starts the position at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and stops any
                    // blink left over from a pause.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused keeps the last position and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list, so rows that show playback state stay in
                // step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, new text is blanked instead, unless
                // the title already reads no_track.
                String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message; a broadcast without a message
                // changes nothing.
                final String msg = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the static playlist with the saved
     * modes, NOT_LOADED falls back to expanding, and an expanding error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the same list as the old playlist. That tells whether the service should
                // take the reloaded one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes override whatever the loaded file held, so user choices survive
                // a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPl = Radio177369_PlaylistManager.getLastPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refreshes, so auto-play in
                    // refreshPlaylistAdapter compares against the updated service list. The list
                    // is then saved back through the static slot.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // When the old list was the service's, the new object is handed over even if
                    // syncServicePlaylist kept the service's own list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A reload while paused restarts the blink, because the Paused broadcast may
                    // have come before this playlist existed.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is built from the resources; its result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPl = Radio177369_PlaylistManager.getLastPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on an unknown name. Only an expanding failure changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The parent activities are listed as class names in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers, so no broadcast
     * reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; doInBackground checks isCancelled
        // once per item.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Both connections are released inside the same check, since onStart binds them together.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next updatePlaybackUi and Stopped broadcast look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Binds the playback and cache services unless a bind exists or is under way, registers the
     * three local receivers, and refreshes the control bar. The receivers use the category
     * DEFAULT, which the senders must include.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and player type 3; binding alone does not
            // start playback.
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when onStop cleared it, so a second onStart without onStop
        // does not register twice.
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
            IntentFilter ringFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // When the service is already bound, the bar updates now; otherwise the connection
        // callback does it.
        updatePlaybackUi();
    }

    /**
     * Saving here keeps the scroll position and playback state even if the process is killed after
     * the pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending info item, the last failed URL, the dialog texts and scroll, the refresh
     * flags and the title, so onCreate can rebuild the dialog and menu state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadPage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise the last
        // stored offset is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state, and reads the
     * launch extras. It then loads, or asks the manager for, the playlist, unless the manager is
     * already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177369_activity_title);

        boolean fromNotification = false;
        boolean hasTrackInfo = false;

        // The control bar is a ViewStub replaced by the radio controls layout. NO_ID keeps the
        // stub's id off the inflated view, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is found once here and gets this activity as its click listener; a layout
        // without one of them simply lacks that control.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not remeasure the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            final int accentFallback = StationNames.getStationId(this);
            accentColor = accentFallback;
        }

        // A recreated screen takes back the dialog texts, title and refresh flags; a restored
        // StatusText is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrackItem != null;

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

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no specific track; fromNotification suppresses
            // the generic auto-play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a first launch that is not from a notification auto-plays, so rotation or returning
        // from a notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is busy, its broadcast will deliver the playlist, so nothing is
        // started here.
        if (!Radio177369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177369_track_types, R.array.Radio177369_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. It is 0 when a
                // track info dialog was showing or pending.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177369/radio_playlist_629644_504518_177369";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Radio177369_track_files,
                        R.array.Radio177369_track_titles,
                        R.array.Radio177369_track_descriptions,
                        R.array.Radio177369_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                resources.className = getClass().getName();
                playlist = resources.build();

                refreshPlaylistAdapter();
            }
        } else {
            // A fresh launch during a load still learns whether the list is expandable, so the
            // refresh item appears. A recreated screen keeps its saved values.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177369_track_types, R.array.Radio177369_track_files);
            }
            // An expansion already running keeps its progress indicator after recreation.
            if (Radio177369_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded; the display can be null, in which case it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white applies the theme's own text color until onToolbarSwatchReady supplies
        // another.
        applyToolbarTheme(Color.WHITE);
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
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while info loads. Any other id goes to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, since onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                // Indeterminate because fetching info gives no measurable progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel only acts while a task runs; it cancels the task, clears the
                        // pending item and removes the dialog so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Dialog 2 copies the stored texts into the view, hiding each section whose text is null or
     * empty. Dialog 3 starts the info fetch that fits the pending item, or shows empty info when
     * there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A track without a title shows the track_has_no_title text instead of a blank
                    // line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text toggle together, so an empty section leaves no
                // stray heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is present, and it is
                        // posted because layout must finish before scrollTo has content to scroll.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream queries the stream server unless its URL last failed. A playlist file
            // reads its tags, from the assets or remotely. Each result reaches showTrackInfo.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                if (item.type.isLiveStream()) {
                    // Get track info for live streams:
                    if (isNewPage(item.uri)) {
                        pendingTrackItem = item;
                        // Success shows the stream statistics with no file tags. Failure only
                        // records the URL, so the progress dialog stays until the user cancels it,
                        // and later requests skip that stream.
                        final StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadPage = url;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        // Returns at once, since the callback will show the dialog.
                        task.execute(item.uri);
                        return;
                    }

                    // A stream whose URL failed before shows its title and description at once,
                    // with no statistics.
                    showTrackInfo(item, TrackInfo2.empty(), null);
                } else {
                    // Get track info for tracks in the playlist:
                    pendingTrackItem = item;

                    // File tags carry no stream statistics, so TrackInfo2.empty() is passed and
                    // only the title and tags appear.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackInfo2.empty(), info);
                        }
                    };

                    // Assets are opened through an AssetFileDescriptor; any other non-stream item
                    // is fetched by its URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. For example, folder
                            // "tracks" and file "a.mp3" open "tracks/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after recreation while info was loading, an
                // empty item is shown so the progress dialog does not stay open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), null, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the menu, makes share a toolbar action or removes it, and keeps the refresh item
     * only when needRefresh is set. A refresh requested earlier starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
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

        // The refresh item is remembered so showRefreshAction and hideRefreshAction can expand and
        // collapse its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Handles refresh, share, the mode items and stop. Shuffle returns false after acting, so the
     * superclass also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so the list returns there once the expanded
                // playlist replaces the adapter's data.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is used unless it is empty or reads no_track. A
                // remote item gets its URI appended, as in buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    nowPlaying = nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)) ?
                            getString(R.string.listening_to, nowPlaying) : "";

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        nowPlaying = nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying;
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() !=  -1) {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(current);
                }

                // With nothing else to say, the share text names the station found for
                // accentColor.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Each repeat item acts only with a playlist; otherwise it is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The stop item sends the service's stop action, while the bound instance itself is
            // left untouched.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items, including shuffle, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant now exists, the stored
     * request is retried with the stored position; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the sound for the stored position only when the first result is a grant.
     * Every code, including a denial, clears the pending state afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad. An EXPANDED status expands again and
     * a SAVED status reloads a file up to one day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // ms (one day)
            }
        }
    }

    /**
     * Cancels the info fetch so its callback cannot show a dialog on a destroyed activity, and
     * drops the service reference.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, which the adapter may report for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry is the row position, and the group id the action, as decoded in
     * onContextItemSelected. Track info appears only for a non-null item; the sound entries follow
     * their flags, with ringtone also needing telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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
     * Dispatches the control-bar buttons by view id. Play, pause and stop need the bound service.
     * Prev and next move the service when it plays this list, or only this list's cursor
     * otherwise. The two indicators switch shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play first gives the service this playlist, then starts it at the playlist's
                // current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, prev only moves this list's cursor and
                // redraws the rows without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows
                // a toast for the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the saved repeat mode to the next one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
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
     * The group id picks the action and the item id is the playlist position. Each known group
     * returns true even when its checks let nothing happen, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first check their allowed flag, then either set the sound behind
                // the storage check or first ask for the write-settings grant.
                case 1:
                    if (!ringtoneAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (!notificationAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (!alarmAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                // Share builds the same text as buildNowPlayingText for the chosen row and starts
                // a plain-text send.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item0 = playlist.getItem(index);
                            if (item0 != null) {
                                String nowPlaying = buildNowPlayingText(item0);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and shows the progress dialog; its onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null) {
                            pendingTrackItem = item0;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live track and plays it when the download
                // finishes. The cache service receives a PendingIntent for the play request, which
                // itself carries a PendingIntent that reloads the playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            // Play after caching:
                            int requestCode = IdGenerator.next();
                            final Playlist playlist0 = playlist;
                            String title = item0.title;

                            // The play intent names the playlist id and the manager's action
                            // prefix, so the service can find or load the list once the download
                            // ends.
                            final Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (playlist0 != null) {
                                playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist0.id);
                            }
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177369_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }

                            // The load request becomes its own PendingIntent with a fresh request
                            // code, so it is not merged with any other PendingIntent for the same
                            // service.
                            final Intent loadIntent = Radio177369_PlaylistManager.createLoadIntent(
                                    this, "Radio177369_playlist.json");

                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            // Flags 0 with a fresh request code gives a distinct PendingIntent for
                            // this play request.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                boolean autoPlay = true;

                                // A bound cache service takes the download directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with the auto-play
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item0.uri, false, autoPlay, playPendingIntent);
                                } else {
                                    Intent autoPlayIntent = new Intent(
                                            "com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    autoPlayIntent.putExtra(
                                            "com.elnovan.montreal.extra.FROM_URI",
                                            item0.uri);
                                    autoPlayIntent.putExtra(
                                            "com.elnovan.montreal.extra.AUTOPLAY",
                                            autoPlay);
                                    autoPlayIntent.putExtra(
                                            "com.elnovan.montreal.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(autoPlayIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing, directly or through a DOWNLOAD intent with AUTOPLAY
                // false. Live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item0.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                                        item0.uri);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null) {
                            audioCacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    // Play (stream):
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause stream:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service plays.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop stream:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the row's saved progress to 0. If it is the track being played, the
                // service's playback is reset too; the rows redraw only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(index);
                        if (item0 != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.elnovan.montreal.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                                        item0.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item0.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the superclass, which decides whether the item
                    // was consumed.
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
