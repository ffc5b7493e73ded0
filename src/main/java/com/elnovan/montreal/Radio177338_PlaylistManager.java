package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177338_PlaylistManager extends IntentService {
    /**
     * Action names are matched by exact string equality in onHandleIntent and onStartCommand, so
     * renaming one breaks any intent already built with the old value.
     */
    private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177338.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177338.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177338.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177338.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions; senders and receivers must share these
     * constants rather than retyping the strings.
     */
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177338.PlaylistManager.broadcast.ERROR";

    /** name of the shared preferences holding the status */
    private static final String PREFERENCES_NAME = "com.elnovan.montreal.Radio177338.PlaylistManager";

    /** the broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** a reference to a playlist loader, while the playlist is loading */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** a reference to a playlist expander, while the playlist is expanding */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** indicates if a loading or expanding task has been cancelled */
    private volatile boolean cancelled;

    /** the status of the last operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** holds the reference to a playlist, if a [re]load task was successful */
    private static Playlist loadedPlaylist;
    
    /**
     * Creates an intent that loads the playlist from the given file, without
     * checking the age of the file.
     *
     * @see IntentService
     */
    static Intent loadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check in loadPlaylist; an intent missing this extra falls back to
        // one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Helper method to load a playlist when needed
     * 
     * @param fileName
     *            the filename of the playlist file
     * @param maxAgeMillisecs
     *            the maximum age of the playlist file in milliseconds, or zero if the age is not checked
     * @return the playlist-object or null, if loading failed or if the playlist file is stale
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in a volatile field so onStartCommand and onDestroy, on the main
        // thread, can mark it cancelled while load runs on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the file age is measured against the
                // moment the request began, not when reading finished.
                final long timeStart = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A cancelled load sets no status here, as onHandleIntent then reports
                // CANCELLED_LOADING; a failed load sets ERROR_LOADING, which the "not loaded"
                // broadcast carries.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
	                final long lastModified = playlistLoader.timestamp;
	                // A negative difference means the file's timestamp is in the future; unless
	                // the check is disabled, that counts as stale.
	                final long timePassed = (timeStart - lastModified);

	                // Example: maxAge 86400000 and a file modified 3600000 ms before the start is
	                // fresh; 90000000 ms old is stale.
	                if (maxAgeMillisecs <= 0 || (timePassed >= 0 && timePassed <= maxAgeMillisecs)) {
	                    playlist = playlistLoader.getPlaylist(this); // returns playlist or null
                        // FRESH is set even when getPlaylist returns null, in which case the
                        // caller broadcasts "not loaded" with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Queries the status of the last background operation
     * 
     * @return the status code
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is read back from preferences rather than from the field, so callers outside this
        // service instance can query it.
        final SharedPreferences prefs = cw.getSharedPreferences(
        		PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /** return the common prefix of the names used by this class */
    public static String getPreferencesName() {
    	// Unlike PREFERENCES_NAME this value ends with a dot.
    	return "com.elnovan.montreal.Radio177338.PlaylistManager.";
    }

    /**
     * Sets the currently loaded playlist
     * 
     * @param playlist
     *            the loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to the given file
     * 
     * @param newPlaylist
     *            the playlist to save
     * @param fileName
     *            the file to save it to
     */
    private void savePlaylist(final Playlist newPlaylist, final String fileName) {
        // A null playlist, a null name or an empty name skips saving and falls through to
        // ERROR_SAVING.
        if (newPlaylist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	
            playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                // Status must be SAVED before the broadcast so a receiver calling readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED); // set after saving, but before broadcasting
                broadcastPlaylistSaved(fileName); // only when successful!
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Receivers learn the failure from the status extra; no other detail is sent.
        broadcastError(fileName, null); // simply notify about status != saving
    }

    /**
     * Sets the status, and also commits it to shared preferences
     */
    private void setStatus(PlaylistStatus status) {
    	// Each status change is written with commit, which blocks the worker thread until the
    	// preferences are persisted.
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    /** broadcast the result of a successful operation */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper-function to commit a value to shared preferences
     * 
     * @param key
     *            the key to save
     * @param value
     *            the value to set
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /** broadcast that some error has occurred */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so setStatus must run before this call for the
        // broadcast to carry the right code.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicate if the playlist is expanding
	 * @param cw a context helper
	 * @return true, if the status code is "expanding"
	 */
	static boolean isExpanding(ContextWrapper cw) {
        // EXPANDING also counts as loading and saving in the checks below.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate if the playlist is loading
	 * @param cw a context helper
	 * @return true, if the status code is "loading" or "expanding"
	 */
	static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate if the playlist is saving
	 * @param cw a context helper
	 * @return true, if the status code is "saving" or "expanding"
	 */
	static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Radio177338_PlaylistManager() {
        // The name labels the IntentService worker thread; intents are handled one at a time on
        // it.
        super("Radio177338_PlaylistManager");
    }

    /**
     * Notification from the system to stop the service
     */
    @Override
    public void onDestroy() {
        // if we're not in the process of saving the file
        // and if there is a currently running loading task
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // notify the loader to cancel
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // if there is a currently running expanding task
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // notify the expander to cancel
            playlistExpander.cancel();
        }

        // Cancellation only sets flags; the loader or expander must observe them itself to stop.
        super.onDestroy();
    }

	/**
     * Intent handler
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so a concurrent readStatus reports
                // loading at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are treated as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // when cancelled, quit here
                    if (cancelled ||
                    		playlistLoader != null && playlistLoader.isCancelled() ||
                    		playlistExpander != null && playlistExpander.isCancelled()) {
                    	// Cancellation wins over a successful load; the playlist is then not
                    	// stored as loaded.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null); // simply notify about status != loaded
                    }
                    else if (playlist != null) { // if loading succeeded, notify the system
                        broadcastPlaylistLoaded(fileName, playlist);
                    }
                    else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist stored by a previous successful load or expand.
                final Playlist playlist = Radio177338_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
	                final String playlistId = playlist.id;
	                Playlist newPlaylist = null;
                	
	                // Zero is the default when an extra is missing; the getStringArray calls then
	                // throw Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A null name still allows saving afterwards; savePlaylist then reports
	                // ERROR_SAVING.
	                final boolean saveAfterwards = (!"".equals(fileName)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	
	                // The cancelled flag is checked once before the work starts; later
	                // cancellation is seen only through the expander.
	                if (cancelled) { // check first, to avoid not checking again
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                }
	                else if (playlist != null) {
	                    final Resources res = getResources();
	                    if (res != null) {
	                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                        playlistExpander.className = playlist.className;
	
	                        if (playlistExpander != null) {
	                            final String[] fileNames = res.getStringArray(filesResId);
	                            final String[] titles = res.getStringArray(titlesResId);
	                            final String[] descriptions = res.getStringArray(descriptionsResId);
	                            final String[] trackTypes = res.getStringArray(trackTypesResId);
	
	                            playlistExpander.title = playlist.title;
	                            playlistExpander.artist = playlist.artist;
	                            playlistExpander.description = playlist.description;
	                            playlistExpander.genre = playlist.genre;
	
	                            // The four arrays are passed together; how uneven lengths are
	                            // handled is up to the expander.
	                            newPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }
	
	                // if loading files was cancelled
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId); // simply notify about status != loaded
	                }
	                else if (newPlaylist != null) {
	                    // Status must be EXPANDED before the broadcast so receivers reading it see
	                    // the final state.
	                    setStatus(PlaylistStatus.EXPANDED); // set after looping, but before broadcasting
	                    // AudioService gets the expanded playlist, the same one the broadcast
	                    // below carries and stores.
	                    AudioService.onPlaylistExpanded(newPlaylist);
	
	                    // if expansion succeeded, notify the system
	                    broadcastPlaylistExpanded(newPlaylist);
	
	                    // Saving runs on the same worker thread and moves the status on from
	                    // EXPANDED to SAVED or ERROR_SAVING.
	                    if (saveAfterwards) { // saving
	                        savePlaylist(newPlaylist, fileName); // broadcast if saved successfully
	                    }
	                }
	                else { // if expansion failed, notify the system about that
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here also covers the case where
                // saving is skipped.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist was last loaded or expanded; if there is none, the
                // result is ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Notifies (broadcasts) the system that the playlist was loaded successfully
     * 
     * @param fileName
     *            the file name of the loaded playlist
     * @param playlist
     *            the loaded playlist
     */
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The stored playlist is updated before the broadcast so receivers calling
	        // getLoadedPlaylist get the new one.
	        setLoadedPlaylist(playlist);
	        intent.putExtra(EXTRA_FILENAME, fileName);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }
    
    /** broadcast the result of a not successful operation */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
        // tell why loading failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** broadcast the result of a successful operation */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The expanded playlist replaces the loaded one before receivers are notified.
	        setLoadedPlaylist(playlist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }
    
    /** Some initialization code. */
    @Override
    public void onCreate() {
        // call the superclass implementation
        super.onCreate();

        // get a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called if an intent is sent to a running service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, before the intent is queued, so a load or expand
				// already in progress is interrupted instead of waiting behind it.
				cancelled = true;
				
				// loading?
	            if (playlistLoader != null) {
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            // expanding?
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
	            }
	            
	            // stopSelf also leads to onDestroy; the cancel intent is still queued to
	            // onHandleIntent, where it does nothing.
	            stopSelf();
			}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
