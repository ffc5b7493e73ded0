/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action of each incoming intent. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in a field and also in private SharedPreferences, so the static status helpers
 * can read progress without binding to the service. Results go out as local broadcasts. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save jobs
 * read as their input. A cancel intent is caught in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread is using.
 */
package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expansion and saving requests.
 */
public class Radio177354_PlaylistManager extends IntentService {
  /**
   * Shared prefix for every action and broadcast name, exposed through ACTION_PREFIX() so other
   * code can build or match these names.
   */
  private final static String ACTION_PREFIX = "com.elnovan.montreal.Radio177354.PlaylistManager.";
  public static String ACTION_PREFIX() { return ACTION_PREFIX; }

  /**
   * Request actions handled in onHandleIntent, except CANCEL, which takes effect in
   * onStartCommand.
   */
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are used in outgoing broadcasts as well as
   * in requests.
   */
  private final static String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
  private final static String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
   */
  private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private final static String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Private preferences file that holds the last status under the key STATUS, written by setStatus
   * and read by getStatus.
   */
  private static final String PREFERENCES_NAME = "com.elnovan.montreal.Radio177354.PlaylistManager";

  /**
   * Static so it outlives each service instance; it is set when a load or expand succeeds or by
   * setCurrentPlaylist, and it is the input of the expand and save jobs.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;


  private LocalBroadcastManager broadcastManager;

  /**
   * Creates the service; the class name is used to name the worker thread.
   */
  public Radio177354_PlaylistManager() {
    super(Radio177354_PlaylistManager.class.getSimpleName());

    // Sets only the in-memory status; the stored status keeps its old value until the first
    // setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an intent that makes this service load the given playlist file.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio177354_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Zero disables the age check.
    return intent;
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a job that is still
   * running instead of waiting behind it in the IntentService queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super below, so it gets queued and is later ignored
        // by onHandleIntent.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist only when it loaded fully and is young enough, and null otherwise, with
   * the reason left in status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load, so the age is measured from when loading started.
        long timestamp = System.currentTimeMillis();
        loader.load(this, filename);
        if (! loader.isCancelled() && ! loader.hasFailed()) {
          // Reject playlist whose age is outside the acceptable range.
          long playlistAge = timestamp - loader.timestamp;
          // With maxAge 86400000 (one day), a playlist stamped 10 hours earlier has age 36000000
          // and is accepted. One stamped later than now gives a negative age and is STALE. A
          // maxAge of 0 or less skips the check.
          if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the LOADED broadcast that onHandleIntent sends
            // after this returns.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a PlaylistLoader and broadcasts SAVED. A null playlist, a null or
   * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel now flags the save loader; onDestroy leaves it
      // alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Fall through if something went wrong
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each change is committed to preferences synchronously on the worker thread, so getStatus
   * callers see it straight away.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus("STATUS", status);
  }

  /**
   * Lets other code set the playlist that the expand and save actions work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Carries the current status name, so receivers can tell which step failed or was cancelled.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Handles each queued request on the worker thread, one at a time, in arrival order.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && ! "".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // A cancel may be recorded in the flag, the loader or the expander, so all three are
          // checked; a cancelled load reports CANCELLED_LOADING even if it produced a playlist.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              // Covers STALE, NOT_FOUND and ERROR_LOADING, which the status extra tells apart.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static playlist once, so a concurrent setCurrentPlaylist cannot change it
        // partway through.
        Playlist playlist = currentPlaylist;
        Playlist result = null;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // Each array id is 0 when the extra is absent, so callers must pass all four, because
          // getStringArray looks up each of them.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty check, so a save request with no filename ends
          // in ERROR_SAVING inside savePlaylist.
          final boolean requestSave = ! "".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Catches a cancel that arrived before expansion started, when there is no expander yet
          // to flag.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Copies the source playlist's identity and text fields to the expander, then
              // expands it with four parallel resource arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              expander.className = playlist.className;
              if (expander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.title = playlist.title;
                expander.source = playlist.source;
                expander.description = playlist.description;
                expander.comment = playlist.comment;
                result = expander.expand(
                        filenames,
                        titles,
                        descriptions,
                        trackTypes
                ).build();
              }
            }
          }
          // Checked before result, so a cancel during expand is reported as cancelled even if
          // build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (result != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the result first; broadcastPlaylistExpanded then makes it
              // currentPlaylist, so the optional save below and later SAVE requests use the
              // expanded playlist.
              AudioService.onPlaylistExpanded(result);
              broadcastPlaylistExpanded(result);
              if (requestSave) {
                savePlaylist(result, outputFilename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles null
        // input.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist get this playlist, since the
      // broadcast carries only its id.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // As in broadcastPlaylistExpanded, currentPlaylist is set before the broadcast goes out.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Here status holds the reason that loadPlaylist set.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences playlistPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (playlistPrefs != null) {
      SharedPreferences.Editor editor = playlistPrefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Works from any context and returns UNKNOWN when nothing has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * These checks read only the stored status, so they show the last step written, not whether the
   * service is alive.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every broadcast helper uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left to finish; a pending or running load and any live expander
    // are cancelled as the service stops.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

}
