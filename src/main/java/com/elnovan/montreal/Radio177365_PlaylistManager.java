/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences under "STATUS", so the static helpers such
 * as getStatus can read progress from any context. A successful load or expand is kept in the
 * static currentPlaylist. EXPAND uses that playlist as its base and SAVE writes it out.
 * Cancellation arrives through onStartCommand on the main thread, which flags the volatile loader
 * and expander while onHandleIntent is still busy with them.
 */
package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio177365_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance, which stops once its queue is empty. Written
	 * by a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate, which runs before any intent is handled. Every broadcast method
	 * depends on it being set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Volatile so that a cancel arriving on the main thread reaches the loader or expander the
     * worker is running. Each load, save or expand replaces it, and nothing here clears it
     * afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once CANCEL arrives, any LOAD or EXPAND this instance still
     * handles reports cancellation.
     */
    private volatile boolean cancelled;
    
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio177365_PlaylistManager() {
		super("Radio177365_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAge > 0. An intent without this extra gets onHandleIntent's one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177365.PlaylistManager.action.LOAD", null, context, Radio177365_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null unless the loader finished without failing or being cancelled and the data
     * passed the age check. Every failure path sets its own status (STALE, ERROR_LOADING or
     * NOT_FOUND). A cancelled load leaves the caller's LOADING status in place, and the caller
     * then detects the cancellation through loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
   		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
                // Taken before the load starts, so the time spent loading does not count towards
                // the age.
                long now = System.currentTimeMillis();
        		loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Example: with maxAge 86400000 and a timestamp 25 hours before now, age is
                	// 90000000, which exceeds maxAge, so the status becomes STALE and null is
                	// returned.
                	long age = now - loader.timestamp;
                	// If a max age is specified, and the playlist is too old (or the system clock 
                	// might have been set to a past date), don't create a playlist from it.
                	if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                		return playlist;
                	}
                	// Build the playlist from what the loader has read.
                	playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
            	 setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
              ex.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	
    	return playlist;
    }
	
    /**
     * Runs outside the worker, so it sees the last status the service persisted rather than a live
     * check. valueOf reverses the name() stored by saveStatus. It returns UNKNOWN when nothing has
     * been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences("com.elnovan.montreal.Radio177365.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains("STATUS")) {
    			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
    }
    
    /**
     * Action and broadcast names all begin with this string, for example plus "action.LOAD". The
     * extra keys use a different prefix.
     */
    public static String getActionPrefix() {
    	return "com.elnovan.montreal.Radio177365.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist; 
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast. On success it returns early, so the tail runs only on failure, including after an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        	// A save runs under the SAVING status, which onDestroy checks so that it does not
        	// cancel this loader mid-write.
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
        
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field is set first, so a broadcastError that follows sends this same status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * commit() writes synchronously, so the new status is persisted before setStatus returns to
     * the worker.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.elnovan.montreal.Radio177365.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Callers set the failing status first, because the broadcast carries status.name() so
     * receivers can tell, for example, CANCELLED_LOADING from ERROR_SAVING. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);    
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These three helpers go through getStatus, so they report the last persisted status, not
     * whether the worker is actually running.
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
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// The loader is left alone while saving so that a save in progress can finish. Otherwise
    	// it is flagged through its state field, and the expander through cancel().
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

    // Called each time the service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
    	// after another and would reach this one only after the current job had finished. The
    	// worker notices the flags when its loader or expander returns.
    	if (intent != null && "com.elnovan.montreal.Radio177365.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    	   	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
            stopSelf(); 	
    	}
    	// The super call queues the intent for onHandleIntent, so a CANCEL is queued as well and
    	// reaches the empty branch there.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnovan.montreal.Radio177365.PlaylistManager.action.LOAD".equals(action)) {
	            // LOADING is persisted before the filename is checked, so a missing filename moves
	            // from LOADING to ERROR_LOADING.
	            setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            if (filename != null && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
	                // Cancellation wins over a result, so a playlist loaded just before CANCEL is
	                // thrown away. A cancelled expander left over from an earlier EXPAND in this
	                // instance also counts.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                    return;
	                } else if (playlist != null) {
	        			if (playlist != null) {
	        				Intent broadcast = new Intent();
	        				broadcast.setAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Stored before the broadcast is sent, so receivers calling
	        				// getCurrentPlaylist see the new playlist.
	        				currentPlaylist = playlist;
	        				broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
	        		    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        				broadcastManager.sendBroadcast(broadcast);
	        			}
	        			return;
	                }
	            
	    			// Reached when loading yields no playlist without being cancelled. The status
	    			// sent is the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
	    			Intent broadcast = new Intent();
	    			broadcast.setAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
	    	    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
	    			broadcastManager.sendBroadcast(broadcast);            
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
    		} else if ("com.elnovan.montreal.Radio177365.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	// A local snapshot, so a setCurrentPlaylist call during expansion does not change
	        	// the base being used.
	        	final Playlist currentPlaylist = Radio177365_PlaylistManager.currentPlaylist;
	        	if (currentPlaylist != null) {
		        	final String playlistId = currentPlaylist.id;
		            // The four ids are passed to getStringArray, so each must name a string-array
		            // resource.
		            final int filesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
		            // Example: with a null filename, "".equals(null) is false, so the flag alone
		            // decides. If the flag is set, savePlaylist then rejects the null filename
		            // with ERROR_SAVING.
		            final boolean saveAfterExpand = "".equals(filename) == false && intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        
		        	// A cancel that arrives before expansion starts is reported with the current
		        	// playlist's id.
		        	if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlaylist.id);
		                return;
		        	} else if (currentPlaylist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                	// The expander starts from the current playlist's id, name, className
		                	// and track lists. It then takes the four resource arrays, and build()
		                	// produces the new Playlist.
		                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                	expander.className = currentPlaylist.className;
		                	if (expander != null) {
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		// Reads the volatile field once, so every later step uses the same
		                		// expander.
		                		Playlist.PlaylistExpander expander = this.expander;
		                		expander.files = currentPlaylist.files;
		                		expander.titles = currentPlaylist.titles;
		                		expander.descriptions = currentPlaylist.descriptions;
		                		expander.types = currentPlaylist.types;
		                		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
		            }
		        	// Checked after expand returns, so a playlist built while a cancel was
		        	// arriving is dropped.
		        	if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		                return;
		            }
	
		            if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                // Passes the expanded playlist, which replaces currentPlaylist only
		                // afterwards.
		                AudioService.onPlaylistExpanded(playlist);
		                if (playlist != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.elnovan.montreal.Radio177365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				Radio177365_PlaylistManager.currentPlaylist = playlist;
		    		    	broadcast.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				broadcastManager.sendBroadcast(broadcast);
		                }
		                // The save runs only after PLAYLIST_EXPANDED has been sent, so receivers
		                // get that broadcast before PLAYLIST_SAVED.
		                if (saveAfterExpand) {
		                	savePlaylist(playlist, filename);
		                }
		    		} else {
		    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	        broadcastError(null, playlistId);
		    		}
		        } else {
	    	        // There is no current playlist to expand, so no playlist id can be reported.
	    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	        broadcastError(null, null);
	        	}
	        	
    		} else if ("com.elnovan.montreal.Radio177365.PlaylistManager.action.SAVE".equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
        		// This saves whatever LOAD or EXPAND last stored. savePlaylist sets SAVING again,
        		// and reports ERROR_SAVING if nothing has been stored yet.
        		savePlaylist(Radio177365_PlaylistManager.currentPlaylist, intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME"));
        	} else if ("com.elnovan.montreal.Radio177365.PlaylistManager.action.CANCEL".equals(action)) {
        		// Cancelling is handled in onStartCommand.
        	}
		}
	}
    
}
