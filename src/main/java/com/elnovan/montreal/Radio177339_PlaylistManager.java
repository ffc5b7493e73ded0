/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step's PlaylistStatus in a volatile field and under the "STATUS" key in private
 * shared preferences, so static helpers can query it from any ContextWrapper. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error) that carry filename, playlist id
 * and status extras. A loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist and setCurrentPlaylist share, and EXPAND and SAVE read that field, so a load
 * or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread while a job may still be running; it marks the current loader and expander cancelled, and
 * the worker's checks see this after the blocking call returns.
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
 * A service that loads, expands and saves Playlists in the background.
 * The results are sent as local broadcasts, and the current status is kept
 * in the shared preferences.
 * 
 * @see AudioService
 * @see Playlist
 */
public class Radio177339_PlaylistManager extends IntentService {
    private static final String TAG = Radio177339_PlaylistManager.class.getSimpleName();
    /**
     * Prefix for action and broadcast names only; extras use EXTRA_PREFIX, a different string, so
     * extra keys must always come from these constants.
     */
    private static final String PREFIX = "com.elnovan.montreal.Radio177339.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that holds the single "STATUS" key written by putStatus
     * and read by getStatus.
     */
    public static final String PREF_NAME = "com.elnovan.montreal.Radio177339.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Default age limit for a LOAD intent that carries no EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent sends 0 instead, which turns the limit off.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance of the service and by the static accessors; it is
     * replaced only after a load or expansion succeeds and is not cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here resets it to false, so after a cancel every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less disables the age check; an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Create an intent to load a Playlist from a file, without an age limit.
     *
     * @see Playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result;
        // An explicit component intent with no data URI, so it is delivered only to this service.
        result = new Intent(ACTION_LOAD, null, context, Radio177339_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Without this extra onHandleIntent would fall back to the one-day limit.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads a Playlist from a file.
     *
     * @param filename The filename.
     * @param maxAgeMillis The maximum age of the stored Playlist, 0 or less for no limit.
     *
     * @return The Playlist, or null if it was stale, not found, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result;
        result = null;
        // A new loader for each call; it is kept in the field so that a cancel arriving on the
        // main thread can reach it.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
        } else try {
            final long now;
            // The time is taken before the blocking load, so the age is measured from when the
            // request started.
            now = System.currentTimeMillis();
            loadTask.load(this, filename);
            // A cancelled read leaves the status at LOADING and returns null; a failed read sets
            // ERROR_LOADING and returns null.
            if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                final long age;
                age = now - loadTask.timestamp;
                // The age must lie in [0, maxAgeMillis]; e.g. now 200,000,000 and timestamp
                // 150,000,000 give age 50,000,000, which is fresh under a one-day limit of
                // 86,400,000, while a timestamp later than now gives a negative age and counts as
                // stale unless the limit is off.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent runs its
                    // cancel check.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!loadTask.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	// Returns UNKNOWN when the key is absent; the stored string must be a constant name as
    	// putStatus writes it, because valueOf throws IllegalArgumentException on any other
    	// string.
    	PlaylistStatus status;
    	SharedPreferences prefs;
        status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(Radio177339_PlaylistManager.PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Exposes the action and broadcast prefix so other classes can build or match these names.
     */
    public static String getPrefix() {
    	return PREFIX;
    }
    
    /**
     * Sets the playlist that a later EXPAND or SAVE will use; being static, it affects every
     * instance.
     */
    static void setCurrentPlaylist(final Playlist aPlaylist) {
    	currentPlaylist = aPlaylist;
    }
    
    /**
     * @see #ACTION_SAVE
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a null playlist stores ERROR_SAVING and sends an error
        // broadcast; a null filename is left out of it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it; while status is SAVING, onDestroy leaves
            // this loader alone, so the save is not cut short.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
            } else try {
                loadTask.save(this, filename);
                // SAVED is stored only if save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field and the preferences together, so in-process reads of status and
     * cross-component reads through getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void putStatus(final String key, final PlaylistStatus theStatus) {
    	SharedPreferences prefs;
    	SharedPreferences.Editor prefsEditor;
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows setStatus is sent.
        prefs = getSharedPreferences(Radio177339_PlaylistManager.PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString(key, theStatus.name());
            	prefsEditor.commit();
            }
        }
    }

    /**
     * The status name is always included so receivers can tell which operation failed; filename
     * and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This check and the two below read preferences, not the instance field, so they reflect the
     * last status any instance wrote, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	boolean result;
    	PlaylistStatus status;
    	result = false;
    	status = getStatus(context);
    	if (status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	boolean result;
    	PlaylistStatus status;
    	result = false;
    	status = getStatus(context);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	boolean result;
    	PlaylistStatus status;
    	result = false;
    	status = getStatus(context);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}
    	return result;
    }
    
    public Radio177339_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast helper uses broadcaster, so none of them may run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left running; pending or running loads and expansions are
        // cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
	        if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
	        	loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @SuppressWarnings("boxing")
	@Override
    protected void onHandleIntent(final Intent intent) {
        // Called on the worker thread, one queued intent at a time, so loads, expansions and saves
        // never overlap within one instance.
        if (intent != null) {
        	final String action;
            String filename;
        	action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis;
                // When the extra is absent, playlists older than one day are rejected as stale.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                	// Blocks until the file is read or the loader stops.
                	playlist = loadPlaylist(filename, maxAgeMillis);
                	// loading blocks, so check whether a cancel came in meanwhile
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && 
                    				   (expandTask == null || !expandTask.isCancelled())) {
                        // When a cancel did not intervene, a playlist leads to PLAYLIST_LOADED
                        // with filename and id; null leads to PLAYLIST_NOT_LOADED with the status
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent;
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any playlist that was loaded is dropped and currentPlaylist keeps its
                        // old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                final Playlist currentPlaylistCopy;
                // The static field is read once, so a setCurrentPlaylist from another thread
                // cannot swap the playlist mid-expansion.
                currentPlaylistCopy = currentPlaylist;
                if (currentPlaylistCopy != null) {
                // Keep the Playlist id up here so that every broadcastError below can use it.
                final String playlistIdCopy;
                playlistIdCopy = currentPlaylistCopy != null ? currentPlaylistCopy.id : null;
                final int fileResId;
                // All four array ids must be sent; the default 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId;
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId;
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId;
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean save;
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // check, and savePlaylist then stores ERROR_SAVING.
                save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // expandedPlaylist holds the expanded Playlist, or null if cancelled or failed.
                Playlist expandedPlaylist;
                // A cancel that came in before the expansion starts returns early and leaves
                // currentPlaylist untouched.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistCopy.id);
                    return;
                } else {
                    if (currentPlaylistCopy == null) {
                        expandedPlaylist = null;
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander is stored in the field so onStartCommand can cancel it
                            // while expand runs.
                            expandTask = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
                            expandTask.className = currentPlaylistCopy.className;
                            if (expandTask == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] files;
                                files = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the attributes of the current Playlist into the expandTask
                                final Playlist.PlaylistExpander expandTaskCopy = expandTask;
                                // Metadata is copied so that the built playlist keeps the creator,
                                // annotation, image and location of the current one.
                                expandTaskCopy.creator = currentPlaylistCopy.creator;
                                expandTaskCopy.annotation = currentPlaylistCopy.annotation;
                                expandTaskCopy.image = currentPlaylistCopy.image;
                                expandTaskCopy.location = currentPlaylistCopy.location;
                                expandedPlaylist = expandTaskCopy.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // expandTask is a field, so a cancel from onStartCommand shows up here
                if (expandTask != null && expandTask.isCancelled()) {
                    // A cancel seen after expand returns wins over any result, and the expanded
                    // playlist is discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdCopy);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService and receivers hear of the new
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded Playlist, and the static
                    // field is replaced only after that call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so receivers see the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // The status then moves to SAVING and on to SAVED or ERROR_SAVING, each
                        // with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when resources were missing or expansion produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdCopy);
                }
                } else {
                    // No current playlist to expand, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The static field is copied once, so a concurrent setCurrentPlaylist cannot
                // change what gets saved.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylistCopy;
                currentPlaylistCopy = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylistCopy, filename);
            } else if (ACTION_CANCEL.equals(action)) {
	            // cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int i1, final int i2) {
    	// Runs on the main thread before IntentService queues the intent, so a cancel takes effect
    	// while the worker is still busy with an earlier intent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
            	final Playlist.PlaylistLoader loadTaskCopy;
            	// A local copy keeps the null check and the write on the same object even if the
            	// worker replaces the field in between.
            	loadTaskCopy = loadTask;
                loadTaskCopy.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf leads to onDestroy, which stops the worker looper, so intents queued behind
            // the current one are not handled.
            stopSelf();
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, i1, i2);
    }
}
