package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist one intent at a time on its
 * worker thread; every status change is also persisted so other components can read it through
 * getStatus without binding.
 */
public class Radio177370_PlaylistManager extends IntentService {
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Radio177370_PlaylistManager() {
    super("Radio177370_PlaylistManager");
  }
  
  /**
   * Builds an Intent that makes this service load the playlist file given,
   * without any age limit.
   * 
   * @param context The current context.
   * @param filename The name of the playlist file to load into the current playlist.
   * 
   * @return The resulting intent.
   */
  static Intent createLoadIntent(Context context, final String filename) {
    // Zero max age disables the staleness check in loadPlaylist, so an intent built here always
    // accepts the file however old it is.
    final Intent intent = new Intent(actionPrefix + "action.LOAD",
        null, context, Radio177370_PlaylistManager.class);
    intent.putExtra(extraPrefix + "extra.FILENAME", filename);
    intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Loads a playlist from the playlist file given.
   * @param filename The name of the playlist file to load into the current playlist.
   * @param maxAge The maximum age in milliseconds; 0 or less means no limit.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    loader = new Playlist.PlaylistLoader();
    if(null == loader) {
      return null;
    }
    
    try {
      // The time is taken before loading, so the time spent reading the file does not count toward
      // the playlist's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if(!loader.isCancelled() && !loader.hasFailed()) {
        long age = now - loader.timestamp;
        // A timestamp in the future (negative age) is treated as stale too; e.g. maxAge 86400000
        // and a file saved 90000000 ms ago gives STALE and null.
        if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        Playlist retval = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told before the caller stores the playlist as current and broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(retval);
        
        return retval;
      } else if(loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch(final java.io.FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(java.io.IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    // Null is also returned when the loader was cancelled (no status change) or failed
    // (ERROR_LOADING); onHandleIntent then tells a cancel apart by asking the loader.
    return null;
  }
  
  /**
   * Returns the status of playlist management.
   * 
   * @return The value of PlaylistStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.elnovan.montreal.Radio177370.PlaylistManager", Context.MODE_PRIVATE);
    if((null != prefs) && (prefs.contains("STATUS"))) {
      final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws if the stored name is not a PlaylistStatus constant.
      retval = PlaylistStatus.valueOf(status);
    }
    
    return retval;
  }
  
  /** 
   * Sets the current playlist given.
   * 
   * @param playlist The Playlist to use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
    
  /**
   * Saves the playlist given to the filename given.
   * 
   * @param playlist The playlist to save.
   * @param filename The filename to use.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Null playlist, null filename or empty filename all end in ERROR_SAVING and an error
    // broadcast below.
    if((null != playlist) && (null != filename) && (false == "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(null == loader) {
        return;
      }
      
      try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        
        return;
      } catch(java.io.IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current playlist status.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // Status is kept both in the field, used by onDestroy and the broadcasts, and in shared
    // preferences, read by the static queries.
    persistStatus("STATUS", status);
  }
  
  /**
   * Broadcasts the save file of the current playlist.
   */
  private void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraPrefix + "extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Persists the status value given for playlist management under the name given.
   * 
   * @param name The name of the persisted value to use.
   * @param status The PlaylistStatus value to persist.
   */
  private void persistStatus(String name, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences("com.elnovan.montreal.Radio177370.PlaylistManager", MODE_PRIVATE);
    if(null != prefs) {
      final SharedPreferences.Editor editor = prefs.edit();
      if(null != editor) {
        editor.putString(name, status.name());
        // commit is synchronous, so the new status is readable from preferences before the
        // broadcast that follows it.
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcasts an error.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(actionPrefix + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read after the caller has set it, so the broadcast carries the error status
    // just persisted.
    intent.putExtra(extraPrefix + "extra.STATUS", status.name());
    if(null != filename)
      intent.putExtra(extraPrefix + "extra.FILENAME", filename);
    if(null != playlistId)
      intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Returns the current playlist.
   * 
   * @return The Playlist value.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns whether playlist expander is currently working.
   * 
   * @return True if it's currently working, false if not.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns whether playlist loader or expander is currently
   * working.
   * 
   * @return True if it is, false if not.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns whether playlist saver or expander is currently
   * working.
   * 
   * @return True if it is, false if not.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns the action prefix used by this class.
   * 
   * @return The constant.
   */
  public static String getActionPrefix() {
    return actionPrefix;
  }
  
  private final static String actionPrefix = "com.elnovan.montreal.Radio177370.PlaylistManager.";
  
  // prefix of the intent extras, which differs from the action prefix
  private final static String extraPrefix = "com.elnovan.montreal.PlaylistManager.";
  
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // cancel the current file loader unless it is saving
    if((status != PlaylistStatus.SAVING) &&
        (null != loader) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if((null != expander) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if(null == intent)
      return;
    
    final String action = intent.getAction();
    if((actionPrefix + "action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      
      // load the playlist
      String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
      // An intent lacking the age extra gets a 24 hour limit; createLoadIntent sends 0 explicitly
      // to bypass it.
      final long maxAge = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 86400000L);
        // 24H
      
      if((null == filename) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked before the null result, because a cancelled load also returns null
      // and must report CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
      if(cancelled || ((null != loader) && loader.isCancelled()) ||
          ((null != expander) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } else if(null == playlist) {
        // playlist not loaded
        final Intent filenameIntent = new Intent();
        filenameIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filenameIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also if the loader failed
        // without an exception.
        filenameIntent.putExtra(extraPrefix + "extra.STATUS", status.name());
        filenameIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(filenameIntent);
        
        return;
      } else {
        if(null != playlist) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is replaced only after a successful load, so failures keep the
          // previous one.
          currentPlaylist = playlist;
          loadedIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
          loadedIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        
        return;
      }
    } else if((actionPrefix + "action.EXPAND").equals(action)) {
      // expand the playlist
      setStatus(PlaylistStatus.EXPANDING);
      
      // Taken once so a concurrent setCurrentPlaylist cannot swap the playlist used for the rest
      // of this expansion.
      final Playlist playlist = currentPlaylist;
      if(null == playlist) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist retval = null;
      // Id of the playlist as it was before expansion, used in later error broadcasts.
      final String playlistId = playlist.id;
      final int filesResId = intent.getIntExtra(extraPrefix +
          "extra.FILES_RES_ID", 0);
      final int titlesResId = intent.getIntExtra(extraPrefix +
          "extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra(extraPrefix +
          "extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra(extraPrefix +
          "extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra(extraPrefix +
          "extra.FILENAME");
      // An empty filename turns saving off; a null filename does not, and then savePlaylist
      // reports ERROR_SAVING.
      final boolean saveAfterExpanding = (true == "".equals(filename)) ? false :
          intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING",
          false);
      
      if(cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if((null != playlist) && (null != getResources())) {
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        expander.className = playlist.className;
        if(null != expander) {          
          // Every resource id extra must name a string array; the default 0 is not a valid
          // resource.
          final String[] files = getResources().getStringArray(filesResId);
          final String[] titles = getResources().getStringArray(titlesResId);
          final String[] descriptions = getResources().getStringArray(descriptionsResId);
          final String[] trackTypes = getResources().getStringArray(trackTypesResId);
          
          // copy the parameters of the original playlist to the expander
          expander.saveTimestamp = playlist.saveTimestamp;
          expander.lastLoaded = playlist.lastLoaded;
          expander.genre = playlist.genre;
          expander.maxNumberTrackRepeats = playlist.maxNumberTrackRepeats;
          
          // expand the tracks of the playlist
          retval = expander.expand(files, titles,
                                           descriptions, trackTypes).build();
        }
      }
      
      if((null != expander) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if(null != retval) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, retval.
        AudioService.onPlaylistExpanded(retval);
        
        if(null != retval) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction(actionPrefix + "broadcast." +
              "PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = retval;
          expandedIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID",
              retval.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        
        // save the expanded playlist if requested
        if(saveAfterExpanding)
          savePlaylist(retval, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if((actionPrefix + "action.SAVE").equals(action)) {
      // save the playlist to the filename given
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(
          extraPrefix + "extra.FILENAME"));
    } else if((actionPrefix + "action.CANCEL").equals(action)) {
      // handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Cancel is handled here because onHandleIntent runs requests in order and would only see it
    // after the running load or expansion ended.
    if((null != intent) && ((actionPrefix + "action.CANCEL").equals(intent.
        getAction()))) {
      // tell a running load or expansion to stop
      cancelled = true;
      if(null != loader) {
        // cancel the current file loader
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(null != expander) {
        expander.cancel();
      }
      stopSelf();
    }
    
    // The cancel intent is still queued so the superclass gets its start id; onHandleIntent then
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
