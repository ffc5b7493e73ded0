/*
 * Runs a radio screen that lists a playlist of streams or tracks in a RecyclerView, binds to
 * AudioService for playback and AudioCacheService for downloads, and mirrors their state in
 * play/pause buttons, a title line and a time readout. The playlist either is built at once from
 * resource arrays or comes from Radio177347_PlaylistManager, whose broadcasts replace the playlist
 * field, sync it into the service and rebuild the adapter. Playback state comes back through local
 * broadcasts that are acted on only while the service holds a playlist isSameAs this one. Service
 * binding and receiver registration happen in onStart and are undone in onStop, so service-driven
 * updates only arrive between those calls. Row context-menu actions lead to a track info dialog,
 * sharing, cache operations, playback control, or a write-settings then storage permission chain
 * that ends in SetRingtoneService.
 */
package com.elnovan.montreal;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the control buttons and is also handed to
 * PlaylistAdapter in refreshAdapter as the row click and context-menu listener.
 */
public class Radio177347 extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ItemContextMenuListener
{
  // Context menu groups
  private static final int MENU_GROUP_ID_RINGTONE = 1;
  /**
   * onContextItemSelected dispatches on these group ids, while each menu item's id carries the
   * playlist position; of these, onCreateItemContextMenu adds only the INFO, RINGTONE,
   * NOTIFICATION, ALARM and SHARE groups.
   */
  private static final int MENU_GROUP_ID_NOTIFICATION = 2;
  private static final int MENU_GROUP_ID_ALARM = 3;
  private static final int MENU_GROUP_ID_SHARE = 4;
  private static final int MENU_GROUP_ID_INFO = 6;
  private static final int MENU_GROUP_ID_REMOTE_PLAY = 11;
  private static final int MENU_GROUP_ID_CACHE = 12;
  private static final int MENU_GROUP_ID_CANCEL = 13;
  private static final int MENU_GROUP_ID_ISPLAYING = 14;
  private static final int MENU_GROUP_ID_LOCAL_PLAY = 15;
  private static final int MENU_GROUP_ID_PAUSE = 16;
  private static final int MENU_GROUP_ID_STOP = 17;
  private static final int MENU_GROUP_ID_CLEAR = 18;
  private static final int MENU_GROUP_ID_DELETE = 19;

  // Permission request codes
  private static final int REQUEST_RINGTONE_MANAGE_AND_READ_EXTERNAL_STORAGE = 1;
  /**
   * Each code is used both as the requestPermissions code and as pendingRequestCode, and
   * checkPermissionAndSetRingtone maps each one to a RingtoneManager type;
   * REQUEST_PERMISSION_WRITE_SETTINGS is kept apart for the settings screen's activity result.
   */
  private static final int REQUEST_NOTIFICATION_MANAGE_AND_READ_EXTERNAL_STORAGE = 2;
  private static final int REQUEST_ALARM_MANAGE_AND_READ_EXTERNAL_STORAGE = 3;
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

  /** Player type handed to the audio service */
  private static final int PLAYER_STREAM = 3;

  // Saved state keys
  private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate, carrying the track info
   * dialog, the status text and the refresh menu flags across recreation.
   */
  private static final String PREFS_LAST_BAD_HTML = "LastBad7Html";
  private static final String PREFS_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String PREFS_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String PREFS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String PREFS_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String PREFS_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String PREFS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String PREFS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String PREFS_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String PREFS_STATUS_TEXT = "StatusText";
  private static final String PREFS_EXPAND_SHOW_PROGRESS = "StartProgressWhenActionReady";
  private static final String PREFS_EXPAND_AVAILABLE = "NeedRefreshAction";
  private static final String PREFS_EXPAND_ENABLED = "PlaylistIsExpandable";
  /**
   * These last three go to the activity's own getPreferences store through saveListIndex rather
   * than to the Bundle, and restoreListIndex reads PREFS_LIST_INDEX back from there.
   */
  private static final String PREFS_LIST_INDEX = "listIndex";
  private static final String PREFS_CURRENT_STATE = "playerState";
  private static final String PREFS_CURRENT_TRACK = "currentTrack";

  private static boolean defaultFlag = true;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it to check this activity
   * against "material".
   */
  private static AndromoActivity.ActivityThemeChecker helper = new AndromoActivity.ActivityThemeChecker();

  /** Requesting permission to set ringtone */
  private int pendingRequestCode = -1;
  /** Playlist index chosen from the context menu */
  private int pendingRequestType = -1;

  // Audio
  private PlayerType playerType = PlayerType.STREAM;

  /** Id used to look up the station name when sharing */
  int stationNameId = -1;
  /**
   * Accent colour from onToolbarSwatchReady, painted on the music_controls box; stays unset until
   * a non -1 accent arrives.
   */
  private int swatchColor;

  /** Reusable toast */
  private Toast toast = null;

  /** Color for audio controls */
  private int themeTint = 0xDFFFFFFF;
  /**
   * themeTint colours the play, pause and stop buttons, the title and the time; applyThemeColor
   * recomputes both tints from the toolbar theme or palette.
   */
  private int textTint = 0xDFFFFFFF;

  /** Currently bound to service */
  private boolean serviceBound = false;
  /** We've requested the service to bind */
  private boolean bindRequested = false;

  /** Audio service */
  private AudioService audioService;

  /** Receive messages from AudioService */
  private AudioServiceReceiver audioReceiver;

  /** Set ringtone service */
  private SetRingtoneReceiver ringtoneReceiver;

  /** Playlist manager */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Obtained in onCreate; receivers registered through it in onStart only receive broadcasts sent
   * with LocalBroadcastManager inside this process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * These flags decide which entries onCreateItemContextMenu adds and are checked again in
   * onContextItemSelected before acting; as initialised, only sharing is enabled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Read by onCreateOptionsMenu to pin the share action to the toolbar with its icon, or to remove
   * it from the menu.
   */
  private boolean shareMenuVisible = true;

  // Cache manager
  private AudioCacheService cacheService;
  /**
   * Set and cleared by cacheConnection's callbacks.
   */
  private boolean cacheBound;

  // View elements
  private String statusText;

  /**
   * View references are looked up lazily by setTrackTitle, setTimeText and updatePlayPauseButtons,
   * and titleView and seekBar are nulled in onStop, so a null here may only mean the view has not
   * been looked up again yet.
   */
  private TextView titleView;
  /**
   * Toggled by the blink runnable; each tick shows the time view when this is true and hides it
   * when false, then flips it.
   */
  private boolean timeBlinkOn = false;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the fields and
   * by onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;
  private TextView timeView;

  // Player
  private final Handler handler = new Handler();

  // Display rotation at creation
  private int rotation = -1;

  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none; consumed by whichever of
   * onServiceConnected or refreshAdapter first runs with both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * True on a fresh launch that did not come from a notification; asks for track 0 to start once
   * the playlist and the service are both ready.
   */
  private boolean autoPlayPending;

  /**
   * Set true while the activity is being retained over a configuration change and cleared again in
   * onPause.
   */
  private boolean retainingInstance;

  /**
   * Created in onCreate; the receivers, playTrack, onClick and onServiceConnected call getAdapter
   * on it without a null check, so it must be set before any of them runs.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Options menu
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
   * it, and it is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh action stays in the options menu; onCreate sets it only for an expandable
   * playlist.
   */
  private boolean refreshAvailable;

  // whether to expand/load the playlist of results
  private boolean playlistExpandable;

  // Current playlist
  private Playlist playlist;

  /**
   * True while the track info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
   * is set, and it is saved so a recreated screen can reopen the sheet.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
   * reapplied in onPrepareDialog after the description is set.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's text fields, filled by setTrackInfo and saved in the Bundle so the dialog
   * can be refilled after recreation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the wait dialog (id 3) is pending, and
   * parcelled by onSaveInstanceState so a recreated screen knows a fetch was under way.
   */
  AudioItem trackInfoItem;
  /**
   * The running info lookup; cancelled when the wait dialog is cancelled and in onDestroy, and
   * cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask currentInfoTask;

  // Last HTML string that didn't work to get now-playing information
  volatile String lastBadHtml;

  /**
   * Makes the time readout flash while paused: started on the Paused state and stopped, with the
   * view forced visible, on Preparing, Playing and Stopped.
   */
  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        // Visibility is set from the flag before it flips, so with timeBlinkOn false the first
        // tick after start hides the time and the second shows it again.
        timeView.setVisibility(timeBlinkOn ? View.VISIBLE: View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  // Timer runnables
  private Runnable updateProgressRunnable = new Runnable()
  {
    @Override
    public void run() {
      // The runnable reposts itself every 1000 ms only while the service reports playing, so after
      // a pause or stop the loop ends at its next tick; updateUiFromService starts it.
      if (audioService == null) return;
      if (seekBar != null) {
        int pos = audioService.getPosition();

        // getPosition returns -1 when there is no position; the text then falls back to 0:00 while
        // the bar is handed the raw value.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
      }
      else {
        // Without a seek bar only the text is refreshed and the loop reposts on timeView, which
        // relies on setTimeText having found that view.
        int pos = audioService.getPosition();

        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) timeView.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Registered in onStart for the service's state, position, now-playing text, track and error
   * broadcasts, and unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore state changes from other playlists
      if (!isPlayingThisPlaylist()) return;

      if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
        // STATE carries an AudioService.PlaybackState name; valueOf throws on a null or unknown
        // name, so every STATE_CHANGED sender must attach a valid one.
        String extra = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
        intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extra);

        switch (newState) {
          case Preparing:
            // Preparing shows the new title and the pause button straight away and resets the time
            // to 0:00 before any position has arrived.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);

            if (progressBlinker != null && timeView != null) {
              progressBlinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");

            break;

          case Playing:
            // Start the timer update
            updateUiFromService();

            updatePlayPauseButtons(true);

            if (progressBlinker != null && timeView != null) {
              progressBlinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            break;

          case Paused:
            // Paused leaves the bar and time where they are and starts the blinker, so the paused
            // position flashes.
            updatePlayPauseButtons(false);
            if (progressBlinker != null) progressBlinker.start();
            break;

          case Stopped:
            // Stopped can arrive after onStop nulled seekBar, so the bar is looked up again before
            // it is reset to 0.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);

            setTimeText("0:00");

            updatePlayPauseButtons(false);

            if (progressBlinker != null && timeView != null) {
              progressBlinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            // Clear the title unless it is the "no track" text
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          default:
        }

        // Update buttons
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Row buttons reflect playback state, so every state change redraws the whole list.
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED carries the position in SEEK_POSITION, default 0; both branches format
        // it the same way and only one also moves the bar.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        // Otherwise, just update the TextView
        else {
          int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);

          setTimeText(TimeFormatter.format(pos));
        }
      }
      // Broadcast when the now-playing text changes
      else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");

        // A missing or empty text is replaced by the no_track string, which the Stopped handling
        // treats as a title to keep rather than clear.
        if (title == null || title.length() == 0) title = getString(R.string.no_track);
        else {
          // While stopped, keep the title blank unless it shows the "no track" text
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              title = "";
            }
          }
        }

        setTrackTitle(title);
      }
      // Broadcast to indicate that current track or maybe just its attributes have changed
      else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
      }
      // Error broadcasts
      else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
        // Errors replace the title text; an error broadcast without a message leaves the title
        // alone.
        String msg = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");

        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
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
   * LOADED and EXPANDED install the manager's current playlist, NOT_LOADED falls back to expanding
   * from resources, and an ERROR with ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // changedPlaylist is computed against the playlist field before it is replaced: false when
      // no service is bound, true when the service has no playlist or holds one isSameAs ours.
      // With no service both hand-overs below are skipped and onServiceConnected later adopts or
      // supplies the playlist.
      if ("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // See if we are playing this playlist
        boolean changedPlaylist = audioService != null?
              (audioService.getPlaylist() != null? audioService.getPlaylist().isSameAs(playlist): true): false;
        // Repeat and shuffle are the modes last chosen on this screen.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager hands the parsed playlist over through its static current-playlist slot
        // rather than the intent; a null slot means nothing is installed and the rest of the
        // broadcast is ignored.
        Playlist temp = Radio177347_PlaylistManager.getCurrentPlaylist();

        if (temp != null) {
          playlist = temp;
          // The stored repeat and shuffle choices override whatever modes the loaded playlist
          // carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keep the service's current track selected and hand over the new playlist
          syncServicePlaylist(playlist);

          // refreshAdapter also scrolls to the saved list position and may start a pending
          // auto-play now that a playlist exists.
          refreshAdapter();

          // Saving right after loading writes the playlist back through the manager with the
          // preferred modes applied.
          savePlaylist();

          // If we changed the playlist that is currently playing, update it
          if (changedPlaylist) {
            // set the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_STREAM;
          }

          // Set time and text fields
          updateUiFromService();

          // If we were already playing, ensure we start blinking
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) progressBlinker.start();
            }
          }
        }
      }
      else if ("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist: the list is rebuilt from the resource arrays, which also
        // starts the refresh spinner.
        expandPlaylist();
      }
      else if ("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // See if we are playing this playlist
        boolean changedPlaylist = audioService != null?
              (audioService.getPlaylist() != null? audioService.getPlaylist().isSameAs(playlist): true): false;
        // EXPANDED repeats the LOADED steps except savePlaylist and the UI refresh; expandPlaylist
        // already sets SAVE_AFTER_EXPANDING, so the manager saves the result itself.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist temp = Radio177347_PlaylistManager.getCurrentPlaylist();

        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keep the service's current track selected and hand over the new playlist
          syncServicePlaylist(playlist);

          refreshAdapter();

          // If we changed the playlist that is currently playing, update it
          if (changedPlaylist) {
            // set the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_STREAM;
          }
        }

        // Hide the "progress" indicator
        stopRefreshAnimation();
      }
      else if ("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS names a PlaylistStatus; only ERROR_EXPANDING has an effect here, stopping the
        // spinner started by expandPlaylist.
        String status = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws if the status string is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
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
   * Background pass over the playlist that reconciles AudioCacheService records with files on disk
   * and with what the audio service is playing, returning true if any record changed so
   * onPostExecute redraws the list. Its activity field must be set before execute, since
   * doInBackground dereferences it first.
   */
  final class RefreshCacheTask extends AsyncTask
  {
    Radio177347 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // With no playlist or no cache service there is nothing to reconcile, and false means no
      // redraw.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
        }

        return false;
      }

      boolean changed = false;
      // A file is checked for on disk whenever a file name is recorded. If it is missing, manual
      // items are marked not cached and downloaded items are reset to NONE.
      boolean mobileConnected = NetworkState.isMobileConnected();

      // If we have an active service and playlist, check each file
      if (activity.audioService != null) {
        // activePlaylist decides whether the service's current item is used for the comparisons
        // below; when another playlist is playing, AudioItem.empty() is compared against instead.
        boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem audioItem = activePlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
        int count = activity.playlist.size();
        CacheItem cacheItem;
        AudioItem playItem;
        String filename;
        boolean cacheCauseSame;
        boolean cacheFileSame;
        CacheItem.CacheState cacheState;

        // isCancelled is checked before each item, so cancel(true) from onStop ends the pass
        // between items.
        for (int i = 0; i < count && !isCancelled(); i++) {
          playItem = activity.playlist.getItem(i);

          if (playItem != null) {
            filename = playItem.uri;
            cacheCauseSame = playItem.isSameAs(audioItem);

            // Find the state of the cache based on the name
            if (activity.cacheService.isDownloaded(filename)) {
              // Only items the cache service reports by uri are reconciled; items it does not know
              // are skipped apart from the current-track update below.
              cacheItem = activity.cacheService.getItem(filename);

              // See if the item is set to be cached manually
              if (cacheItem.downloaded) {
                cacheFileSame = false;

                if (activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                  File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                  boolean exists = file.exists();

                  if (exists) cacheFileSame = true;
                }

                if (!cacheFileSame) {
                  // Set the item to not cached if we can't find it on the phone
                  activity.cacheService.setItemDownloaded(filename, false);
                  changed = true;
                }
              }
              // See if the item is set to be cached automatically
              else {
                // For an automatically cached item only DOWNLOADED is checked against disk: a
                // present file is marked downloaded, a missing one is reset to NONE, and either
                // way the pass counts as a change.
                cacheState = cacheItem.state;
                cacheFileSame = false;

                // If the item has been downloaded before, check the cache directory
                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cacheService != null &&
                        cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0) {
                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                    boolean exists = file.exists();

                    if (exists) cacheFileSame = true;
                  }

                  // Keep the item cached if its file is present, otherwise reset it
                  if (cacheFileSame) {
                    activity.cacheService.setItemDownloaded(filename, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }

              // Get the cache state again since it may have changed
              cacheState = cacheItem.state;

              // Resume a queued download when allowed
              if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                // A QUEUED item is resumed only while NetworkState reports a mobile connection,
                // and only if it is downloadable and not a live stream.
                if (playItem.isDownloadable() &&
                      !playItem.type.isLiveStream()) {
                  activity.cacheService.downloadFile(playItem.uri);
                }
              }
              // Check to see if we play something but we are not actually playing it anymore
              else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING record for anything other than the service's current item
                // of this playlist becomes STOPPED; for example, after switching tracks the
                // previous item still reads PLAYING until this pass.
                if (!activePlaylist || !cacheCauseSame) {
                  activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // If this is the current track, update the cache state
            if (activePlaylist && cacheCauseSame) {
              // The current item's record takes the service's live state, STREAMING or PLAYING
              // while playing and PAUSED while paused; a stopped service leaves the record as it
              // was.
              if (activity.audioService.isPlaying()) {
                CacheItem.CacheState state = activity.audioService.isStreaming()?
                      CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;

                activity.cacheService.setItemStatus(filename, state);
                changed = true;
              }
              // Update paused state
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      // Without the audio service, only check the cached files
      else {
        // Without a service this branch only checks files on disk; queued downloads and playing
        // states are left alone, and its own flag is copied into changed at the end.
        boolean changed1 = false;
        String filename;
        boolean cacheFileSame;
        CacheItem cacheItem;
        CacheItem.CacheState cacheState;
        AudioItem audioItem;
        int count = activity.playlist.size();

        for (int i = 0; i < count && !isCancelled(); i++) {
          audioItem = activity.playlist.getItem(i);

          if (audioItem != null) {
            filename = audioItem.uri;

            // Find the state of the cache based on the name
            if (activity.cacheService.isDownloaded(filename)) {
              cacheItem = activity.cacheService.getItem(filename);

              // See if the item is set to be cached manually
              if (cacheItem.downloaded) {
                cacheFileSame = false;

                if (activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                  File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                  boolean exists = file.exists();

                  if (exists) cacheFileSame = true;
                }

                if (!cacheFileSame) {
                  // Set the item to not cached if we can't find it on the phone
                  activity.cacheService.setItemDownloaded(filename, false);
                  changed1 = true;
                }
              }
              // See if the item is set to be cached automatically
              else {
                cacheState = cacheItem.state;

                // If the item has been downloaded before, check the cache directory
                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                  cacheFileSame = false;

                  if (activity.cacheService != null &&
                        cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0) {
                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                    boolean exists = file.exists();

                    if (exists) cacheFileSame = true;
                  }

                  if (cacheFileSame) {
                    activity.cacheService.setItemDownloaded(filename, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  }

                  changed1 = true;
                }
              }
            }
          }
        }

        changed = changed1;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast holds; a cancelled task never
      // redraws.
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

  /**
   * Cancelled and dropped in onStop.
   */
  private RefreshCacheTask refreshTask;

  private CacheBinding pendingCacheOp;

  /** The connection between the AudioService and the player */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      // From here on audioService is set, and handlers that check it for null start acting on it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // The UI is synced first, so returning to a service that is already playing shows the
      // current time and buttons at once.
      updateUiFromService();

      // Blink the time while paused
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) progressBlinker.start();
        }
      }

      // Load or create new
      if (playlist != null && audioService != null) {
        Playlist temp = audioService.getPlaylist();

        // If the service already holds this playlist, use its copy; otherwise hand ours over.
        if (temp != null && temp.size() != 0) {
          // If the service holds a non-empty playlist isSameAs ours, its instance replaces ours so
          // both share the same index and state; a non-empty playlist that is not the same is left
          // playing untouched.
          if (playlist.isSameAs(temp)) {
            playlist = temp;

            // Reset the player since the playlist may have changed
            audioService.playerType = PLAYER_STREAM;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(temp);
          }
        }
        else {
          // An empty or absent service playlist is replaced by ours, with auto-play switched off.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_STREAM;
          audioService.setAutoPlay(false);
        }

        // Auto-play only starts when the service is stopped, or paused on another playlist; for
        // example, a service paused on this same playlist keeps its paused track instead of
        // jumping to autoPlayTrack.
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped() ||
              (audioService.isPaused() && !isSamePlaylist);
        // Each request is consumed here whether or not it could play, so refreshAdapter will not
        // repeat it.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /** The connection to the cache service */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Point the cache service at its data files
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.ensureLoaded("Radio177347_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Any pending cache operation is dropped together with the connection.
      pendingCacheOp = null;
    }
  };

  /**
   * Syncs title, time and buttons from the service, and does nothing unless the service holds this
   * playlist; while playing it posts the progress loop with a 1000 ms delay, after which the loop
   * keeps itself going.
   */
  private void updateUiFromService() {
    // Seek, play, pause, and stop button
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // If we have not set track title yet, because of lack of service, do it now
        if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

        // Set the current time
        int pos = audioService.getPosition();

        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          setTimeText("0:00");
        }

        // Start the timer update
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(updateProgressRunnable, 1000);
        }
      }
      else {
        // With no track the time shows 0:00, and the buttons below are still updated.
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /** Hands the current playlist to the playlist manager to be saved. */
  private void savePlaylist() {
    Intent intent = new Intent("com.elnovan.montreal.Radio177347.PlaylistManager.action.SAVE", null,
      Radio177347.this, Radio177347_PlaylistManager.class);

    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
      "Radio177347_playlist.json");
    // The playlist itself travels through the manager's static slot, which must be filled before
    // startService; the intent only names the file.
    Radio177347_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /** Makes the service's current track the selected one in the new playlist and hands it over. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service nothing is synced here; the playlist is looked at again in
    // onServiceConnected.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();

      if (current != null) {
        // When the service's playlist does not match the playlist field, it must still be isSameAs
        // the new one, or the method returns before any hand-over; for example, a service playing
        // a different station list is left alone.
        if (!current.matches(playlist)) {
          if (!current.isSameAs(newPlaylist)) return;

          int index = current.getCurrentIndex();

          // The service's own index is used only if it points at the service's current item;
          // otherwise that item is looked up in the new list, first with indexOf and then by uri,
          // and an invalid result leaves the new list's index unchanged.
          if (index == -1 ||
                !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist takes the service's playback state, so later reads such as
        // saveListIndex reflect the service rather than a stale value.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_STREAM;
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio177347_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable only when the shared checker accepts this activity for
    // "material".
    return helper.check(this, "material");
  }

  /**
   * An accent of -1 means no palette colour, so the controls box keeps its layout colour;
   * textTitle is passed on, where -1 makes applyThemeColor fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int accent, int textTitle) {
    if (accent != -1) {
      swatchColor = accent;

      LinearLayout audioBox = (LinearLayout) findViewById(R.id.music_controls);

      if (audioBox != null) audioBox.setBackgroundColor(swatchColor);
    }

    applyThemeColor(textTitle);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    MenuItem mi;
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When share is visible it is pinned to the toolbar with the share icon; otherwise the item is
    // removed from the menu.
    if (shareMenuVisible) {
      mi = menu.findItem(R.id.share);

      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept only while refresh is offered, and a spinner requested before the menu
    // existed is started now.
    if (refreshAvailable) {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
       startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Repeat choices count as handled only when there is a playlist; without one the selection
      // falls through to the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.share:
        {
          // Share text prefers the service's now-playing title plus the stream uri for remote
          // items, then the playlist's selected item, then a generic listening line naming the
          // station.
          String text = "";

          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();

            // The no_track placeholder is never shared as a title.
            if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
            AudioItem item1 = audioService.getCurrentItem();

            if (item1 != null && item1.isRemote()) {
              if (text.length() > 0) text = text + " ";

              text = text + item1.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = formatNowPlaying(playlist.getCurrentItem());
          }

          if (text.length() == 0) {
            text = getString(R.string.listening_to,
                  StationNames.getName(this, stationNameId));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
        }
        break;

      // The scroll position is saved first so that refreshAdapter can scroll back to it once the
      // rebuilt list arrives.
      case R.id.refresh:
        {
          // Remember where we are and which item selected
          saveListIndex();
          expandPlaylist();

          analyticsEvent();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a service intent with the service's own stop action rather than as a
          // direct call.
          startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
        }
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      // Dialog 2 is the track info sheet; its view is kept in trackInfoView so onPrepareDialog can
      // refill it each time, and both OK and cancel clear showingTrackInfo so the sheet is not
      // reopened after recreation.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

      // Dialog 3 is an indeterminate wait shown while info is fetched; cancelling it cancels the
      // task and clears trackInfoItem, so onSaveInstanceState no longer records a pending fetch.
      case 3:
        ProgressDialog progress = new ProgressDialog(this);

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // mark this current task as invalid so we don't use results
            if (currentInfoTask != null) {
              currentInfoTask.cancel(true);
              currentInfoTask = null;
              trackInfoItem = null;
              // Removing rather than dismissing discards the dialog, so the next showDialog(3)
              // builds a new one.
              removeDialog(3);
            }
          }
        });

        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Only fill in the dialog while track info is shown and its view exists
        if (!showingTrackInfo || trackInfoView == null) break;

        // An empty or missing title shows track_has_no_title instead.
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(trackInfoTitle != null &&
              trackInfoTitle.length() > 0? trackInfoTitle:
              getString(R.string.track_has_no_title));

        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.
              findViewById(R.id.artist_text);

        // Each optional section's heading, separator and text are shown together when its value is
        // non-empty and all hidden otherwise, so an empty field leaves no heading behind; the same
        // rule repeats for album, year, stream info and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumSeparator = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearSeparator = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        // Shoutcast info
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.
                  findViewById(R.id.scrollview);

            // Only the description section restores the saved offset; the scroll is posted to the
            // view's queue so it runs after the text change above has been processed.
            if (scrollView != null) {
              // Get the scroll view to apply the offset asynchronously
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }

        break;

      case 3:
        // Preparing dialog 3 starts the fetch: live streams query stream info unless their uri is
        // the last one that failed, asset items are read through an AssetFileDescriptor, and other
        // items go to RemoteInfoTask.
        final AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.type.isLiveStream()) {
            // A uri that failed before skips the lookup and shows the item's own fields at once.
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;

              StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                @Override
                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                  showTrackInfo(item, trackInfo, null);
                }

                @Override
                public void onError(String url, int code) {
                  // Remembering the failing uri makes the next request for the same stream go
                  // straight to the item's own fields.
                  lastBadHtml = url;
                }
              });
              currentInfoTask = task;

              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, TrackInfo2.empty(), null);
            }
          }
          else {
            String filename = item.uri;

            trackInfoItem = item;

            TrackInfoCallback callback =
              new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                  showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                }
              };

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              currentInfoTask = task;

              try {
                // Get the full file path
                String assetsDir = playlist != null ? playlist.folder : null;
                String fullPath = filename;

                // Asset names are joined to the playlist folder; for example folder "audio" and
                // file "a.mp3" open "audio/a.mp3", while a null or empty folder opens the name as
                // it is.
                if (assetsDir != null && !"".equals(assetsDir)) {
                  fullPath = assetsDir + "/" + filename;
                }

                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                task.execute(afd);
              }
              catch (IOException e) {
                // A missing asset still ends the wait: the info sheet is shown with only the
                // item's own fields.
                e.printStackTrace();
                currentInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, TrackInfo2.empty(), null);
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              currentInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // Cannot find current audio item in the list indexes
          if (handler != null) {
            // No item to describe, so the wait dialog is removed and a toast explains why; posting
            // defers the removal until onPrepareDialog has returned.
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Radio177347.this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            });
          }
        }

        break;
    }
  }

  /**
   * Fills the track info dialog fields and shows it on the UI thread. A file's tags, when given,
   * fill the artist, album and year.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
    // Clearing these marks the fetch finished, so onSaveInstanceState stops carrying a pending
    // item.
    currentInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      // The dialog work is posted to the handler created on the main thread, so this method can be
      // reached from task callbacks.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, info, tags);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds the sheet's strings: with stream info the title gains the song title and a five-line
   * status block, and with file tags the artist, album and year come from them.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info, final TrackInfo tags) {
    String shoutcast;

    // The != compares references, so only the shared TrackInfo2.empty() instance counts as no
    // stream info.
    if (info != null && info != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");

      // For example, item title "Jazz" and song "Blue" give "Jazz", two line separators, then
      // "Blue"; an empty song title leaves just "Jazz".
      trackInfoTitle = info.getSongTitle().length() > 0 ?
            item.title + newline + newline + info.getSongTitle() : item.title;
      // Any non-zero status reads as online; the listener and bitrate lines follow, one per line.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                  R.string.metadata_status_offline)
            + newline
            + getString(R.string.metadata_current_listeners,
                  info.currentListeners, info.uniqueListeners)
            + newline
            + getString(R.string.metadata_peak_listeners, info.peakListeners)
            + newline
            + getString(R.string.metadata_max_listeners, info.maxListeners)
            + newline
            + getString(R.string.metadata_bitrate, info.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Without tags these become empty strings, which onPrepareDialog hides.
    trackInfoArtist = tags != null ? tags.artist : "";
    trackInfoAlbum = tags != null ? tags.album : "";
    trackInfoYear = tags != null ? tags.year : "";
    trackInfoDescription = item.description;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrack(position);

    analyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the playlist position as its item id, which onContextItemSelected reads back
    // as the row index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedAudio = playlist.getItem(position);

      if (selectedAudio != null) {
        menu.setHeaderTitle(selectedAudio.title);
        menu.add(MENU_GROUP_ID_INFO, position, 0,
          R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony; the other entries depend only on their flags.
      if (ringtoneEnabled && hasTelephony()) menu.add(MENU_GROUP_ID_RINGTONE, position, 0,
              R.string.audio_context_menu_ringtone);
      if (notificationEnabled) menu.add(MENU_GROUP_ID_NOTIFICATION, position,
              0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled) menu.add(MENU_GROUP_ID_ALARM, position, 0,
              R.string.audio_context_menu_alarm_sound);
      if (shareEnabled) menu.add(MENU_GROUP_ID_SHARE, position, 0,
              R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row index set by onCreateItemContextMenu; -1 is not a row and goes to the
    // superclass.
    int selectedIndex = item.getItemId();

    if (selectedIndex == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case MENU_GROUP_ID_INFO:
        // Each case sits in a labelled block so a disabled feature can break out early; every
        // handled group ends by returning true.
        handled: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null) {
              // Remember the item for the track info dialog
              trackInfoItem = audioItem;
              // showDialog(3) opens the wait dialog, and its preparation launches the fetch for
              // trackInfoItem.
              showDialog(3);
            }
          }
        }
        break;

      case MENU_GROUP_ID_RINGTONE:
        handled: {
          if (!ringtoneEnabled) break handled;

          // Ringtone, notification and alarm sounds need the write-settings grant first; without
          // it the user is sent to the system settings screen and the request resumes in
          // onActivityResult.
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(
              REQUEST_RINGTONE_MANAGE_AND_READ_EXTERNAL_STORAGE,
              selectedIndex);

          }
          else {
            requestWriteSettings(REQUEST_RINGTONE_MANAGE_AND_READ_EXTERNAL_STORAGE,
              selectedIndex);
          }
        }
        break;

      case MENU_GROUP_ID_NOTIFICATION:
        handled: {
          if (!notificationEnabled) break handled;

          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(
              REQUEST_NOTIFICATION_MANAGE_AND_READ_EXTERNAL_STORAGE,
              selectedIndex);

          }
          else {
            requestWriteSettings(REQUEST_NOTIFICATION_MANAGE_AND_READ_EXTERNAL_STORAGE,
              selectedIndex);
          }
        }
        break;

      case MENU_GROUP_ID_ALARM:
        handled: {
          if (!alarmEnabled) break handled;

          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(
              REQUEST_ALARM_MANAGE_AND_READ_EXTERNAL_STORAGE, selectedIndex);
          }
          else {
            requestWriteSettings(REQUEST_ALARM_MANAGE_AND_READ_EXTERNAL_STORAGE,
              selectedIndex);
          }
        }
        break;

      case MENU_GROUP_ID_SHARE:
        handled: {
          if (!shareEnabled) break handled;

          // A row share uses formatNowPlaying; error holds the toast message when no intent could
          // be built.
          Intent shareIntent = null;
          int error = 0;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null) {
              String text = formatNowPlaying(audioItem);

              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                      StationNames.getName(this, stationNameId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              error = R.string.error_could_not_get_selected_item;
            }
          }
          else {
            error = R.string.error_no_playlist;
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
          else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Both play groups simply start the chosen row.
      case MENU_GROUP_ID_ISPLAYING:
      case MENU_GROUP_ID_LOCAL_PLAY:
        playTrack(selectedIndex);

        analyticsEvent();
        getActivityTitleForAnalytics();
        break;

      // Remote play downloads the item, then plays it: the cache service receives a PendingIntent
      // that starts AudioService with the row index and playlist id, carrying a second
      // PendingIntent that reloads the saved playlist through the manager.
      case MENU_GROUP_ID_REMOTE_PLAY:
        handled: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Request codes come from IdGenerator so these PendingIntents stay distinct from
              // earlier ones whose intents would otherwise match them.
              int requestCode = IdGenerator.next();

              // The audio service gets a pending intent to start the PlaylistManager
              // so that it can reload the playlist.
              Playlist listToPlay = playlist;
              String title = audioItem.title;

              // For the audio service
              Intent intent = new Intent("com.elnovan.montreal.audio.action.PLAY", null,
                Radio177347.this, AudioService.class);

              intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", selectedIndex);
              intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_STREAM);

              if (listToPlay != null) {
                intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID",
                  listToPlay.id);
              }

              intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                Radio177347_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.elnovan.montreal.extra.TITLE", title);
              }

              // For the playlist manager once it has finished loading
              Intent playIntent = Radio177347_PlaylistManager.createLoadIntent(Radio177347.this, "Radio177347_playlist.json");
              PendingIntent load = PendingIntent.getService(this,
                IdGenerator.next(), playIntent, 0);
              intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", load);

              PendingIntent play = PendingIntent.getService(this,
                requestCode, intent, 0);

              if (play != null) {
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the play PendingIntent starts the service.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri,
                    false, true, play);
                }
                else {
                  Intent autoPlayIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

                  autoPlayIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                    audioItem.uri);
                  autoPlayIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
                    true);
                  autoPlayIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT",
                    play);

                  startService(autoPlayIntent);
                }

                analyticsEvent();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Caching follows the same path as remote play without auto-play; live streams and
      // non-downloadable items are skipped.
      case MENU_GROUP_ID_CACHE:
        handled: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              Intent cacheIntent = null;

              if (cacheService == null) {
                cacheIntent = new Intent(
                  "com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                  audioItem.uri);

                cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
                  false);
              }
              else {
                cacheService.downloadFile(audioItem.uri);
              }

              if (cacheIntent != null) startService(cacheIntent);
            }
          }
        }
        break;

      // Delete goes to the bound cache service directly or, when unbound, to a DELETE intent
      // carrying the uri.
      case MENU_GROUP_ID_DELETE:
        handled: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null) {
              Intent deleteIntent = null;

              if (cacheService == null) {
                deleteIntent = new Intent(
                  "com.elnovan.montreal.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

                deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI",
                  audioItem.uri);
              }
              else {
                cacheService.deleteCachedFile(audioItem.uri);
              }

              if (deleteIntent != null) startService(deleteIntent);
            }
          }
        }
        break;

      case MENU_GROUP_ID_CANCEL:
        handled: {
          // Cancelling a download needs the bound cache service; when unbound the choice does
          // nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

      // Clear sets saved progress to 0, and for the current row of the playing playlist also
      // resets playback; clearing any other row only zeroes that row's progress, and only when a
      // cache service is bound.
      case MENU_GROUP_ID_CLEAR:
        handled: {
          boolean refresh = false;

          if (audioService != null && playlist != null) {
            boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (activePlaylist && playlist.isCurrentIndex(selectedIndex)) {
              audioService.playerType = PLAYER_STREAM;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (cacheService != null)
                cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
              refresh = true;
            }
            else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
              refresh = true;
            }

            if (refresh) {
              // notify listeners
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_GROUP_ID_PAUSE:
        handled: {
          if (audioService != null && playlist != null) {
            boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Only the current track of this playlist can be paused
            if (activePlaylist && playlist.isCurrentIndex(selectedIndex)) {
              audioService.playerType = PLAYER_STREAM;
              audioService.setAutoPlay(false);

              // Pause and stop are sent as service intents with the service's own action strings,
              // after auto-play is turned off.
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                Radio177347.this, audioService.getClass());

              startService(pauseIntent);
            }
          }
        }
        break;

      case MENU_GROUP_ID_STOP:
        handled: {
          if (audioService != null && playlist != null) {
            boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Only the current track of this playlist can be stopped
            if (activePlaylist && playlist.isCurrentIndex(selectedIndex)) {
              audioService.playerType = PLAYER_STREAM;
              audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null,
                Radio177347.this, audioService.getClass());

              startService(stopIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;

    int id = v.getId();

    // Play hands this playlist to the service, replacing whatever it held, and asks it to play the
    // playlist's current index; with no playlist index 0 is sent.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_STREAM;

        Intent intent = new Intent(audioService.getPlayAction(),
          null, Radio177347.this, audioService.getClass());
        int index = playlist != null? playlist.getCurrentIndex(): 0;

        intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
        intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_STREAM);

        startService(intent);

        analyticsEvent();
        getActivityTitleForAnalytics();
      }
    }

    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
          null, Radio177347.this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
          null, Radio177347.this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.prev) {
      // Previous and next go to the service only when it holds this playlist, which also
      // guarantees audioService is set; otherwise they only move the local selection and redraw,
      // and with no playlist they show a toast.
      if (isPlayingThisPlaylist()) {
        // Go to the previous track
        Intent intent = new Intent(audioService.getPreviousAction(),
          null, Radio177347.this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        // Go to the next track
        Intent intent = new Intent(audioService.getNextAction(),
          null, Radio177347.this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and stores the choice under PLAYLIST_MODE.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    }

    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
      // REPEAT_MODE, which defaults to OFF.
      switch (Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"))) {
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
    }

  }

  /**
   * Asks the manager to load the saved JSON playlist; age is passed as the maximum age in
   * milliseconds, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long age) {
    Intent intent = new Intent("com.elnovan.montreal.Radio177347.PlaylistManager.action.LOAD", null,
      Radio177347.this, Radio177347_PlaylistManager.class);

    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
      "Radio177347_playlist.json");

    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

    startService(intent);
  }

  /**
   * Rebuilds the playlist from resources: a playlist built from the expander's id, modes and class
   * name is placed in the manager's static slot, the intent names the four track arrays, and the
   * manager replies with PLAYLIST_EXPANDED or ERROR and saves the result.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.elnovan.montreal.Radio177347.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio177347_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.id = "Radio177347/radio_playlist_629644_504518_177347";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    expander.className = getClass().getName();
    Radio177347_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio177347_track_files);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio177347_track_titles);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio177347_track_descriptions);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio177347_track_types);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
      "Radio177347_playlist.json");

    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }

  /**
   * Creates or updates the adapter, scrolls to the saved position, and consumes any auto-play
   * request once a service is bound.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;

    // If adapter is null, create and assign a new one
    if (recyclerView.getAdapter() == null) {
      // The activity fills three parameters, matching the listener interfaces it implements.
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_radio177347));
    }

    // Use the new playlist
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListIndex();

    // Without a bound service both auto-play requests are kept for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist != null?
              playlist.isSameAs(audioService.getPlaylist()): false;

        // Let any forced track auto-play go through
        if (audioService.isStopped() ||
              (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isSamePlaylist = playlist != null?
              playlist.isSameAs(audioService.getPlaylist()): false;

        if (audioService.isStopped() ||
              (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }
      else return;

      // Both requests end here whether or not playback could start.
      autoPlayPending = false;
    }
  }

  private void setTrackTitle(String text) {
    // statusText keeps the latest title even before the view exists, for the Stopped check and for
    // saving.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) titleView.setText(text);
  }

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }

    if (timeView != null) timeView.setText(text);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and the service holds this playlist, so playback from another
    // screen leaves Play showing here.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  private boolean isPlayingThisPlaylist() {
    // True when the service holds a playlist isSameAs this one, in any playback state, paused and
    // stopped included.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void startRefreshAnimation() {
    // Expanding the refresh item's action view shows the spinner; with no item yet the request is
    // parked in refreshAnimating for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    }
    else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    refreshAnimating = false;
  }

  private void saveListIndex() {
    // Remember where we are and which item we were on
    if (layoutManager != null) {
      // The first fully visible row is saved; -1, meaning none is fully visible, becomes 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) index = 0;

      SharedPreferences.Editor editor;
      SharedPreferences settings;

      settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        editor = settings.edit();

        if (editor != null) {
          editor.putInt(PREFS_LIST_INDEX, index);

          if (playlist != null) {
            editor.putString(PREFS_CURRENT_STATE, playlist.playbackState.name());
            editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the caller continues.
          editor.commit();
        }
      }
    }
  }

  private void restoreListIndex() {
    // restore last list index if remembered
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      // With nothing saved the list scrolls to the top.
      int index = settings.getInt(PREFS_LIST_INDEX, 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Always yields "radio_event".
   */
  private static String analyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named store, separate from the list position kept in
    // getPreferences.
    return getSharedPreferences("com.elnovan.montreal.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies shuffle to both the local and the service's playlist and stores it; a toast appears
   * only for non-empty text, so the options menu passes null to stay silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) playlist.shuffleMode = mode;

    Playlist servicePlaylist = audioService != null? audioService.getPlaylist():
          null;

    if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) showToast(toast);
  }

  /**
   * Repeat reaches the service through its setRepeatMode call, then the local playlist and the
   * store are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);

    if (playlist != null) playlist.repeatMode = mode;

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
    // valueOf throws if the stored name is not a ShuffleMode.
    Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        mode = audioService != null? audioService.getShuffleMode():
              Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Selects pos locally, then, if the adapter has an item there and the service is set, hands the
   * playlist to the service and sends a play intent for pos.
   */
  private void playTrack(int pos) {
    if (playlist != null) playlist.setCurrentIndex(pos);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selected = adapter != null? (AudioItem) adapter.getItem(pos): null;

    if (selected != null && audioService != null) {
      // Load the service with the current playlist
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_STREAM;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
        null, Radio177347.this, audioService.getClass());
      intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", pos);
      startService(intent);

      // Look up the title view again on the next update
      titleView = null;

      // Bind to the service to get information immediately upon connection
      if (!serviceBound) {
        bindRequested = true;
        // The play intent doubles as the bind intent; onServiceConnected then refreshes the UI,
        // while an already bound screen refreshes now.
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else updateUiFromService();
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are present, appends the uri for
   * remote items and wraps the result in listening_to; for example title "Morning", artist "A",
   * year "1999" and no album give "Morning (A, 1999)".
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String text = "";

    if (audioItem != null) {
      String title = audioItem.title;
      boolean hasStation = title != null && title.length() > 0;

      // Without a title only the uri is used and the remote uri suffix is skipped.
      if (!hasStation) {
        title = audioItem.uri;

        if (title != null && title.length() > 0) text = audioItem.uri;
      }
      else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          text = title + " (";

          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
              if (hasYear) text += ", " + year;
            }
            else if (hasYear) text += ", " + year;
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear) text += ", " + year;
          }
          else if (hasYear) text += year;

          text += ")";
        }
        else text = title;

        if (audioItem.isRemote()) {
          if (text.length() > 0) text += " ";

          text += audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  @SuppressLint("NewApi")
  private boolean canWriteSettings() {
    // Below API level M the write-settings grant does not exist, so it counts as granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
      Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means there is
    // none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Parks the request code and row in the pending fields and asks the user; on OK it opens the
   * system write-settings screen for this package, and any other button or a cancel clears the
   * pending pair.
   */
  @SuppressLint("InlinedApi")
  private void requestWriteSettings(final int requestCode, final int selectedIndex) {
    pendingRequestCode = requestCode;
    pendingRequestType = selectedIndex;

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        boolean abort = true;

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            abort = false;

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse("package:com.elnovan.montreal"));
            // The outcome returns through onActivityResult under
            // REQUEST_PERMISSION_WRITE_SETTINGS.
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
            break;
        }

        if (abort) {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, okListener, cancelListener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The grant is read again with canWriteSettings rather than from resultCode; granted resumes
    // the parked request, denied clears it.
    switch (requestCode) {
      case REQUEST_PERMISSION_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestType != -1) {
            checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Second stage of the ringtone chain: with storage write permission the sound is set at once;
   * otherwise the permission is requested, after a rationale dialog when the system asks for one,
   * and the chain finishes in onRequestPermissionsResult.
   */
  private void checkPermissionAndSetRingtone(final int requestCode, final int selectedIndex) {
    String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // The pending pair is stored before asking, so the permission callback knows which row and
    // which sound type to set.
    pendingRequestCode = requestCode;
    pendingRequestType = selectedIndex;

    if (ContextCompat.checkSelfPermission(Radio177347.this, perm) !=
          PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio177347.this,
            perm)) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            boolean abort = true;

            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                abort = false;

                ActivityCompat.requestPermissions(Radio177347.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
            }

            if (abort) {
              pendingRequestCode = -1;
              pendingRequestType = -1;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(Radio177347.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);

      }
    }
    else {
      switch (requestCode) {
        case REQUEST_RINGTONE_MANAGE_AND_READ_EXTERNAL_STORAGE:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_MANAGE_AND_READ_EXTERNAL_STORAGE:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_MANAGE_AND_READ_EXTERNAL_STORAGE:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Once the sound has been handed off, the pending pair is cleared.
      pendingRequestCode = -1;
      pendingRequestType = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // The request code picks the sound type and pendingRequestType gives the row; a denial or an
    // empty result array does nothing.
    switch (requestCode) {
      case REQUEST_RINGTONE_MANAGE_AND_READ_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      case REQUEST_NOTIFICATION_MANAGE_AND_READ_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }
      case REQUEST_ALARM_MANAGE_AND_READ_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // The pair is cleared for every request code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  // Set ringtone by item
  private void setRingtoneFromItem(int selectedIndex, int type) {
    // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, then
    // telephony for ringtones; each failure has its own toast, and success starts
    // SetRingtoneService with the item, the playlist folder and the type.
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(selectedIndex)?
              playlist.getItem(selectedIndex): null;

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio177347.this,
                  getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG)
                  .show();
          }
          else {
            if (hasTelephony() ||
                  type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(Radio177347.this, SetRingtoneService.class);
              intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(Radio177347.this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
            }

          }
        }
        else {
          Toast.makeText(Radio177347.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Radio177347.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(Radio177347.this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    int resId;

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
        // Only the three RingtoneManager types used on this screen are accepted; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(resId);
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons go to okListener, which tells them apart by which; only a cancel, such as the
    // back key, reaches cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, okListener)
          .setNegativeButton(android.R.string.cancel, okListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
  }

  /**
   * themeTint colours the controls: the given text colour, or for -1 the toolbar theme's text
   * colour, keeping the field's current value if no theme resolves.
   */
  private void applyThemeColor(int textTitle) {
    int toolbarTextColor = textTitle;

    // Derive the tint from the toolbar theme
    if (textTitle == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (themeResId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));

        themeTint = toolbarTextColor;
      }
    }
    // Use the color from the color palette
    else themeTint = textTitle;

    textTint = themeTint;

    // Get the theme id
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    // Get theme values from the styles
    if (themeId != 0) {
      // Secondary text takes the theme's accent colour, or the control tint if it has none.
      textTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeTint);
    }

    // Play, pause, stop, title and time all take themeTint.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) play.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);

    TextView track = (TextView) findViewById(R.id.track_title);
    if (track != null) track.setTextColor(themeTint);
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(themeTint);

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One toast is reused, so quick successive mode changes replace the message rather than
      // queueing new toasts.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // After the base class's delayed step the ad is loaded into the content ad layout.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio177347_activity_title);

    // Set the play, pause, and stop buttons appropriately
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

    // The controls stub is replaced by radio_controls, and NO_ID lets the inflated layout keep its
    // own id; if inflation yields nothing the stub is hidden.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);

      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up after the stub is inflated, so they can be found.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Set up a linear layout
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The station id is looked up once and later names the station in share text.
    if (stationNameId == -1) stationNameId = StationNames.getStationId(this);

    // Whether track info was being shown or fetched before
    boolean restoringTrackInfo = false;

    if (savedInstanceState != null) {
      // restoringTrackInfo becomes true when the sheet was open or a fetch was pending, which
      // changes the age passed to loadPlaylist below.
      showingTrackInfo = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
      restoringTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(PREFS_LAST_BAD_HTML);
      trackInfoItem = savedInstanceState.getParcelable(PREFS_GETTING_TRACK_INFO);
      if (trackInfoItem != null) restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString(PREFS_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(PREFS_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(PREFS_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(PREFS_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(PREFS_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(PREFS_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(PREFS_TRACK_INFO_SCROLLY, 0);
      statusText = savedInstanceState.getString(PREFS_STATUS_TEXT);
      // The restored title goes to the view at once, before the service reports anything.
      if (statusText != null) setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean(PREFS_EXPAND_SHOW_PROGRESS);
      refreshAvailable = savedInstanceState.getBoolean(PREFS_EXPAND_AVAILABLE);
      playlistExpandable = savedInstanceState.getBoolean(PREFS_EXPAND_ENABLED);
    }

    Intent intent = getIntent();
    boolean fromNotification = intent != null?
          intent.getBooleanExtra("fromNotification", false): false;

    if (intent != null) {
      // A notification launch suppresses the track-0 auto-play, but an explicit AutoPlayTrack is
      // still honoured.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = savedInstanceState == null && !fromNotification;

    boolean delay = false;

    // Build or load the playlist unless the manager is already loading or expanding it
    if (!Radio177347_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable playlist is obtained through the manager; otherwise it is built
      // synchronously here from the four arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio177347_track_types,
        R.array.Radio177347_track_files);

      if (playlistExpandable) {
        refreshAvailable = true;

        // Accept a saved playlist up to a day old unless track info is being restored
        delay = !showingTrackInfo && !restoringTrackInfo;

        // For example, a fresh launch passes 86,400,000 ms, while recreation with the info sheet
        // open or a fetch pending passes 0.
        loadPlaylist(delay? 1000 * 60 * 60 * 24: 0);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio177347/radio_playlist_629644_504518_177347";
        expander = expander.addTracks(this, R.array.Radio177347_track_files,
          R.array.Radio177347_track_titles, R.array.Radio177347_track_descriptions,
          R.array.Radio177347_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        playlist = expander.build();

        refreshAdapter();
      }
    }
    else {
      // While the manager is busy its broadcast will deliver the playlist, so only the flags and,
      // when expanding, the spinner are set here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio177347_track_types,
          R.array.Radio177347_track_files);
        refreshAvailable = playlistExpandable;
      }

      if (Radio177347_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Save the rotation
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) rotation = defaultDisplay.getRotation();

    // -1 takes the control colours from the toolbar theme until a palette swatch arrives.
    applyThemeColor(-1);
  }

  // True if the URL differs from the last one that failed
  private boolean isNewHtml(String html) {
    // A null uri is never new, so a live stream without a uri shows only the item's own fields.
    return html != null && !html.equals(lastBadHtml);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning from the background re-syncs an expandable playlist by the manager's last status:
    // EXPANDED expands again, SAVED reloads a saved file up to a day old, and other statuses
    // change nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio177347_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }

  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the Audio service so we can tell it what we wish to play
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
        Radio177347.this, AudioService.class);

      intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_STREAM);
      // Both services are bound together, and only when not already bound or requested, so
      // repeated starts do not stack bindings.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered only when their field is null; onStop unregisters them and nulls
    // the fields, so each start registers a fresh set.
    if (audioReceiver == null) {
      IntentFilter serviceFilter =
              new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");

      serviceFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register to receive intents from the AudioService
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, serviceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter(
        "com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");

      serviceFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register to receive intents from the SetRingtoneService
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter(
        "com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_LOADED");

      serviceFilter.addAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      serviceFilter.addAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_SAVED");
      serviceFilter.addAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      serviceFilter.addAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register to receive intents from the PlaylistManager
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
      }
    }

    // Set up the timers and other info and views from the service
    updateUiFromService();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The scroll position is saved on every pause so refreshAdapter can restore it.
    saveListIndex();

    retainingInstance = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is saving or expanding it.
    if (playlistExpandable && !Radio177347_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The cache refresh task is cancelled so it stops between items.
    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    // Unbind from the service
    if (serviceBound) {
      // Both connections are released together on the playback flag, mirroring how onStart binds
      // them as a pair.
      unbindService(playbackConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister our receivers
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

    // Views are dropped here and looked up again on the next update.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onDestroy()
  {
    // The pending fetch and the service reference are dropped before the base class tears down.
    if (currentInfoTask != null) {
      currentInfoTask.cancel(true);
      currentInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);

    // If task is running, cache it.
    if (trackInfoItem != null) {
      state.putParcelable(PREFS_GETTING_TRACK_INFO, trackInfoItem);
    }

    state.putString(PREFS_LAST_BAD_HTML, lastBadHtml);
    state.putBoolean(PREFS_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);

      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        state.putInt(PREFS_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    state.putString(PREFS_TRACK_INFO_TITLE, trackInfoTitle);
    state.putString(PREFS_TRACK_INFO_ALBUM, trackInfoAlbum);
    state.putString(PREFS_TRACK_INFO_ARTIST, trackInfoArtist);
    state.putString(PREFS_TRACK_INFO_YEAR, trackInfoYear);
    state.putString(PREFS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    state.putString(PREFS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    state.putBoolean(PREFS_EXPAND_SHOW_PROGRESS, refreshAnimating);
    state.putBoolean(PREFS_EXPAND_AVAILABLE, refreshAvailable);
    state.putBoolean(PREFS_EXPAND_ENABLED, playlistExpandable);
    state.putString(PREFS_STATUS_TEXT, statusText);
  }

}
