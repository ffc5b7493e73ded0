/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent picks a path by action: LOAD reads a file
 * through loadPlaylist, EXPAND builds a new playlist from four resource string arrays on top of
 * the static currentPlaylist, and SAVE writes currentPlaylist through savePlaylist. Every step
 * goes through setStatus, which stores a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static readStatus helpers can answer from any component. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after each
 * long step.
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

public class Radio177349_PlaylistManager extends IntentService {
  /**
   * PREFIX is prepended only to the action and broadcast names; the extra keys below are written
   * out in full, so senders must use these constants rather than build keys from PREFIX.
   */
  protected static final String PREFIX = "com.elnovan.montreal.Radio177349.PlaylistManager.";
  protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
  protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
  protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  
  protected static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
  protected static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
  protected static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  protected static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  protected static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  protected static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  protected static final String BCAST_ERROR = PREFIX + "broadcast.ERROR";

  /**
   * Extras on outgoing broadcasts: STATUS carries a PlaylistStatus name() and PLAYLIST_ID carries
   * the playlist's id.
   */
  protected static final String BCAST_EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
  protected static final String BCAST_EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Status is persisted under PREF_STATUS in this private file, so readStatus gives an answer even
   * when no service instance exists.
   */
  protected static final String DEFAULT_PREFS_FILE_NAME = "com.elnovan.montreal.Radio177349.PlaylistManager";
  protected static final String PREF_STATUS = "STATUS";

  //Sends broadcasts that stay inside this app.
  private LocalBroadcastManager broadcastManager;

  //Written from onStartCommand() on the main thread, so it's volatile.
  private volatile boolean cancelled;

  //Read from onStartCommand() on the main thread, so it's volatile.
  private volatile Playlist.PlaylistLoader loader;
  
  //Read from onStartCommand() on the main thread, so it's volatile.
  private volatile Playlist.PlaylistExpander expander;
  
  //! The current playlist, shared between the player UI activity and this service.
  private static Playlist currentPlaylist = null;
  
  /**
   * Holds the same value as the last setStatus write; broadcastError copies it into
   * BCAST_EXTRA_STATUS, and onDestroy checks it so that a save is not cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio177349_PlaylistManager() {
    super("Radio177349_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check; without this extra, onHandleIntent
   * would use its 24-hour default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio177349_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  //Loads the playlist from the given file synchronously; returns null if it is stale, missing or could not be loaded.
  private Playlist loadPlaylist(String filename, long maxAge) {
    // The loader is kept in the field rather than in a local, so onStartCommand and onDestroy can
    // mark it cancelled while load() is running.
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;

    if (loader != null) {
      try {
        // now is taken before load(), so age is measured from the start of this request to the
        // timestamp that load() read.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: maxAge 86,400,000 and age 90,000,000 give STALE and a null result, which
          // onHandleIntent reports as PLAYLIST_NOT_LOADED. With maxAge 0 every successfully read
          // file counts as FRESH.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) { //a negative age means the clock was set back
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent publishes it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(DEFAULT_PREFS_FILE_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Replaces the playlist that SAVE writes and EXPAND builds on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Radio177349_PlaylistManager.currentPlaylist = playlist;
  }
  
  //Saves the specified playlist to the specified file.
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, ends as ERROR_SAVING; broadcastError leaves
    // out the filename extra when it is null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader is replaced, so onDestroy will not mark this write
    // cancelled.
    setStatus(PlaylistStatus.SAVING);
    // Wraps the playlist in a new loader; this replaces any loader left from an earlier LOAD.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Each status change goes to both the field and preferences, so same-process callers and
   * readStatus see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent tmp = new Intent();
    tmp.setAction(BCAST_PLAYLIST_SAVED);
    tmp.addCategory(Intent.CATEGORY_DEFAULT);
    tmp.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(tmp);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFS_FILE_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows it is sent.
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell the failure or cancellation kind from the status extra; the filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent tmp = new Intent();
    tmp.setAction(BCAST_ERROR);
    tmp.addCategory(Intent.CATEGORY_DEFAULT);
    tmp.putExtra(BCAST_EXTRA_STATUS, status.name());
    if (filename != null) {
      tmp.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      tmp.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(tmp);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read only the persisted value, so they work from any ContextWrapper without
   * binding to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and IntentService calls onCreate before any
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    //Request cooperative cancellation
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so an invalid request still goes from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default when the extra is missing: 24 × 3600 × 1000 = 86,400,000 ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600 * 1000);
        Playlist result = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        result = loadPlaylist(filename, maxAge);
        // Three cancel sources are checked: the flag from onStartCommand, the loader state, and
        // the expander field, which may still hold the expander from an earlier EXPAND. Any of
        // them gives CANCELLED_LOADING, and currentPlaylist is left unchanged.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if ((loader != null) && loader.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        //Status was already set in loadPlaylist().
        if (result != null) {
          if (result != null) {
            Intent tmp = new Intent();
            tmp.setAction(BCAST_PLAYLIST_LOADED);
            tmp.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is assigned before sendBroadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            Radio177349_PlaylistManager.currentPlaylist = result;
            tmp.putExtra(EXTRA_FILENAME, filename);
            tmp.putExtra(BCAST_EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(tmp);
          }
        }
        else {
          // The status extra here is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
          Intent tmp = new Intent();
          tmp.setAction(BCAST_PLAYLIST_NOT_LOADED);
          tmp.addCategory(Intent.CATEGORY_DEFAULT);
          tmp.putExtra(BCAST_EXTRA_STATUS, status.name());
          tmp.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(tmp);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // EXPAND needs an existing currentPlaylist; without one it ends with ERROR_EXPANDING and
        // an error broadcast with no id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          // Each resource id defaults to 0 when absent, and getStringArray rejects 0 with
          // Resources.NotFoundException, so senders must supply all four ids.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false; savePlaylist then
          // reports ERROR_SAVING.
          boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new playlist keeps the old id, name, className, version, author, description
              // and homepage, and only its tracks come from the arrays. The expander is stored in
              // the field so that cancellation can reach it.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              expander.className = oldPlaylist.className;
              if (expander != null) {
                String[] files = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] description = res.getStringArray(descsResID);
                String[] types = res.getStringArray(typesResID);
                expander.version = oldPlaylist.version;
                expander.author = oldPlaylist.author;
                expander.description = oldPlaylist.description;
                expander.homepage = oldPlaylist.homepage;
                // The arrays are passed in the order files, titles, descriptions, types.
                result = expander.expand(files, titles, description, types).build();
              }
            }
          }
          // If the expander was cancelled, the old playlist stays current and no EXPANDED
          // broadcast is sent.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          if (result != null) {
            // The order is EXPANDED status, AudioService, the currentPlaylist swap with its
            // broadcast, then an optional save, which moves the status on to SAVING and then SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the new playlist, before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(result);

            if (result != null) {
              Intent tmp = new Intent();
              tmp.setAction(BCAST_PLAYLIST_EXPANDED);
              tmp.addCategory(Intent.CATEGORY_DEFAULT);
              Radio177349_PlaylistManager.currentPlaylist = result;
              tmp.putExtra(BCAST_EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(tmp);
            }
            if (save) {
              savePlaylist(result, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current when this intent is handled; if there is none,
        // the result is ERROR_SAVING.
        Playlist playlist = Radio177349_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        //Cancellation is handled in onStartCommand().
      }
    }
  }

  @Override
  //NOTE: unlike onHandleIntent(), this method runs in the main thread (of the app!)
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread while the worker may be inside load() or expand(). Unlike
    // onDestroy, it marks the loader cancelled even during SAVING, then calls stopSelf.
    if ((intent != null) && Radio177349_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      //Request cooperative cancellation
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
