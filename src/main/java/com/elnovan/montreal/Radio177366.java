/*
 * Runs the screen for one radio playlist: it shows the tracks in a RecyclerView, controls playback
 * through a bound AudioService, tracks download state through a bound AudioCacheService, and
 * offers per-track actions from a context menu. onCreate either builds the list at once from
 * resource arrays or asks Radio177366_PlaylistManager to load or expand it; the manager's
 * broadcasts then install the list, sync it with the player and refresh the adapter. onStart binds
 * both services and registers the local broadcast receivers, and onStop saves the list and undoes
 * all of that, so the two must stay paired. Player broadcasts drive the title, time, seek bar,
 * blinking time view and play/pause buttons, but only while the player is on this playlist. A
 * pending auto-play (autoPlayIndex or shouldAutoPlay) is used exactly once, by whichever of
 * onServiceConnected or updateAdapter first has both a playlist and a service.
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
 * Acts as its own click listener for the player buttons and receives row clicks and context-menu
 * creation from PlaylistAdapter; the context-menu item id carries the row position back to
 * onContextItemSelected.
 */
public class Radio177366 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

  /**
   * Keys in the shared "com.elnovan.montreal.AudioActivity" preferences; the values are enum names
   * that are read back with valueOf.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * saveListState writes these three keys into the activity's own getPreferences store, not into
   * the instance bundle; restoreScrollPosition reads only the list index.
   */
  private static final String LIST_INDEX_BUNDLE_ITEM = "listIndex";
  private static final String PLAYER_STATE_BUNDLE_ITEM = "playerState";
  private static final String CURRENT_TRACK_BUNDLE_ITEM = "currentTrack";

  /**
   * Keys for onSaveInstanceState and the restore block in onCreate; each key written there has a
   * matching read there.
   */
  private static final String STATUS_TEXT_BUNDLE_ITEM = "StatusText";
  private static final String SHOULD_START_PROGRESS_BUNDLE_ITEM = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_BUNDLE_ITEM = "NeedRefreshAction";

  private static final String LAST_BAD7_HTML_BUNDLE_ITEM = "LastBad7Html";
  private static final String TRACK_INFO_TITLE_BUNDLE_ITEM = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_BUNDLE_ITEM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_BUNDLE_ITEM = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_BUNDLE_ITEM = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_BUNDLE_ITEM = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_BUNDLE_ITEM = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_BUNDLE_ITEM = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO_BUNDLE_ITEM = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO_BUNDLE_ITEM = "ShowingTrackInfo";
  private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_ITEM = "PlaylistIsExpandable";

  /**
   * Intent extra holding the row to start playing once both the playlist and the service exist; -1
   * when absent.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  /**
   * These codes serve as runtime-permission request codes, as the pendingRequestCode carried
   * through the write-settings screen, and as the switch keys that map to a RingtoneManager type.
   */
  private static final int SET_AUDIO_AS_RINGTONE_REQUEST = 1;
  private static final int SET_AUDIO_AS_NOTIFICATION_REQUEST = 2;
  private static final int SET_AUDIO_AS_ALARM_REQUEST = 3;

  /**
   * Menu.FIRST is 1, so this group is 6, which does not collide with groups 1–4 and 11–19 handled
   * in onContextItemSelected.
   */
  private static final int GET_INFO_CONTEXT_MENU_GROUP = Menu.FIRST + 5;

  /**
   * Ids for the Activity-managed dialogs; onCreateDialog builds each one once, and onPrepareDialog
   * fills it on every showDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult checks it to continue the
   * ringtone flow.
   */
  private static final int REQUEST_SETTINGS_MODIFICATIONS = 50;

  /**
   * Set in onServiceConnected and cleared only in onDestroy, so methods that use it first test it
   * for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
   * them.
   */
  private LocalBroadcastManager localBroadcastManager;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list on screen. A loaded, expanded or statically built list replaces it, and
   * onServiceConnected may swap it for the player's own instance.
   */
  private Playlist playlist;
  /**
   * Station id from StationNames, looked up once in onCreate; share actions use it to name the
   * station when they have no track text.
   */
  int sharedLabelId = -1;

  private TextView titleView;
  private TextView timeView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private SeekBar seekBar;

  /**
   * Non-null only when the options menu kept the refresh item (needsRefresh); start and stop of
   * the refresh indicator act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh indicator should spin once the menu exists; onCreateOptionsMenu
   * applies it, and the flag is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean needsRefresh;
  /**
   * Whether the track lists come from an expandable source; onStop and onRestart use it to decide
   * on saving, reloading or re-expanding.
   */
  private boolean playlistExpandable;
  /**
   * Root of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;

  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved in the
   * bundle and makes onCreate request a load with a max age of 0.
   */
  boolean showingTrackInfo;

  /**
   * serviceBinding stops onStart from calling bindService twice before the connection arrives;
   * onStop clears both flags.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Static, so every instance shares one checker.
   */
  private static AndromoActivity.ActivityThemeChecker themeChecker = new ActivityThemeChecker();

  /**
   * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
   * entries and onContextItemSelected ignores groups 1–3.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * Created with the constructing thread's looper; showTrackInfo and the error toasts post UI work
   * through it.
   */
  private final Handler mainHandler = new Handler();
  /**
   * volatile so a write on one thread is seen on another. isNewHtml compares a track uri with it
   * to decide whether stream info should be fetched again, and it is kept in the bundle.
   */
  volatile String lastBadHtml;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Taken from the launch intent's extra; reset to -1 once used, whether or not playback actually
   * started.
   */
  private int autoPlayIndex = -1;
  /**
   * True only on a fresh launch that did not come from a notification; cleared once used.
   */
  private boolean shouldAutoPlay;

  /**
   * Each run flips the time view between visible and invisible. Callers start it when playback
   * pauses, and after stopping it they set the view VISIBLE themselves, because the toggle may
   * have left it hidden.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;

  /**
   * bgColor -1 means no swatch: the previous toolbarColor and the controls background are kept,
   * and only the text and icon colours are reapplied.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // textColor -1 here makes applyToolbarColors fall back to the toolbar theme's text colour.
    applyToolbarColors(textColor);
  }

  /**
   * Colour caches. textColor and accentColor start from a fixed default until applyToolbarColors
   * replaces them.
   */
  private int toolbarColor;
  private int textColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Player connection. When it connects it refreshes the UI, reconciles the player's playlist with
   * ours, and runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // audioService may still be null after this cast, so each later step tests it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // refreshPlaybackUi does nothing unless the player is already on this list; after a rotation
      // the blinker restarts if that list is paused.
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState()
              == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // When the player has no list, ours is handed over; when it holds the same list, ours is
      // replaced by the player's instance so both share one current index and state, and the
      // adapter is pointed at it.
      if (playlist != null && audioService != null) {
        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist == null || playerPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSameAs(playerPlaylist)) {
            playlist = playerPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playerPlaylist);
            }
          }
        }

        // canAutoPlay allows playback only if the player is stopped, or paused on a different
        // list. Example: launch with autoPlayIndex 2 while the player is busy on another list; it
        // is neither stopped nor paused, so nothing plays, but the index is still reset to -1.
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped()
            || audioService.isPaused() && !sameList;
        if (autoPlayIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          shouldAutoPlay = false;
        } else if (shouldAutoPlay) {
          if (canAutoPlay) {
            playTrack(0);
          }
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Background job that reconciles the cache service's records with files on disk and with the
   * player's current track. It returns a Boolean that says whether any record changed, and
   * onPostExecute refreshes the rows when it did. The activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio177366 activity;

    /**
     * Both the playlist and the cache service are needed; otherwise it returns false with no work
     * done. The player branch also updates play states, while the other branch fixes only download
     * flags.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Read once, before the loop, so every row sees the same connection state.
        boolean onCellular = NetworkState.isMobileConnected();
        AudioService player = activity.audioService;
        if (player != null) {
          // When the player is on another list, rows are compared with an empty item, so no row
          // counts as the current song.
          boolean isPlayingThis = activity.playlist.isSameAs(player.getPlaylist());
          AudioItem playingItem;
          if (isPlayingThis) {
            playingItem = player.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }

          int numItems = activity.playlist.size();
          // Cancellation is checked once per row, so cancel(true) from onStop ends the loop at the
          // next item.
          for (int i = 0; i < numItems; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isThisSong = item.isSameAs(playingItem);
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A downloaded entry stays downloaded only while its file still exists; otherwise the flag is cleared.
                  if (!(activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // While on a mobile connection, queued items that can be downloaded and are not
                // live streams are started here; this is checked after the download-flag fixes
                // above.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (onCellular && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) &&
                    (!isPlayingThis || !isThisSong)) {
                  // A row still marked PLAYING or STREAMING that is not the player's current song
                  // on this list is set to STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current song of this list takes its state straight from the player: STREAMING
              // or PLAYING while playing, PAUSED while paused; a stopped player leaves it
              // untouched.
              if (isPlayingThis && isThisSong) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (player.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No player bound: only download flags are reconciled; the continue statements skip the
          // changed mark for rows whose records were already consistent.
          int numItems = activity.playlist.size();
          for (int i = 0; i < numItems; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemDownloaded(uri, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    /**
     * Runs on the main thread; the Boolean cast matches the value returned by doInBackground.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // No refresh after cancellation or when nothing changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {

    }
  }

  /**
   * Cache connection: stores the service and then loads the cache data; setCurrentCache runs
   * before ensureLoaded, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.ensureLoaded("Radio177366_cache.dat");
    }

    // Clears the bound flag and the handle but keeps cacheService, so code that checks only
    // cacheService for null may still use it.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheServiceHandle = null;
    }
  };

  /**
   * Reposts itself every 1000 ms while the player is playing, and so stops on its own once
   * playback ends. A position of -1 means no position: the bar gets -1 and the label shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          // The repost goes through the seek bar when there is one, otherwise through the time
          // view.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Receives fetched track info. It clears the pending task and contextItem at once, so a later
   * save no longer restores a fetch in progress, then posts the dialog setup to the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    infoTask = null;
    contextItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog builds a
          // new one and its cancel listener.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcastText = "";
          // Identity comparison with the empty sentinel: no info means the dialog shows only the
          // item title and no statistics block.
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
          } else {
            String lineSeparator = System.getProperty("line.separator");
            String infoTitle = info.getSongTitle();
            // Example: item title "Morning" with song title "News" gives "Morning", two line
            // separators, then "News"; an empty song title leaves just "Morning".
            if (infoTitle.length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // Status 0 shows the offline text and any other value the online text; the listener,
            // peak, max and bitrate lines follow, one per line.
            sb.append(getString(info.status == 0
                ? R.string.metadata_status_offline
                : R.string.metadata_status_online));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            shoutcastText = sb.toString();
          }
          // Artist, album and year are cleared so onPrepareDialog hides those sections; the scroll
          // offset is reset so the description opens at the top.
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // These fields must all be set before showDialog, because onPrepareDialog reads them to
          // fill the dialog.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }

      });
    }
  }

  TrackInfoTask infoTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  AudioItem contextItem;

  /**
   * True for any non-null name that differs from lastBadHtml; when lastBadHtml is null, every
   * non-null name counts as new.
   */
  private boolean isNewHtml(String filename) {
    return filename != null && !filename.equals(lastBadHtml);
  }

  /**
   * Resolves the stored name through the cache service's path; false when no service is bound or
   * the name is null or empty.
   */
  private boolean cachedFileExists(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * statusText is stored even when the view cannot be found, so the text survives into the bundle
   * and is shown again after recreation.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * The view is looked up again after onStop cleared the cached reference.
   */
  private void setTimeText(String text) {
    if (timeView == null) {
      timeView= (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the shown one instead of queueing; null or empty
   * messages are ignored.
   */
  private  void showToast(String message) {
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

  private Toast toast = null;
  private String statusText;

  /**
   * When textColor is -1 and the toolbar theme attribute resolves, the theme's text colour is
   * used; otherwise the previous value stays. The play, pause and stop icons and both text views
   * are tinted with it.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
      }
    } else {
      this.textColor = textColor;
    }
    // The accent defaults to the text colour and is derived from the toolbar theme when one
    // resolves; here it is only stored.
    accentColor = this.textColor;
    int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.textColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Up navigation is allowed only when the theme checker accepts "material".
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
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
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio177366_activity_title);
  }

  /**
   * Empty override, so the superclass's handling of leaving the screen does not run here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Counts as having telephony when no TelephonyManager is returned or the phone type is not NONE;
   * only a reported PHONE_TYPE_NONE means no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Creates the adapter the first time and only swaps its list later, restores the saved scroll
   * row, and then runs the pending auto-play with the same rule as onServiceConnected.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_radio177366);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Runs before the early return, so the list scrolls even when no service is bound yet.
    restoreScrollPosition();
    // See if we need to play something
    if (playlist == null || audioService == null) {
      return;
    }

    // Auto-play needs both a playlist and a service; if either is missing the pending request
    // waits for onServiceConnected.
    if (autoPlayIndex >= 0) {
      boolean sameList = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped()
          || audioService.isPaused() && !sameList) {
        playTrack(autoPlayIndex);
      }
      autoPlayIndex = -1;
      shouldAutoPlay = false;
    } else if (shouldAutoPlay) {
      boolean sameList = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped()
          || audioService.isPaused() && !sameList) {
        playTrack(0);
      }
      shouldAutoPlay = false;
    }
  }

  /**
   * Named preferences shared under a fixed file name, separate from the activity's own
   * getPreferences store used for the scroll row.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.elnovan.montreal.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * The mode kept in the preferences; without one, the list's or the player's, else sequential.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    // A stored name is parsed with valueOf; only a missing key falls through to the playlist's
    // mode, then the player's mode, then SEQUENTIAL.
    Playlist.ShuffleMode mode = getPrefs().contains(PREF_PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getPrefs().getString(PREF_PLAYLIST_MODE, null)) : null;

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
   * The group id picks the action and the item id carries the row position; onContextItemSelected
   * reads both back.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      // An invalid position adds no entries at all. A null item gets a generic title and no info
      // entry, but the other entries are still offered.
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(GET_INFO_CONTEXT_MENU_GROUP, position, 0,
              R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
          // The ringtone entry also needs telephony; notification and alarm entries do not.
          if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          }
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
  }

  /**
   * Reads the row that saveListState stored, defaulting to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int ndx = prefs.getInt(LIST_INDEX_BUNDLE_ITEM, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(ndx);
      }
    }
  }

  /**
   * NO_POSITION, for example when no row is fully visible or the list is empty, is stored as row
   * 0. commit writes synchronously before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstCompleteVisiblePos =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompleteVisiblePos == RecyclerView.NO_POSITION) {
        firstCompleteVisiblePos = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(LIST_INDEX_BUNDLE_ITEM, firstCompleteVisiblePos);
          if (playlist != null) {
            ed.putString(PLAYER_STATE_BUNDLE_ITEM, playlist.playbackState.name());
            ed.putInt(CURRENT_TRACK_BUNDLE_ITEM, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * The player must hold a list that isSameAs ours; a bound player with another list, or none,
   * gives false.
   */
  private boolean isPlayingThisPlaylist() {

    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The list is passed to the manager through a static setter before startService, since the
   * intent carries only the file name.
   */
  private void savePlaylistToDisk() {
    Intent serviceIntent = new Intent(
        "com.elnovan.montreal.Radio177366.PlaylistManager.action.SAVE",
        null,
        this,
        Radio177366_PlaylistManager.class);
    serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177366_playlist.json");
    Radio177366_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /** Hands a freshly loaded playlist to the player, keeping the player's current track. */
  private void syncPlaylistWithPlayer(Playlist newPlaylist) {
    // Only when the player already has a list is its state copied. When the player's list differs
    // by matches() but is the same list by isSameAs, the current row is carried over: the player's
    // index is kept if it still points at the service's current item, otherwise that item is found
    // by equality and then by uri. Example: the index is 4 but the current item now sits at row 2,
    // so indexOf gives 2. A player holding a different list returns without any change.
    if (audioService != null && newPlaylist != null) {
      Playlist playerPlaylist = audioService.getPlaylist();
      if (playerPlaylist != null) {
        if (!playerPlaylist.matches(playlist)) {
          if (!playerPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = playerPlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentFromService = audioService.getCurrentItem();
            if (currentFromService != null) {
              index = newPlaylist.indexOf(currentFromService);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentFromService.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that was not found (-1) is never applied, so the new list keeps its own
          // current row.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheBinding cacheServiceHandle;

  private boolean blinkOn = false;

  /**
   * Every broadcast is ignored unless the player is on this playlist, so another screen's playback
   * never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
          intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
          // Preparing shows the now-playing text at once and shows the pause button, so the
          // controls reflect the new track before audio starts.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            case Preparing:
              // For streams, set the name
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              updateControlButtons(true);
              if (blinker != null && timeView != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            // onStop clears seekBar, so it is looked up again here. The title is blanked unless it
            // already shows the no-track text.
            case Stopped:
              if (seekBar == null) {
                seekBar= (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updateControlButtons(false);
              if (blinker != null && timeView != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null) {
                String noTrack = getString(R.string.no_track);
                if (!statusText.equals(noTrack)) {
                  setTitleText("");
                }
              }
              break;
            case Playing:
              refreshPlaybackUi();
              updateControlButtons(true);
              if (blinker != null && timeView != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              break;
            // A paused player makes the time view blink until another state stops the blinker.
            case Paused:
              updateControlButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            default:
              break;
          }
          // After any state change the rows are redrawn so each one shows the new play state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            int pos = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(pos));
          }
        } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                String noTrack = getString(R.string.no_track);
                if (!statusText.equals(noTrack)) {
                  text = "";
                }
              }
            }
          }
          setTitleText(text);
        } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
          if (message != null) {
            setTitleText(message);
          }
        }
      }
    }
  }

  /**
   * Registered for both ringtone outcomes; neither branch takes any action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to the playlist manager's outcomes: a load or expansion installs the list, a failed
   * load starts an expansion, and an expansion error stops the refresh indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before playlist is replaced, so it compares the player with the old list; a
        // player with no list counts as showing this one.
        boolean playerIsShowingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Repeat defaults to "OFF" when no preference is stored; the shuffle mode follows the
        // getPlaybackOrder fallbacks.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist loadedPlaylist = Radio177366_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Order matters: modes are applied before syncing so the player receives them, the
          // adapter refresh may start a pending auto-play, and the list is then written back
          // through the manager.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithPlayer(playlist);
          updateAdapter();
          savePlaylistToDisk();
          // Re-installs the list in a player that was showing it, even when syncPlaylistWithPlayer
          // returned early.
          if (playerIsShowingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getState()
              == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored list to load, the list is built again from the resource arrays.
        expandPlaylist();
      } else if ("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playerIsShowingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist expandedPlaylist = Radio177366_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithPlayer(playlist);
          updateAdapter();
          if (playerIsShowingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager returned no list, so the indicator never keeps spinning after
        // an expansion finishes.
        stopRefreshIndicator();
      } else if ("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
        if (s != null) {
          // Only ERROR_EXPANDING stops the indicator; other statuses are ignored. A status string
          // with no matching enum name makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receiver for cache events that takes no action.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Builds "title (artist, album, year)" using only the parts present, then appends the uri for
   * remote items, and wraps the result in the listening_to string. Example: title "Song", artist
   * "A", no album, year "Y" gives "Song (A, Y)". Without a title, the uri alone is used.
   */
  private String describeTrack(AudioItem item) {
    String desc;
    desc = "";
    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        desc = name;
        String artist = item.artist;
        String album = item.album;
        String genre = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveGenre = (genre != null && genre.length() > 0);
        if (haveArtist || haveAlbum || haveGenre) {
          desc += " (";
          if (haveArtist) {
            desc += artist;
            if (haveAlbum) {
              desc += ", " + album;
            }
            if (haveGenre) {
              desc += ", " + genre;
            }
          } else if (haveAlbum) {
            desc += album;
            if (haveGenre) {
              desc += ", " + genre;
            }
          } else if (haveGenre) {
            desc += genre;
          }
          desc += ")";
        }
        // A space separates the uri only when text precedes it.
        if (item.isRemote()) {
          if (desc.length() > 0) {
            desc += " ";
          }
          desc += item.uri;
        }
      } else {
        String filename = item.uri;
        if (filename != null && filename.length() > 0) {
          desc = item.uri;
        }
      }
    }
    return getString(R.string.listening_to,desc);
  }

  /**
   * Inflates the controls, sets up the list, restores saved state, decides on auto-play, then
   * either requests the playlist from the manager or builds it from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio177366_activity_title);
    // The stub is turned into the radio controls; setInflatedId(NO_ID) lets the inflated root keep
    // the id from its own layout.
    ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.radio_controls);
      playerStub.setInflatedId(View.NO_ID);
      View playerInflated = playerStub.inflate();
      if (playerInflated == null) {
        playerStub.setVisibility(View.GONE);
      }
    }

    // The activity handles clicks for all three buttons; each is looked up only if not already
    // cached.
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

    // This view is required; a layout without it would fail at the next line.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sharedLabelId == -1) {
      sharedLabelId = StationNames.getStationId(this);
    }

    boolean gettingInfo = false;
    // A saved contextItem means a track-info fetch was pending; onPrepareDialog restarts it from
    // that item when the dialog is shown again.
    if (savedInstanceState != null) {
      showingTrackInfo
          = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_ITEM);
      lastBadHtml =
          savedInstanceState
              .getString(LAST_BAD7_HTML_BUNDLE_ITEM);
      AudioItem item = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_ITEM);
      contextItem = item;
      gettingInfo = contextItem != null;
      trackInfoTitle = savedInstanceState
          .getString(TRACK_INFO_TITLE_BUNDLE_ITEM);
      trackInfoAlbum = savedInstanceState
          .getString(TRACK_INFO_ALBUM_BUNDLE_ITEM);
      trackInfoArtist = savedInstanceState
          .getString(TRACK_INFO_ARTIST_BUNDLE_ITEM);
      trackInfoYear = savedInstanceState
          .getString(TRACK_INFO_YEAR_BUNDLE_ITEM);
      trackInfoShoutcast = savedInstanceState
          .getString(TRACK_INFO_SHOUTCAST_BUNDLE_ITEM);
      trackInfoDescription = savedInstanceState
          .getString(TRACK_INFO_DESCRIPTION_BUNDLE_ITEM);
      trackInfoScrollY =
          savedInstanceState
              .getInt(TRACK_INFO_SCROLL_Y_BUNDLE_ITEM, 0);
      // Shown again at once so the title does not flash empty after a rotation.
      statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_ITEM);
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressPending
          = savedInstanceState
          .getBoolean(SHOULD_START_PROGRESS_BUNDLE_ITEM);

      needsRefresh
          = savedInstanceState
          .getBoolean(NEED_REFRESH_ACTION_BUNDLE_ITEM);

      playlistExpandable
          = savedInstanceState
          .getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_ITEM);
    }

    // Auto-play is only for a fresh launch not opened from a notification; an explicit
    // autoPlayIndex in the intent is still honoured.
    shouldAutoPlay = savedInstanceState == null;
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    if (savedInstanceState != null || fromNotification) {
      shouldAutoPlay = false;
    }

    // While the manager is busy loading or expanding, no new request is sent; its pending
    // broadcast will install the list instead.
    if (!Radio177366_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Radio177366_track_types,
              R.array.Radio177366_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // 86400000 ms is 24 hours; a restored info dialog or fetch asks for a max age of 0
        // instead.
        long maxAge = showingTrackInfo || gettingInfo ? 0 : 86400000L;
        schedulePlaylistLoad(maxAge);

      } else {
        // A list that is not expandable is built right away from the four resource arrays and
        // needs no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177366/radio_playlist_629644_504518_177366";
        Playlist.PlaylistExpander tracks =
            expander.addTracks(
                this,
                R.array.Radio177366_track_files,
                R.array.Radio177366_track_titles,
                R.array.Radio177366_track_descriptions,
                R.array.Radio177366_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaybackOrder();
        tracks.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
        tracks.className = getClass().getName();
        playlist = tracks.build();
        updateAdapter();
      }
    } else {
      // Only a fresh start recomputes the flags; after recreation the restored bundle values stay
      // in force.
      if (savedInstanceState == null) {
        needsRefresh =
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio177366_track_types,
                    R.array.Radio177366_track_files);
      }
      if (Radio177366_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The display's rotation is stored once, at creation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    //noinspection deprecation
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes the toolbar theme supply the initial text colour.
    applyToolbarColors(-1);
  }

  private int lastRotation = -1;

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // On a grant, setAudioAs receives the row position that was stored in pendingRingtoneType
    // together with the type for this request code.
    switch (requestCode) {
      case SET_AUDIO_AS_RINGTONE_REQUEST: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SET_AUDIO_AS_NOTIFICATION_REQUEST: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SET_AUDIO_AS_ALARM_REQUEST: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Both pending values are cleared after every result, including codes passed to the
    // superclass.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  private int pendingRingtoneType = -1;
  private int pendingRequestCode = -1;

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * One listener serves both buttons; its which argument tells OK from Cancel, and a back-press
   * goes to the cancel listener.
   */
  private void showChoiceDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /** Determines whether the Settings.System permission WRITE_SETTINGS is allowed */
  private boolean canWriteSettings() {
    // Below API 23 writing system settings needs no runtime grant, so it always counts as allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending code and row, then asks to open the system write-settings screen for this
   * package; onActivityResult continues with the storage step when the grant is present.
   */
  private void requestWriteSettingsThenSet(int requestCode, final int type) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    DialogInterface.OnClickListener clickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent i =
                    new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:com.elnovan.montreal"));
                startActivityForResult(i,
                    REQUEST_SETTINGS_MODIFICATIONS);
                break;
              }
              // Any button other than OK ends the flow and clears the pending values.
              default: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };

    String question =
        getString(R.string.write_settings_permission_request);
    showChoiceDialog(question, clickListener, cancelListener);
  }

  /**
   * Second permission step: asks for external storage, with an explanation first when the system
   * suggests one, and calls setAudioAs at once if access is already granted.
   */
  private void requestStorageThenSet(int requestCode, final int type) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Uses the pending code as it stands when OK is pressed; the result arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Radio177366.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            };

        String question =
            getString(R.string.file_save_permission_request);
        showChoiceDialog(question, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        // Already granted: the request code is mapped to its RingtoneManager type and applied to
        // the stored row.
        case SET_AUDIO_AS_RINGTONE_REQUEST: {
          setAudioAs(type, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case SET_AUDIO_AS_NOTIFICATION_REQUEST: {
          setAudioAs(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case SET_AUDIO_AS_ALARM_REQUEST: {
          setAudioAs(type, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        id = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        id = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        id = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }
    return getString(id);
  }

  /**
   * pos is a playlist row, which the permission flow carries in pendingRingtoneType. It checks in
   * order: storage mounted, a playlist, a valid row, not a live stream, telephony for ringtones;
   * only then does it start SetRingtoneService.
   */
  private void setAudioAs(int pos, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
              return;
            }
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
          // The folder is passed along so the service can find the file next to the item's uri.
          intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds each dialog once; the Activity caches it until removeDialog. Cancelling the progress
   * dialog cancels the running info task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    LayoutInflater factory;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        result = progressDialog;
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              contextItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        };
        progressDialog.setOnCancelListener(onCancelListener);
        break;
      }
      case DIALOG_TRACK_INFO: {
        factory = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        result =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear showingTrackInfo, so a later save does not bring
                    // the dialog back.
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
      }
      default: {
        result = super.onCreateDialog(id);
      }
    }
    return result;
  }

  /**
   * Before the menu exists the request is only remembered; onCreateOptionsMenu calls this again
   * once refreshMenuItem is set.
   */
  private void startRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Always clears the pending flag, so a stop before the menu exists also stops the later spin.
   */
  private void stopRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Hands the manager an empty list carrying the playlist id, modes and class name; the intent
   * tells it which resource arrays to expand and to save the result afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.elnovan.montreal.Radio177366.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio177366_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Radio177366/radio_playlist_629644_504518_177366";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
    expander.className = getClass().getName();
    Radio177366_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177366_track_files);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177366_track_titles);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177366_track_descriptions);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177366_track_types);
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177366_playlist.json");
    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
    startRefreshIndicator();
  }

  /**
   * Does nothing unless the player is on this playlist. The title is written only when titleView
   * is null, which onStop and playTrack arrange; the progress updater starts after one second if
   * audio is playing.
   */
  private void refreshPlaybackUi() {
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        if (audioService.hasTrack()) {
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          String timeString = "0:00";
          int pos = audioService.getPosition();
          if (pos != -1) {
            timeString = TimeFormatter.format(pos);
          } else {
            timeString = "0:00";
          }
          setTimeText(timeString);
          if (audioService.isPlaying()) {
            if (timeView != null) {
              timeView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setTimeText("0:00");
        }

        updateControlButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The pause button shows only while playing on this playlist, and the play button shows in every
   * other case; the stop button is left as it is.
   */
  private void updateControlButtons(boolean isPlaying) {
    boolean wasPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!wasPlaying) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (wasPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON list, passing the max age in milliseconds; the answer
   * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void schedulePlaylistLoad(long maxAgeMillis) {
    Intent startPlayer =
        new Intent(
            "com.elnovan.montreal.Radio177366.PlaylistManager.action.LOAD",
            null,
            this,
            Radio177366_PlaylistManager.class);
    startPlayer.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177366_playlist.json");
    startPlayer.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(startPlayer);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items not handled here, including both shuffle entries whose handled flag stays false, also go
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        handled = true;
        break;
      }
      // The scroll row is saved before expanding, so the refreshed list can return to it.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Share text comes from the first source that has a track: the player's now-playing text
      // plus a remote uri, then the playlist's current row, and finally the station name.
      case R.id.share: {
        String track = "";
        if (audioService != null && audioService.hasTrack()) {
          String name = audioService.getNowPlayingText();
          if (name != null && name.length() > 0
              && !name.equals(getString(R.string.no_track))) {
            track = getString(R.string.listening_to, name);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.isRemote()) {
              if (track.length() > 0) {
                track += " ";
              }
              track += item2.uri;
            }
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            track = describeTrack(playlist.getCurrentItem());
          }
        }
        if (track.length() == 0) {
          track = getString(R.string.listening_to, StationNames.getName(this, sharedLabelId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, track);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The mode is written to both our list and the player's list, which may be separate objects, and
   * saved so getPlaybackOrder returns it next time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist polled = audioService != null ? audioService.getPlaylist() : null;
    if (polled != null) {
      polled.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_PLAYLIST_MODE, mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The player gets the mode through its own setter, while our list's field is set directly; the
   * preference makes it survive restarts.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_REPEAT_MODE, mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops references before the superclass tears the activity
   * down.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    contextItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon when enabled, and removed from the
    // menu otherwise.
    if (showShareAction) {
      final int shareMenuItemId = R.id.share;
      MenuItem shareMenuItem = menu.findItem(shareMenuItemId);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Show the share item (if possible)
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      final int shareMenuItemId = R.id.share;
      menu.removeItem(shareMenuItemId);
    }
    // The refresh item exists only for expandable playlists; a spin requested earlier is applied
    // now that the item exists.
    if (needsRefresh) {
      final int refreshMenuItemId = R.id.refresh;
      refreshMenuItem = menu.findItem(refreshMenuItemId);
      if (progressPending) {
        startRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      final int refreshMenuItemId = R.id.refresh;
      menu.removeItem(refreshMenuItemId);
    }
    // Finishes through the superclass's three-argument variant instead of the standard one.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * contextItem is saved only while a fetch is pending. The dialog's live scroll offset is read
   * only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (contextItem != null) {
      outState
          .putParcelable(GETTING_TRACK_INFO_BUNDLE_ITEM, contextItem);
    }
    outState.putString(LAST_BAD7_HTML_BUNDLE_ITEM, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_ITEM, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_ITEM,
            trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_BUNDLE_ITEM, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_BUNDLE_ITEM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_BUNDLE_ITEM, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_BUNDLE_ITEM, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_ITEM, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_ITEM,
        trackInfoDescription);
    outState.putBoolean(SHOULD_START_PROGRESS_BUNDLE_ITEM, progressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_ITEM, needsRefresh);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_ITEM,
        playlistExpandable);

    outState.putString(STATUS_TEXT_BUNDLE_ITEM, statusText);
  }

  /**
   * For the info dialog, each section (artist, album, year, statistics, description) shows its
   * heading, line and text only when its text is non-empty. For the progress dialog, it starts the
   * fetch that suits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText= (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title;
          // A missing or empty title falls back to the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }

        View value;
        value = trackInfoView.findViewById(R.id.artist_heading);
        View value2 = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (value != null) {
            value.setVisibility(View.VISIBLE);
          }
          if (value2 != null) {
            value2.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (value != null) {
            value.setVisibility(View.GONE);
          }
          if (value2 != null) {
            value2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        value = trackInfoView.findViewById(R.id.album_heading);
        value2 = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (value != null) {
            value.setVisibility(View.VISIBLE);
          }
          if (value2 != null) {
            value2.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (value != null) {
            value.setVisibility(View.GONE);
          }
          if (value2 != null) {
            value2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        value = trackInfoView.findViewById(R.id.year_heading);
        value2 = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (value != null) {
            value.setVisibility(View.VISIBLE);
          }
          if (value2 != null) {
            value2.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (value != null) {
            value.setVisibility(View.GONE);
          }
          if (value2 != null) {
            value2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        value = trackInfoView.findViewById(R.id.shoutcast_heading);
        value2 = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (value != null) {
            value.setVisibility(View.VISIBLE);
          }
          if (value2 != null) {
            value2.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (value != null) {
            value.setVisibility(View.GONE);
          }
          if (value2 != null) {
            value2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        value = trackInfoView.findViewById(R.id.description_heading);
        value2 = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (value != null) {
            value.setVisibility(View.VISIBLE);
          }
          if (value2 != null) {
            value2.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so the scroll runs after the text has been laid out and the offset is
            // reachable.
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
          if (value != null) {
            value.setVisibility(View.GONE);
          }
          if (value2 != null) {
            value2.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = contextItem;
      if (item != null) {
        // Live streams are fetched again only when their uri differs from lastBadHtml; otherwise
        // the dialog opens at once with empty info.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            contextItem = item;
            StreamInfoListener listener =
                new StreamInfoListener(this, item);
            StreamInfoTask task =
                new StreamInfoTask(listener);
            infoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          contextItem = item;
          TrackInfoListener listener =
              new TrackInfoListener(this, item);
          // Assets are opened through the AssetManager, with the playlist folder as a prefix:
          // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the
          // uri alone.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String filePath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
            } catch (IOException e) {
              // On failure the pending fetch is cleared, so no restored state retries it, and the
              // error toast names the item.
              e.printStackTrace();
              infoTask = null;
              contextItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(Radio177366.this,
                        getString(R.string.error_getting_track_info,
                            item.title, item.uri),
                        Toast.LENGTH_LONG)
                        .show();
                  }
                });
              }
            }
          } else {
            // Tracks that are neither live streams nor assets are fetched remotely by their uri.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // Reached when the dialog is shown with no item.
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(Radio177366.this, R.string.error_getting_track_info,
                  Toast.LENGTH_LONG)
                  .show();
            }
          });
        }
      }
    }
  }

  /**
   * Back from the system settings screen, the grant is checked again and the flow goes on to the
   * storage step; both pending values must be set for that.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SETTINGS_MODIFICATIONS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestStorageThenSet(pendingRequestCode,
              pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Refreshed on every start, so a changed preference applies when the user returns.
    playbackMode = PodcastPreferences.getPlayerType(this);


    // Both services are bound together, once per start; the flags stop a second bind until onStop
    // unbinds.
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent bindIntent =
            new Intent(
                "com.elnovan.montreal.audio.action.START",
                null,
                this,
                AudioService.class);
        bindIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
        bindService(bindIntent, playerConnection,
            Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is created and registered only when null, and onStop unregisters and nulls it,
    // so each start registers it once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
      filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
      filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
      filter.addAction("com.elnovan.montreal.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.elnovan.montreal.Radio177366.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Radio177366_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToDisk();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both services are unbound only when the player connection is up, matching the paired binds
    // in onStart.
    if (serviceBound) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped, so later updates look them up again and refreshPlaybackUi
    // rewrites the title.
    titleView = null;
    seekBar = null;
    stopRefreshIndicator();
  }

  /**
   * Saves the scroll row on every pause, ahead of any later stop or destroy.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Coming back after a stop, an expandable list is expanded again when its status is EXPANDED, or
   * reloaded with a 24-hour max age when it is SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio177366_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        schedulePlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Negative positions, which the adapter can report for unbound rows, are ignored.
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
   * Sets our current row, installs the list in the player and sends a play intent with the row.
   * When not bound, the same intent also binds, so onServiceConnected refreshes the UI.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item comes from the adapter; without an adapter or item nothing is sent, though the
    // current row has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so refreshPlaybackUi writes the new track's title.
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent,
              playerConnection,
              Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
   * next go to the service only while it is on this list; otherwise they just move our current
   * row.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          // Play resumes at our current row, or at row 0 when there is no playlist.
          intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        return;
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        return;
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        return;
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes based on the effective order, and shows a toast
        // naming the new one.
        Playlist.ShuffleMode order = getPlaybackOrder();
        if (order == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        return;
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
        // preference, which defaults to OFF.
        Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
        switch (mode) {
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
          default:
            break;
        }
        return;
      }
    }
  }

  private static boolean enabled = true;

  /**
   * The item id is the row position set in onCreateItemContextMenu. Groups 1–4 and the info group
   * come from that menu, and 11–19 are further track actions. Each known group returns true even
   * when its checks stop it; unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    AudioService player = audioService;
    if (position != -1) {
      int groupId = item.getGroupId();
      AudioItem newEntry = null;
      Intent playerIntent = null;
      boolean weSetItAlready = false;
      switch (groupId) {
        // Ringtone, notification and alarm all need write-settings access first where the API
        // needs it, then storage, then setAudioAs.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(SET_AUDIO_AS_RINGTONE_REQUEST, position);
            } else {
              requestWriteSettingsThenSet(SET_AUDIO_AS_RINGTONE_REQUEST, position);
            }
          }
          break;
        case 2: // Notification
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(SET_AUDIO_AS_NOTIFICATION_REQUEST,
                  position);
            } else {
              requestWriteSettingsThenSet(SET_AUDIO_AS_NOTIFICATION_REQUEST,
                  position);
            }
          }
          break;
        case 3: // Alarm
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(SET_AUDIO_AS_ALARM_REQUEST, position);
            } else {
              requestWriteSettingsThenSet(SET_AUDIO_AS_ALARM_REQUEST, position);
            }
          }
          break;
        // Shares the row's description, or the station name when the description is empty.
        case 4: // Share
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                String message = describeTrack(selectedItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, StationNames.getName(this, sharedLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                playerIntent = intent;
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (playerIntent != null) {
              startActivity(playerIntent);
            }
          }
          break;
        // Storing contextItem before showDialog matters: onPrepareDialog reads it to start the
        // fetch.
        case GET_INFO_CONTEXT_MENU_GROUP: {
          if (playlist != null) {
            newEntry = playlist.getItem(position);
            if (newEntry != null) {
              contextItem = newEntry;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // Download and then play: a PendingIntent for the play action is handed to the cache
        // service to fire when the download completes. Only items that can be downloaded and are
        // not live streams qualify.
        case 11: {
          if (playlist != null) {
            newEntry = playlist.getItem(position);
            if (newEntry != null
                && newEntry.isDownloadable() &&
                !newEntry.type.isLiveStream()) {
              // Separate request codes from IdGenerator keep this PendingIntent and the nested
              // load one from matching and replacing each other.
              int key = IdGenerator.next();
              PendingIntent action = null;
              Playlist currentPlaylist = playlist;
              String title = newEntry.title;
              Intent resumeIntent =
                  new Intent("com.elnovan.montreal.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);
              resumeIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
              resumeIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                resumeIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID",
                    currentPlaylist.id);
              }
              resumeIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio177366_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                resumeIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
              }
              // The nested PendingIntent lets the player reload this playlist from its JSON file
              // before playing the row.
              Intent loadIntent = Radio177366_PlaylistManager.buildLoadIntent(this, "Radio177366_playlist.json");
              resumeIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              action =
                  PendingIntent.getService(this, key, resumeIntent, 0);
              if (action != null) {
                // A bound cache service takes the request directly; otherwise the same request
                // goes out as a DOWNLOAD intent with autoplay on.
                if (cacheService != null) {
                  cacheService.download(newEntry.uri, false, true, action);
                } else {
                  Intent i =
                      new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  i.putExtra("com.elnovan.montreal.extra.FROM_URI", newEntry.uri);
                  i.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                  i.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", action);
                  startService(i);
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
        }
        // Download only, with autoplay off when sent as an intent.
        case 12: {
          if (playlist != null) {
            newEntry = playlist.getItem(position);
            if (newEntry != null && newEntry.isDownloadable() &&
                !newEntry.type.isLiveStream()) {
              if (cacheService == null) {
                Intent i =
                    new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                i.putExtra("com.elnovan.montreal.extra.FROM_URI", newEntry.uri);
                i.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                startService(i);
              } else {
                cacheService.downloadFile(newEntry.uri);
              }
            }
          }
          break;
        }
        // Cancelling needs the bound cache service; without it the item is left as is.
        case 13: {
          if (playlist != null && cacheService != null) {
            newEntry = playlist.getItem(position);
            if (newEntry != null) {
              cacheService.cancelDownload(newEntry.uri);
            }
          }
          break;
        }
        // Both groups play the row.
        case 14: // Intentional drop-through
        case 15: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only on the player's current row of this list; any other row does
        // nothing.
        case 16: {
          if (player != null && playlist != null
              && playlist.isSameAs(player.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            player.playerType = 3;
            player.setAutoPlay(false);
            playerIntent = new Intent(player.getPauseAction(),
                null,
                this,
                player.getClass());
            startService(playerIntent);
          }
          break;
        }
        case 17: {
          if (player != null && playlist != null
              && playlist.isSameAs(player.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            player.playerType = 3;
            player.setAutoPlay(false);
            playerIntent = new Intent(player.getStopAction(),
                null,
                this,
                player.getClass());
            startService(playerIntent);
          }
          break;
        }
        // Resets the row's stored progress to 0; for the player's current row the playback is also
        // reset. The rows are redrawn only if a reset happened.
        case 18: {
          // Reset the progress of the item
          if (player != null && playlist != null) {
            boolean isPlaying = playlist.isSameAs(player.getPlaylist())
                && playlist.isCurrentIndex(position);
            if (isPlaying) {
              player.playerType = 3;
              player.setAutoPlay(false);
              player.resetPlayback();
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(position), 0);
              }
              weSetItAlready = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
              weSetItAlready = true;
            }
            if (weSetItAlready) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the cached file, through the bound service or with a DELETE intent when none is
        // bound.
        case 19: {
          if (playlist != null) {
            newEntry = playlist.getItem(position);
            if (newEntry != null) {
              if (cacheService == null) {
                Intent i =
                    new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                i.putExtra("com.elnovan.montreal.extra.FROM_URI", newEntry.uri);
                startService(i);
              } else {
                cacheService.deleteCachedFile(newEntry.uri);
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
    // An item id of -1 carries no row, so the superclass handles it.
    return super.onContextItemSelected(item);
  }
}
