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

public class Radio177367 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {

    // Permission request codes
    private static final int RINGTONE1 = 1;
    /**
     * RINGTONE1, NOTIFICATION1 and ALARM1 serve both as the command kept in permissionRequestCode
     * and as the request code given to requestPermissions, so onRequestPermissionsResult can map
     * each one back to a RingtoneManager sound type. WRITE_SETTINGS_PERMISSION_REQUEST is the
     * startActivityForResult code for the system write-settings screen and is checked only in
     * onActivityResult.
     */
    private static final int NOTIFICATION1 = 2;
    private static final int ALARM1 = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Dialog ids
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * DIALOG_GETTINGTRACKINFO is the progress dialog; its onPrepareDialog branch is what actually
     * starts the background fetch, and showTrackInfo later swaps it for DIALOG_TRACKINFO. These
     * ids go to showDialog and removeDialog, which is a separate space from the permission codes
     * above even where the numbers coincide.
     */
    private static final int DIALOG_GETTINGTRACKINFO = 3;

    private static boolean enabledByDefault = true;

    // AudioService and PlaylistManager broadcast receivers
    private AudioServiceReceiver audioReceiver = null;
    /**
     * Each receiver field is null exactly while its receiver is unregistered: onStart registers
     * one only when the field is null, and onStop unregisters it and sets the field back to null,
     * so a second onStart cannot register a duplicate.
     */
    private PlaylistManagerReceiver playlistReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;

    // AndromoActivity parent activity verifier
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * Assigned in onCreate before onStart runs, and used for every register and unregister call,
     * so the receivers hear only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    // The status text shown in the track title view
    private String statusText = null;

    // AudioService binding

    private AudioService audioService = null;
    /**
     * serviceBound turns true only once onServiceConnected has run; bindRequested turns true as
     * soon as bindService is called, so an onStart that comes while a bind is still pending does
     * not bind a second time. onStop resets both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // AudioCacheService binding
    private AudioCacheService cacheService = null;
    /**
     * cacheService is filled by cacheConnection; the download, keep and delete actions call it
     * directly when it is set and otherwise send an equivalent intent to AudioCacheService, so
     * they still work before the binding completes.
     */
    private boolean cacheBound = false;
    private CacheBinding cacheRef = null;

    // The playlist view
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * toolbarColor is the swatch that onToolbarSwatchReady last received and painted behind the
     * player controls; themeColor and accentColor are overwritten by applyThemeColors, which
     * onCreate calls at once.
     */
    private int toolbarColor;
    private int themeColor = -536870913, accentColor = -536870913;

    // PlaylistManager
    private boolean playlistExpandable = false;
    private MenuItem refreshMenuItem = null;
    /**
     * refreshProgressPending remembers a request to show refresh progress made before the options
     * menu existed; onCreateOptionsMenu replays it. needRefresh decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean refreshProgressPending = false;
    private boolean needRefresh = false;
    /**
     * pendingAutoPlay is true only on a fresh launch that did not come from a notification;
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
     * service clears it, so playback starts at most once.
     */
    private boolean pendingAutoPlay = false;

    /**
     * The playlist this screen shows and hands to the service. It can be replaced by the service's
     * restored copy in onServiceConnected or by the manager's copy in PlaylistManagerReceiver, and
     * each replacement also updates the adapter so the rows match.
     */
    private Playlist playlist = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * lastRotation records the display rotation seen at onCreate; configChanging is set true in
     * onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private int lastRotation = -1;
    private boolean configChanging = false;

    // The play, stop, pause and seek controls
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    /**
     * The seek bar is not looked up in onCreate; it stays null until a Stopped broadcast finds it
     * and onStop sets it back to null, so every use checks for null and progress falls back to the
     * time text alone.
     */
    private SeekBar seekBar = null;

    // The title and current time views
    private TextView trackTitleView = null;
    /**
     * trackTitleView is set back to null in onStop and in playTrack; updatePlaybackUi treats a
     * null value as the signal to refresh the title from the service, and setTrackTitle finds the
     * view again on its next call.
     */
    private TextView currentTimeView = null;

    /**
     * The three sound options start false, so the matching context-menu entries are only added
     * once they are set true; the share flags gate the share context entry and the share toolbar
     * action separately.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareItemEnabled = true, shareMenuEnabled = true;

    /**
     * Toggled on every blinker tick, so the time view alternates between visible and invisible
     * while the blinker runs.
     */
    private boolean trackInfoBlink = false;

    /*
     * Controls the flashing of the currentTimeView when paused
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view may be missing from the layout, so a tick with no view does nothing.
            // Callers that stop the blinker set the view VISIBLE again themselves, because the
            // last tick may have left it invisible.
            if (currentTimeView != null) {
                if (trackInfoBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });

    /*
     * Toast used for displaying brief status messages
     */
    private Toast toast = null;

    // A handler to post runnables
    private final Handler handler = new Handler();

    // Background task that syncs the playlist with the cache state
    private CacheSyncTask cacheTask = null;

    // Track info
    View trackInfoView;
    /**
     * trackInfoScrollY holds the description's scroll offset: onSaveInstanceState reads it from
     * the dialog, onCreate restores it, onPrepareDialog applies it after layout, and showTrackInfo
     * resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text (online state, listeners, bitrate) built by showTrackInfo from
     * stream data; set to empty for file items so its dialog section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated activity still knows about it, and onCreate then asks for a saved
     * playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose info request reported an error; isDifferentFromLastBad compares
     * against it so that stream is not queried again. Declared volatile, so a write from any
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
     * and the value survives recreation through the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Station-name source, fetched once in onCreate and used for the fallback share text when no
     * track text can be built.
     */
    int defaultTitleSource = -1;
    /**
     * permissionRequestCode and pendingItemIndex carry a sound-setting command and its playlist
     * position across the write-settings screen and the permission prompt; -1 in either means
     * nothing is pending, and every exit path of those flows resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the long-press menu for one playlist row: the menu item id carries the row position
     * and the group id carries the action, which onContextItemSelected decodes. Nothing is added
     * for a position outside the playlist. A null item still gets the optional entries but no
     * track-info entry, and the ringtone entry also requires a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set a default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a row that no longer has a position, are ignored; any other tap
     * starts that track at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On connection, the connection keeps the service reference, mirrors its state in the UI, and
     * then reconciles playlists: an empty service receives this playlist, while a service that
     * restored the same playlist has its copy adopted here, including player state. A service busy
     * with a different playlist is left as it is. Finally any auto-play requested at launch runs
     * once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reflect audio service state in UI
            updatePlaybackUi();

            // Start flashing the current time if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Merge in any pending update from the playlist manager
            if (playlist != null && audioService != null) {
                // Get the playlist from the audioService to check if the playlist has been restored from saved state
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three cases: the service has no playlist, so it takes ours; the service restored
                // the same playlist, so ours is replaced by its copy and the adapter re-pointed;
                // or the service holds another playlist, which neither branch touches.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // Use the audio service's restored playlist, including the player state
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the Adapter's Playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // canAutoPlay is true when the service is stopped, or paused on another playlist.
                // Example: paused on playlist B while this screen shows A gives true and A starts;
                // paused on A gives false, so reopening the screen does not restart or replace the
                // paused track.
                final boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist);
                // An explicit track from the launch intent wins over the default of track 0. Both
                // markers are cleared even when canAutoPlay is false, so auto-play is tried at
                // most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * After connection, the cache service is pointed at the "audio_cache.dat" cache and then told
     * to make sure this activity's own cache file is loaded, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177367_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Shows the service's position on the seek bar and the time text, with -1 meaning no position
     * yet and shown as 0:00. It posts itself again after 1000 ms only while the service reports
     * playing, so the loop ends on its own after pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setCurrentTimeText has just looked up currentTimeView, so the view that
                        // receives the post is the one the time text was written to.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the status text for a given AudioItem
     *
     * @param audioItem The AudioItem for which to build the status text
     * @return the "listening to" text for the item
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts from an empty string so an item with neither title nor URI still yields the
        // formatted "listening to" text with nothing inserted.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Metadata is appended in brackets in the order artist, album, year, with ", "
                // between parts that exist. Example: title "Song", artist "Band", no album, year
                // "1999" gives "Song (Band, 1999)"; title alone stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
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
                // Remote items also get their URI after a space, e.g. "Song (Band) http…", so
                // shared text points at the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // With no title the URI alone is used, and with no URI either the text stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the system write-settings screen returns. The result code is ignored and the
        // permission is re-checked directly; if it is now granted and a command is still pending,
        // the flow continues to the storage-permission step with the saved command and position,
        // otherwise the pending state is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionAndSet(
                                permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
        }

        // Every request code, including the write-settings one, also reaches the parent class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop do nothing until the service is
     * bound. Previous and next go through the service only when it is playing this playlist;
     * otherwise they just move the selection in the local playlist and redraw the rows, so the
     * service is not redirected to this playlist by those buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before the play intent, so the track
                // index in the intent refers to this playlist; with no playlist the index sent is
                // 0.
                if (audioService != null) {
                    // Set the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play the currently selected track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Playing this track, so use the audio service for prev
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not playing this track, so just change the selection in the playlist
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Playing this track, so use the audio service for next
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not playing this track, so just change the selection in the playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, starting from the
                // stored preference as resolved by getPlaylistMode, and shows a toast naming the
                // new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator reads the stored mode, not the playlist's field, and cycles
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing preference counts as
                // OFF.
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));

                switch (playlistRepeat) {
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
     * Decodes the menu built by onCreateItemContextMenu: the item id is the row position and the
     * group id the action. Groups 11 to 19 are handled here too, although onCreateItemContextMenu
     * above adds only groups 1 to 4 and 6. A position of -1 and unknown groups go to the parent
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            int type = item.getGroupId();

            switch (type) {
                // Each sound action re-checks its enable flag, since the menu may have been built
                // before the flag changed. Write-settings access comes first; once it is granted,
                // the storage-permission step finishes the job.
                case 1:   // Set As Ringtone...
                    // Check that the user still has the ringtone option enabled
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE1, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE1, position);
                        }
                    }
                    break;
                case 2:   // Set As Notification Sound...
                    // Check that the user still has the notification option enabled
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION1, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION1, position);
                        }
                    }
                    break;
                case 3:   // Set As Alarm Sound...
                    // Check that the user still has the alarm option enabled
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM1, position);
                        } else {
                            requestWriteSettingsPermission(ALARM1, position);
                        }
                    }
                    break;
                // Shares the long-pressed row's text, not the playing track. If
                // buildNowPlayingText returns an empty string, the default station name filled
                // into the same "listening to" text is used instead.
                case 4:   // Share
                {
                    // Check that the user still has the share option enabled
                    if (shareItemEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String itemText_ = buildNowPlayingText(audioItem);
                                String itemText = (itemText_.length() != 0) ? itemText_ : getString(R.string.listening_to, StationNames.getName(this, defaultTitleSource));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to choose and start the fetch.
                case 6:   // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                    break;

                // Downloads a non-live item and plays it when done. The service gets a
                // PendingIntent holding a play action for this row position, the playlist id, the
                // manager's action prefix, the title, and a nested PendingIntent that reloads the
                // saved playlist file. Each PendingIntent takes its own IdGenerator.next() request
                // code, so Android does not merge it with an earlier PendingIntent for a matching
                // intent.
                case 11:  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Start download and pass an intent to play the track when it is done
                            int requestCode = IdGenerator.next();
                            Playlist playlist_ = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (playlist_ != null) {
                                autoPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist_.id);
                            }

                            // Set the manager prefix
                            String prefix = Radio177367_PlaylistManager.getActionPrefix();
                            autoPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }

                            // Create an intent to load the playlist
                            Intent loadIntent = Radio177367_PlaylistManager.createLoadIntent(this, "Radio177367_playlist.json");
                            autoPlayIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is sent as a DOWNLOAD intent with AUTOPLAY set to true,
                                // which also starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download without auto-play: the file is only kept in the cache. Live
                // streams and items that are not downloadable are skipped.
                case 12:  // Keep In Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);

                            } else {
                                Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; when it is not connected
                // this action does nothing.
                case 13:  // Remove From Cache
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just start the track at this position.
                case 14:  // Play
                case 15:  // Also Play
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop affect only the row that is the current track of the playlist the
                // service is playing; on any other row they do nothing.
                case 16:  // Pause
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Pause only if the item is the current track of the playing playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17:  // Stop
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Stop only if the item is the current track of the playing playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Cancel rewinds the current track and resets its cached progress to 0; on any
                // other row it only resets the cached progress, which needs the cache service. The
                // rows are redrawn only if one of these ran.
                case 18:  // Cancel
                {
                    boolean modified = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // The item is the current track of the playing playlist
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Seek to start
                            audioService.resetPlayback();
                            modified = true;

                            // Reset the cached progress of this item
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly through the bound service or else with a
                // DELETE intent carrying the item's URI.
                case 19:  // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the parent's result at once instead of reporting the item
                // as handled.
                default:  // Some unknown item was selected
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Wires the controls and list, restores dialog and refresh state from the bundle, reads the
     * launch extras, and then starts the playlist: a manager already at work is left to finish, an
     * expandable playlist is loaded from its saved file, and any other playlist is built in place
     * and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        int resid = R.string.Radio177367_activity_title;
        setToolbarTitle(resid);

        // Reference play, pause and seek controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; -1 (View.NO_ID) leaves the inflated root with
        // the id from its own layout, and if inflation yields nothing the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Setup control listeners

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

        // Reference the recycler view that shows the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default source for station names, if we haven't already
        if (defaultTitleSource == -1) {
            defaultTitleSource = StationNames.getStationId(this);
        }

        // These keys must match the ones written in onSaveInstanceState. A saved status text is
        // put back at once so the title does not go blank after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent's extras
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver. Expandability is computed here only on a fresh
        // start, since a recreated activity restored it from the bundle, and refresh progress is
        // shown only for an expand in progress.
        if (Radio177367_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177367_track_types, R.array.Radio177367_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio177367_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177367_track_types, R.array.Radio177367_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Accept a saved playlist up to a day old, unless track info is showing or pending
                long maxAge = (!showingTrackInfo && trackInfoItem == null) ? 86400000L : 0;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resources and setup the recycler view
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio177367/radio_playlist_629644_504518_177367";
                Playlist.PlaylistExpander playlistExpander_ = playlistExpander.addTracks(this,
                        R.array.Radio177367_track_files, R.array.Radio177367_track_titles, R.array.Radio177367_track_descriptions,
                        R.array.Radio177367_track_types);
                playlistExpander_.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander_.shuffleMode = getPlaylistMode();
                playlistExpander_.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                playlistExpander_.className = getClass().getName();
                playlist = playlistExpander_.build();

                refreshPlaylistView();
            }
        }

        // Set volume control stream type for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad widget
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with an actual swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills in the content on
     * every show. The info dialog's OK button and cancel listener both clear showingTrackInfo, so
     * it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                // Setup the layout resources and listeners to Dialog members
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTINGTRACKINFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item;
                // removeDialog drops the cached dialog so the next request builds a new one. With
                // no task running, the cancel only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancels the running infoTask and forgets the requested item
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as a toolbar action when enabled and removes it otherwise. The refresh item is
     * kept, and referenced for later progress display, only when needRefresh is set; a progress
     * request that came before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);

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

        if (needRefresh) {
            // Reference the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Restore the progress indicator if it was requested before the menu existed
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After a delayed ad load the ad is loaded again into the same content layout that onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels an unfinished info task and clears the pending item, so a late callback finds no
     * task and the next instance does not resume a dead request.
     */
    @Override
    public void onDestroy() {
        // Cleanup the track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items are handled only when a playlist exists. The shuffle items change the mode but
     * leave handled false, so the parent class also receives them through the return at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved before the manager is asked to rebuild the playlist, so
            // the view can return to it when the expanded playlist arrives.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text when the service has a track,
            // ignoring the "no track" placeholder, with a remote item's URI appended; otherwise
            // from the playlist's current item. If both give nothing, the station name filled into
            // the "listening to" text is sent.
            case R.id.share:
            {
                String itemText_;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    itemText_ = buildNowPlayingText(audioItem);
                    text = itemText_;
                }
                itemText_ = (text.length() != 0) ? text : getString(R.string.listening_to, StationNames.getName(this, defaultTitleSource));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText_);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row and the player state every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Fills the info dialog each time it is shown: each of the five sections (artist, album, year,
     * stream status, description) is visible only when its text is non-empty, and the title falls
     * back to a "no title" string. For the progress dialog it starts the matching background fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the dialog has laid out the
                        // description text; an earlier scroll would be clamped to the empty
                        // content.
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTINGTRACKINFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream that last failed is not queried again; it goes straight to
                // showTrackInfo with empty stream data, which shows just the title and
                // description.
                if (audioItem.type.isLiveStream()) {
                    // Query the stream unless it is the one that last failed
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty(), null);
                    }
                } else {
                    trackInfoItem = audioItem;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(audioItem, TrackInfo2.empty(), trackInfo);
                        }
                    };

                    // Bundled assets are read through a file descriptor, with the playlist folder
                    // put in front of a relative path. Example: folder "music" and URI "a.mp3"
                    // open "music/a.mp3"; an empty folder leaves "a.mp3".
                    if (audioItem.isAsset()) {
                        // Attempt to get asset file descriptor
                        AssetFileDescriptor fd = null;
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String assetPath_ = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath_ = playlist.folder + "/" + assetPath_;
                            }
                            fd = getAssets().openFd(assetPath_);
                            assetTask.execute(fd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTINGTRACKINFO);
                                        showTrackInfo(audioItem, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the position saved in pendingItemIndex, since the callback gets only the request code.
     * Only a grant of the first permission acts; a denial does nothing, and the pending state is
     * cleared for every code, including ones passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: a playlist already expanded by the
     * manager is expanded again, and a saved one is reloaded if under 24 hours old. A
     * non-expandable playlist keeps what onCreate built.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177367_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60 * 60 * 1000); // 24 hours in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the configuration is changing
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match those read in onCreate. The scroll offset is read and stored only while
     * the info dialog is up; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start cycle under one bindRequested guard, registers the three
     * receivers if not already registered, and refreshes the playback UI, which does nothing until
     * the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Resume the streaming mode preference
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            // The play-side binding carries a START action; the cache binding starts at the same
            // moment, but its connected state is tracked separately in cacheBound.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach receivers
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
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update playback UI items such as play/pause buttons and track title
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * any cache sync, unbinds, unregisters the receivers, drops view references that onStart and
     * the update paths look up again, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable) {
            if (!Radio177367_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect service connections
        if (serviceBound) {
            // Both connections are unbound together, inside the same check on the player
            // connection's bound flag.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Detach receivers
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

        // Cleanup references to views
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress indicator
        hideRefreshAction();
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
    protected boolean isParentReachable() {
        // The parent activity counts as reachable when the theme checker accepts this activity for
        // the "material" theme.
        return parentChecker.check(this, "material");
    }

    /**
     * Get the Activity classes that are candidates for the "parent" Activity.
     *
     * @return an array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receiver for playback broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so another
         * screen's playback does not change these controls. STATE_CHANGED updates the buttons,
         * blinker, seek bar and title for Paused, Playing, Stopped and Preparing, and then redraws
         * the rows so their state icons follow.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // The state extra is turned into the enum with valueOf, so it must be the exact
                // name of a PlaybackState constant.
                AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(state);
                switch (stateCode) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped rewinds the seek bar and time, shows the play button, and blanks the
                    // title unless it already shows the "no track" text, so that placeholder stays
                    // visible.
                    case Stopped:
                        // Lookup seek bar if needed
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the title
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's text for the new track at once and the pause
                    // button, before playback really begins.
                    case Preparing:
                        // Update the text view and play button
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Change seek position / current time text
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows 0:00.
                    int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Change status text
                String status = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. While the service is stopped, a new
                // text is blanked when the title already shows something other than that string.
                // Example: title "Song", service stopped, broadcast "Next" results in an empty
                // title.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver to handle when the SetRingtoneService is done setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receiver for signals from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to handle when the PlaylistManager has completed an action
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the playlist with the manager's copy, re-apply the
         * stored repeat and shuffle preferences over it, merge it with the service and redraw the
         * list. NOT_LOADED falls back to expanding from resources. Only an ERROR with status
         * ERROR_EXPANDING hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the playlist field changes: true when the service has no
                // playlist or holds one that matches the old playlist, which decides whether the
                // service is handed the new copy.
                final boolean isAudioServicePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist playlist_ = Radio177367_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffle;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // PlaylistManager will save the playlist
                    savePlaylist();

                    // Hand the playlist to the service if it was already playing it
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start flashing the current time if this playlist is paused
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Try to expand the playlist
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                final boolean isAudioServicePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist playlist_ = Radio177367_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffle;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Hand the playlist to the service if it was already playing it
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, even when the manager had no playlist to give, so the
                // refresh progress stops.
                hideRefreshAction();
            } else if ("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping the
     * service's current track selected when it plays the same playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so both checks below look at the
        // same object. If the service plays a different playlist, it is left alone. Otherwise the
        // current index is taken from the service's playlist, or, when that index is -1 or its
        // item differs from the service's current item, found in the new list by item and then by
        // URI. Example: service item X now at position 5 of the new list gives newPlaylist index
        // 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy also gets the service's playback state before the service receives
                // it, so row states stay the same after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo, final TrackInfo tags) {
        // Clear the task
        infoTask = null;
        // Task and item are cleared at once so a cancel or onDestroy after this point finds
        // nothing to stop. All view and dialog work is posted to the handler, so it runs on the
        // main thread in order after the current callback.
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    // Any stream result other than the TrackInfo2.empty() object is shown as
                    // stream data: the song title goes two line breaks below the item title, the
                    // listener counts and bitrate fill the status section, and artist, album and
                    // year are blanked.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String status = "";
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        status = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        status += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + eol;
                        status += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackInfo.peakListeners)) + eol;
                        status += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackInfo.maxListeners)) + eol;
                        status += getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackInfo.bitrate));
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                    } else {
                        // The file path shows the item title and, when tags were read, their
                        // artist, album and year; without tags those three are empty and their
                        // sections stay hidden.
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the first fully visible row, the player state and the current track to this
     * activity's private preferences; NO_POSITION, for example an empty list, is stored as 0.
     * commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        // Save the current index and top position so we can restore it later
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Save the current player state and track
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
     * Scrolls to the row saved by saveListState, or to row 0 if nothing was saved;
     * refreshPlaylistView calls it every time it shows a playlist.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Stores the command and position before asking, so onActivityResult can resume them. OK opens
     * the system write-settings screen for this package; Cancel, any other button, or dismissing
     * the dialog clears the pending state.
     */
    private void requestWriteSettingsPermission(final int command, int itemIndex) {
        // The activity intent will return the result to onActivityResult
        permissionRequestCode = command;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Storage permission granted: the sound is set at once and the pending state cleared. Not
     * granted: the prompt is shown, after an explanation dialog when Android asks for one, and
     * onRequestPermissionsResult completes the job with the saved position.
     */
    private void requestStoragePermissionAndSet(final int command, int itemIndex) {
        // Request the WRITE_EXTERNAL_STORAGE permission if necessary;
        // onRequestPermissionsResult completes the task

        permissionRequestCode = command;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from permissionRequestCode when
                                        // OK is tapped, so it is whatever command is pending at
                                        // that moment.
                                        ActivityCompat.requestPermissions(Radio177367.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        command);
            }
        } else {
            // Permission has already been granted
            switch (command) {
                case RINGTONE1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * App-wide preference file holding REPEAT_MODE and PLAYLIST_MODE, shared by every screen that
     * opens the same name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE preference, then this playlist's mode, then the
     * service's, then SEQUENTIAL. Example: nothing stored, no playlist, and service in SHUFFLE
     * gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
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
     * Applies the mode to the service and this playlist and stores it, so the next playlist build
     * and the repeat indicator read the same value. A null or empty message, as the options menu
     * passes, gives no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // Set the new repeat mode for the service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Save the new repeat mode
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and, separately, on the service's playlist, which may be
     * another object, then stores it so getPlaylistMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // Set the new shuffle mode for the service and playlist
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist playlist_ = null;
        if (audioService != null) {
            playlist_ = audioService.getPlaylist();
        }
        if (playlist_ != null) {
            playlist_.shuffleMode = newShuffleMode;
        }

        // Save the new playlist playmode
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Inform the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles update the visible
     * message instead of queueing a toast per tap.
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
     * The same click handler serves OK and Cancel and tells them apart by the button constant;
     * back or an outside tap reaches the cancel handler instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickHandler, DialogInterface.OnCancelListener onCancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickHandler)
                .setNegativeButton(android.R.string.cancel, onClickHandler)
                .setOnCancelListener(onCancelHandler)
                .create()
                .show();
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved file
     * older than the given age counts as not usable.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Ask the playlist manager to load the saved playlist
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177367.PlaylistManager.action.LOAD", null, this, Radio177367_PlaylistManager.class);
        String filename = "Radio177367_playlist.json";
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * The manager first receives an empty playlist carrying the id, source, modes and class name,
     * and then the resource array ids to fill it from. It saves the result to the playlist file
     * after expanding, and refresh progress shows until the EXPANDED or ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the resources
        Intent intent = new Intent("com.elnovan.montreal.Radio177367.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177367_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Radio177367/radio_playlist_629644_504518_177367";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
        playlistExpander.className = getClass().getName();
        Radio177367_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177367_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177367_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177367_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177367_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177367_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
     * Auto-play follows the same rule as in onServiceConnected but only with the service bound; if
     * it is not, the request stays pending for onServiceConnected. pendingAutoPlay is cleared only
     * when one of the auto-play branches ran.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177367));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay == true) {
                final boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Selects the track at the given index and asks the audio service to play it.
     */
    private void playTrack(int index) {
        // Start playing the selected stream
        if (playlist != null) {
            // The selection moves even when the service is missing, so the row shows as current;
            // the item is then read from the adapter, and a position it cannot resolve starts
            // nothing.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Set the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                startService(intent);

                // Look up the title view again on the next update
                trackTitleView = null;

                // If the connection dropped, the play intent is also used to bind again;
                // onServiceConnected then updates the UI, otherwise it is updated here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service's playlist isSameAs this screen's playlist; false while either is
     * null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return result;
    }

    /**
     * The caller's flag counts only when the service plays this playlist, so another screen's
     * playback always leaves the play button here. Play and pause are shown one at a time by
     * swapping visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If playing this playlist then show the pause image, else show the play image
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        // Lookup the play button if needed
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Lookup the pause button if needed
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the
     * stopped-state checks still see the latest text.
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
     * Looks the time view up lazily and caches it; a layout without it leaves the text unset.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(stringId);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; if the manager
     * is unavailable the result stays true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; read-only media counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Get the external storage state
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The manager reads its static current playlist, so it is set before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177367.PlaylistManager.action.SAVE", null, this, Radio177367_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177367_playlist.json");
        Radio177367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rejects the request when external storage is not mounted, there is no playlist or item, the
     * item is a live stream, or a ringtone is asked for on a device without telephony; each case
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setAsRingtoneOrSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are not supported on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", soundType);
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
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Write-settings access needs a runtime grant only from API 23; on earlier versions it counts
     * as granted.
     */
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean canWrite = (sdkVersion >= 23) ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * True for a non-null URI that differs from the last failed one. Example: last failure "a",
     * URI "b" gives true; URI "a" or null gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            String lastBadHtml2 = lastBadHtml;
            if (!html.equals(lastBadHtml2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 means take the toolbar theme's text color; if the theme attribute is not found,
     * themeColor keeps its previous value. The accent starts equal to themeColor and is refined
     * from the theme when possible. The play, pause and stop icons are tinted and the title and
     * time texts recolored with themeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resid));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor; // Setup a default quickly, and override if possible

        int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resid), themeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }
        TextView trackTimeTextView = (TextView) findViewById(R.id.time_current);
        if (trackTimeTextView != null) {
            trackTimeTextView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback. The activity field must be
     * set before execute, since doInBackground reads everything through it. The result is true
     * when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends android.os.AsyncTask {
        Radio177367 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Queued downloads are resumed only while NetworkState.isMobileConnected() reports
                // true.
                boolean isOnMobile = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    final boolean isAudioServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist the current item is AudioItem.empty(), so isCurrent
                    // compares against that placeholder and no item counts as current.
                    AudioItem currentItem = (isAudioServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it at
                    // the next step.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Check if this file is cached
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item stays pinned only with its file on disk.
                                // Otherwise it is unpinned.
                                if (cacheItem.downloaded) {
                                    // Must have the item already downloaded
                                    boolean keep = false;
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File itemFile = new File(filePath);
                                            if (itemFile.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Must have the file present on disk
                                    boolean keep = false;
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File itemFile = new File(filePath);
                                            if (itemFile.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }

                                    if (keep) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Mark this as not cached
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    // Resume queued items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Mark the item stopped if it is not the current track of the playing playlist
                                    if (!isAudioServicePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // If this item is playing, update the state to reflect the playback state
                            if (isAudioServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; items whose
                    // downloaded files exist, and records in other states, are skipped without
                    // counting a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            // Check if this file is cached
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Must have the item already downloaded
                                    boolean keep = false;
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File itemFile = new File(filePath);
                                            if (itemFile.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                    if (keep) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Must have the file present on disk
                                    boolean keep = false;
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File itemFile = new File(filePath);
                                            if (itemFile.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }

                                    if (keep) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Mark this as not cached
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The adapter is redrawn only for a run that was not cancelled and changed something.
            boolean modified = (Boolean) resultObject;
            if (!isCancelled() && modified) {
                // Notify the playlist adapter
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call super
    }

    /**
     * -1 means no toolbar swatch, so the control bar keeps its background. The action swatch goes
     * to applyThemeColors, where a -1 value falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int actionSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionSwatch);
    }

    @Override
    protected void setContentView() {
        // Every screen of this activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * With no refresh item yet, the request is kept in refreshProgressPending and replayed by
     * onCreateOptionsMenu; with one, the action view is expanded and the flag cleared.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Acts only when the service plays this playlist. With a track loaded, the title is refreshed
     * only if the title view was dropped, the position is shown, and progressUpdater is started
     * one second later when playing; the play and pause buttons are then set from the service
     * state.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean playing = audioService.hasTrack();

                // Update track title from audio service
                if (playing) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current position from the audioService
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If the AudioService says the media is playing...
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // Update the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * -1 means no track requested; set from the launch intent in onCreate and cleared by whichever
     * of onServiceConnected or refreshPlaylistView first runs the auto-play check.
     */
    private int autoPlayTrack = -1;
}
