/*
 * Runs playlist work one intent at a time on the IntentService worker thread and reports each
 * outcome through local broadcasts: loading a playlist file, expanding the current playlist from
 * string-array resources, and saving it. Progress is kept in the volatile status field and also in
 * private SharedPreferences, so the static readStatus helpers can answer from any context without
 * binding to the service. A loaded or expanded playlist is published in the static
 * currentPlaylist. EXPAND and SAVE read it and end in an error status while it is still null.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets flags that the worker
 * thread checks between steps.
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

public class Radio177355_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177355.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177355.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177355.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177355.PlaylistManager.action.CANCEL";

    /**
     * Extra keys on outgoing broadcasts; the FILENAME key has the same string value as
     * EXTRA_FILENAME on incoming intents.
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
    private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
    /**
     * These four ids must each name a string-array resource when an EXPAND intent is handled.
     */
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in int before widening to long; it is used only
     * when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    
    private static final String PREFS_NAME = "com.elnovan.montreal.Radio177355.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving, because savePlaylist replaces it with a loader
     * wrapping the playlist; onDestroy therefore leaves it alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so every LOAD or EXPAND handled later by this same instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance and caller through the static accessors; a successful LOAD or
     * EXPAND sets it.
     */
    private static Playlist currentPlaylist = null;

    public Radio177355_PlaylistManager() {
        super("Radio177355_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    /**
     * Each predicate rereads the persisted status, so it reflects the service's latest setStatus
     * even when called from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177355_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
    	return Radio177355_PlaylistManager.PREFS_NAME + ".";
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// if loading playlist, stop loading
    	if (status != PlaylistStatus.SAVING && worker != null 
    			&& (worker.isRunning() || worker.isPending())) {
			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// if expanding, stop expanding
		if (expander != null && (expander.isRunning() || expander.isPending())) {
				expander.cancel();
		}
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
     * waiting behind queued work; the intent still goes to super and later reaches onHandleIntent
     * as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
    		// if loading playlist, stop loading
    		if (worker != null) {
    			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		// if expanding, stop expanding
    		if (expander != null) {
    			expander.cancel();
    		}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long max = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // 24 hr
                // A null filename produces an error broadcast with no filename extra.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
                	// When this returns, loadPlaylist has left status at FRESH, STALE, NOT_FOUND
                	// or ERROR_LOADING, or at LOADING after a cancel.
                	Playlist playlist = loadPlaylist(filename, max);
                	
                	// Checked after loading, so a cancel that arrives mid-load overrides even a
                	// loaded playlist and leaves currentPlaylist unchanged.
                	if (cancelled || (worker != null && worker.isCancelled())
                			|| (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}

                	if (playlist != null) {
                		if (playlist != null) {
                			Intent intentResponse = new Intent();
                			intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                			intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Published before the broadcast, so receivers calling
                    		// getCurrentPlaylist see the new playlist.
                    		currentPlaylist = playlist;
                			intentResponse.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                			intentResponse.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                			broadcaster.sendBroadcast(intentResponse);
                		}
                	}
                	else {
            			Intent intentResponse = new Intent();
            			intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            			// The status name gives the reason, for example STALE for a file older
            			// than the max age or NOT_FOUND for a missing file.
            			intentResponse.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            			intentResponse.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            			broadcaster.sendBroadcast(intentResponse);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A snapshot of currentPlaylist, so a concurrent setCurrentPlaylist does not
            	// change the input partway through.
            	final Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist expandedPlaylist = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	}
                	else if (playlist != null) {
                		Resources res = getResources();
                		if (res != null) {
                			// Stored in the field so that onStartCommand and onDestroy can cancel
                			// it while expand runs; it receives the source playlist's id, name,
                			// class name and metadata.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                			expander.className = playlist.className;
                			if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				expander.category = playlist.category;
                				expander.author = playlist.author;
                				expander.description = playlist.description;
                				expander.artwork = playlist.artwork;
                				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
                			}
                		}
                	}
                	// Cancellation is tested before the result, so a cancel during expand wins
                	// even when a playlist was built.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is notified first, then currentPlaylist is replaced and
                		// EXPANDED is broadcast; the optional save comes last and moves status on
                		// to SAVED or ERROR_SAVING.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		Playlist newPlaylist = expandedPlaylist;
                		if (newPlaylist != null) {
                			Intent intentResponse = new Intent();
                			intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = newPlaylist;
                			intentResponse.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
                			broadcaster.sendBroadcast(intentResponse);
                		}
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	}
            	else { // something went wrong
            		// Reached when there is no current playlist; the error broadcast then carries
            		// neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Keeps the loader in worker so a cancel can reach it, then accepts the result only if it is
     * young enough. Example: with maxAgeMillis 86,400,000 and a file stamped 2 h ago, diff is
     * 7,200,000, so the playlist is built and status becomes FRESH. A stamp 25 h old, or one in
     * the future (negative diff), gives STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		worker = new Playlist.PlaylistLoader();
    	if (worker != null) {
    		try {
              	// The time is taken before load, so the time spent loading does not count toward
              	// the file's age.
              	final long now = System.currentTimeMillis();
    			worker.load(this, filename);
        		// On cancel the status stays LOADING and on a loader error it becomes ERROR_LOADING;
        		// null is returned in both cases.
        		if (!worker.isCancelled() && !worker.hasFailed()) {
        			final long then = worker.timestamp;
        			final long diff = now - then;
        			if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
        				// build the playlist from the loaded file
        				playlist = worker.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(playlist);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (worker.hasFailed()) {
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
     * Only a completed save returns early, with SAVED and a PLAYLIST_SAVED broadcast. A null
     * playlist, an empty name or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    		worker = new Playlist.PlaylistLoader(playlist);
    		if (worker != null) {
    			try {
    				worker.save(this, filename);
    	        	setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Always carries the current status name so receivers can tell failures apart; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intentResponse = new Intent();
		intentResponse.setAction(BROADCAST_ERROR);
		intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
		intentResponse.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intentResponse.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentResponse.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentResponse);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intentResponse = new Intent();
		intentResponse.setAction(BROADCAST_PLAYLIST_SAVED);
		intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
		intentResponse.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentResponse);
    }

    /**
     * Sets the field before persisting, so this instance and the static readers agree once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker's next
				// step.
				editor.commit();
			}
		}
    }
}
