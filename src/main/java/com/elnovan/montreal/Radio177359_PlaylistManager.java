/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves a playlist to a file, reporting each outcome through local
 * broadcasts. Requests arrive as intents and run one at a time in onHandleIntent. A cancel request
 * is caught earlier in onStartCommand so it can flag the running loader or expander. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers can query progress from any context. A loaded or expanded playlist becomes the
 * static current playlist, which a later expand or save works from.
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

public class Radio177359_PlaylistManager extends IntentService {
	
	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * so a load in progress can be cancelled; volatile makes the new reference visible to both
	 * threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created anew for each expand request; the cancel path calls cancel() on whichever one is
	 * current.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; setStatus also persists it so static callers can read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances and by callers through getCurrentPlaylist; expand and save need it
	 * to be non-null, for example after a successful load or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static final String BROADCAST_ERROR_ACTION = "com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.elnovan.montreal.Radio177359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_CATEGORY = "android.intent.category.DEFAULT";
	
	private static final String ACTION_PREFIX = "com.elnovan.montreal.Radio177359.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	// one day is used as the default max age
	public static final long EXAMPLE_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private static final String EXPANSION_PREFS = "com.elnovan.montreal.Radio177359.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
    public Radio177359_PlaylistManager() {
        super("Radio177359_PlaylistManager");
    }
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist so any saved copy is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177359_PlaylistManager.class);
		intent.putExtra(Radio177359_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio177359_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * Returns the playlist only when the file loads without failure or cancellation and is fresh
	 * enough; in every other case it returns null and leaves the reason in status for the caller's
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taking the time before loading measures age from when the request began, against
				// loader.timestamp, which must be in epoch milliseconds for the subtraction to
				// mean anything.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a max age of zero or less means the age is not checked
					long periodSincePlaylistSaved = now - loader.timestamp;
					// Example: a max age of 86,400,000 ms and a copy saved 90,000,000 ms ago gives
					// STALE; a timestamp later than now gives a negative period and is also
					// treated as stale.
					if ((maxAgeMillis > 0) && ((periodSincePlaylistSaved < 0) || (periodSincePlaylistSaved > maxAgeMillis))) {
						// a stale playlist is not returned, only its status is set
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}								
				} else if (loader.hasFailed()) {
					// A load that was cancelled without failing sets no status here;
					// onHandleIntent turns it into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// supress -- not found is something we share with caller
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it; success sets SAVED and broadcasts the
	 * filename, while a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps the success path from reaching the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();											
				}
			} 
		}
		// error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * Every status change goes to both the field and the preferences, so readStatus in another
	 * component sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus prefValue) {
		Context context = this;
		SharedPreferences prefs = context.getSharedPreferences(EXPANSION_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, prefValue.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before any following broadcast is sent.
				editor.commit();
			}
		}
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		intent.addCategory(BROADCAST_ACTION_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);			
	}
	
    /**
     * The status extra carries whatever setStatus stored last, so callers must set the failure
     * status before calling this; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(BROADCAST_ACTION_CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);        
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; // may be null
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; the stored text is always an enum name written
	 * by saveStatus, which valueOf needs because it throws on any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(EXPANSION_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio177359_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process; the manager is created here so that it exists
		// before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// A loader that is saving is left untouched; only a pending or running load, and a pending
		// or running expansion, are cancelled when the service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day; buildLoadIntent passes 0 to disable
				// the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXAMPLE_MAX_AGE_MILLISECS);
    			if ((filename == null) || ("".equals(filename))) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			} else {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked after loading because a cancel request can arrive on
    				// the main thread while loadPlaylist runs.
    				boolean loadCancelled = cancelled || ((loader != null) && loader.isCancelled())
    						|| ((expander != null) && expander.isCancelled());
    				if (loadCancelled || (playlist == null)) {
    					if (loadCancelled) {
    						setStatus(PlaylistStatus.CANCELLED_LOADING);
    						broadcastError(filename, null);
    					} else {
	    					// When the load was not cancelled, status tells receivers why nothing
	    					// was loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
	    					loadedIntent.addCategory(BROADCAST_ACTION_CATEGORY);
	    					loadedIntent.putExtra(EXTRA_STATUS, status.name());
	    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    					broadcastManager.sendBroadcast(loadedIntent);    						
    					}
	    			} else {
    		        	if (playlist != null) {
    		        		Intent loadedIntent = new Intent();
    		        		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
    		        		loadedIntent.addCategory(BROADCAST_ACTION_CATEGORY);
    		        		// The loaded playlist becomes the shared current playlist before the
    		        		// broadcast, so a receiver calling getCurrentPlaylist sees it.
    		        		currentPlaylist = playlist;
    		        		loadedIntent.putExtra(EXTRA_FILENAME, filename);
    		        		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        		broadcastManager.sendBroadcast(loadedIntent);    		        		
    		        	}	    				
	    			}
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion builds on the current playlist and keeps its id and name; without a
            	// current playlist it fails straight away with ERROR_EXPANDING.
            	Playlist prevPlaylist = currentPlaylist;
            	if (prevPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String prevPlaylistId = (prevPlaylist != null)? prevPlaylist.id: null;
            	// All four array ids must be supplied, because the fallback 0 names no resource
            	// and getStringArray would throw.
            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A save after expansion is requested by the boolean extra and skipped for an
            	// empty filename; a null filename still passes, and savePlaylist then reports
            	// ERROR_SAVING.
            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A cancel that arrived before this point stops the request before any resources
            	// are read.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, (prevPlaylist != null)? prevPlaylist.id: null);
            		return;
            	} else if (prevPlaylist != null){
            		Resources res = getResources();
            		if (res != null) {
            			if ((expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name)) != null) {
            				expander.className = prevPlaylist.className;
            				String[] files = res.getStringArray(filesId);
            				String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
			            	// Copying the previous title, annotation, creator, image and class
			            	// name keeps them on the expanded playlist, which is otherwise built
			            	// from the four arrays.
			            	expander.title = prevPlaylist.title;
							expander.annotation = prevPlaylist.annotation;
							expander.creator = prevPlaylist.creator;
							expander.image = prevPlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
				// The expander's own flag is checked first, so a cancel during expand reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if ((expander != null) && (expander.isCancelled())) {
					// expander was cancelled
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, prevPlaylistId);
				} else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told before the expanded playlist replaces the current one
                	// and the broadcast goes out.
                	AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
                		Intent expandedIntent = new Intent();
                		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                		expandedIntent.addCategory(BROADCAST_ACTION_CATEGORY);                		
                		currentPlaylist = playlist;
                		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(expandedIntent);                		
                	}
                	// if call for us to save after expanding, do it now
                	if (save) {
                		// This runs on the same worker thread, so the saved or error broadcast
                		// always follows the expanded broadcast.
                		savePlaylist(playlist, filename);
                	}
				} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, prevPlaylistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current when the request is handled; if there is
            	// none, savePlaylist reports ERROR_SAVING.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}			
        	// Stopping the service leads to onDestroy, which repeats the cancellation for anything
        	// still pending or running.
        	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
