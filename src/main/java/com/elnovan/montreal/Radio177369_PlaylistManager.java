/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a new playlist from the last one plus four string-array resources, and SAVE
 * writes the last playlist to a file. Every state change goes through setStatus, which keeps the
 * status in a field and persists it so the static helpers can read it from any context. The static
 * lastPlaylist holds the latest successful load or expansion, which EXPAND and SAVE read. Results
 * go out as local broadcasts, and CANCEL is caught in onStartCommand before it reaches the queue.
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

public class Radio177369_PlaylistManager extends IntentService { 
	
	/**
	 * Shared by all instances and by static callers; it is set after a successful LOAD or EXPAND
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist	lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; the same field holds the loader for both
	 * loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by CANCEL and never cleared, so once true it makes every later LOAD or EXPAND handled by
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the latest status; the static helpers read the persisted copy in shared
	 * preferences instead.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Obtained in onCreate, so every broadcast method depends on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio177369_PlaylistManager() {
		super("Radio177369_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
		
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so an old file still loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent("com.elnovan.montreal.Radio177369.PlaylistManager.action.LOAD", 
										null,
										context,
										Radio177369_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
				
		return intent;
		
	}
	
	// A maxAge of zero or less disables the staleness check
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// Returns a playlist only when the status ends as FRESH; the cancelled, failed, stale,
		// missing-file and IO-error cases set their own status and return null.
		Playlist playlist;

		playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// Taken before load, so the age is measured from when loading started.
				long curMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
	
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {

					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before curMillis
					// give an age of 90,000,000, which is more than maxAge, so the status is
					// STALE; a timestamp later than curMillis gives a negative age and is also
					// STALE.
					long age = curMillis - loader.timestamp; 
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears only about fresh playlists; stale or failed loads
						// never reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			} catch (FileNotFoundException fnfe) {

				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}
	
	/**
	 * Reads the persisted status, not a service field, so callers without the service instance
	 * still see it; with no STATUS key the result is UNKNOWN, and valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =  context.getSharedPreferences("com.elnovan.montreal.Radio177369.PlaylistManager",
																Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	/**
	 * Broadcast actions append to this; for example, adding "broadcast.ERROR" gives
	 * com.elnovan.montreal.Radio177369.PlaylistManager.broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.elnovan.montreal.Radio177369" + ".PlaylistManager.";
	}

	static void setLastPlaylist(Playlist lastPlaylist_) {
		lastPlaylist = lastPlaylist_;
	}

	/**
	 * Saves through a new PlaylistLoader wrapping the playlist, which replaces the loader field; a
	 * null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean success;

		success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers that call getStatus
					// see it.
					setStatus(PlaylistStatus.SAVED);
					
					//Broadcast the fact that the playlist was saved
					broadcastPlaylistSaved(filename);

					success = true;	

				} catch (IOException ioe) {

					ioe.printStackTrace();	
				}
			} else {
				return;
			}
		}
		

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError reads the status field, so callers set the status here before broadcasting an
	 * error.
	 */
	private void setStatus(PlaylistStatus status_) {
		
		status = status_;
		
		//Persist the status in the shared preferences
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent statusIntent = new Intent();
		String action = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";   
		statusIntent.setAction(action);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(statusIntent);
		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =  getSharedPreferences("com.elnovan.montreal.Radio177369.PlaylistManager",
								  						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}		
	}

	/**
	 * Carries the current status name; the filename and playlist id extras are added only when
	 * non-null, so receivers must allow them to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent statusIntent = new Intent();
		String action = getActionPrefix() + "broadcast." +  "ERROR";   
		statusIntent.setAction(action);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
		
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they still reflect the last stored value after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader field holds the save in progress, so it is not marked
		// cancelled; an active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent == null) {
			return;
		}
		action = intent.getAction();
		if ("com.elnovan.montreal.Radio177369.PlaylistManager.action.LOAD".equals(action)) {
			Intent statusIntent;
			// LOADING is persisted first, so isLoadingOrExpanding reports it for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
			// Without the extra, the max age defaults to 24*60*60*1000 = 86,400,000 ms;
			// createLoadIntent always supplies 0.
			long maxAge = intent.getLongExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Catches a cancel that arrived during loadPlaylist, seen through the flag or a
				// cancelled loader; the expander checked is whatever a previous EXPAND left.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						//Send a broadcast back so any listeners get the playlist.
						if (playlist != null) {
							statusIntent = new Intent();
							String action_loaded = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";   
							statusIntent.setAction(action_loaded);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Keep the playlist for subsequent use
							setLastPlaylist(playlist);
							
							String extra_filename = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";							
							statusIntent.putExtra(extra_filename, filename);
							
							String extra_id3 = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
							// Receivers get only the filename and id; the playlist itself is read
							// through getLastPlaylist, which was set just above.
							statusIntent.putExtra(extra_id3, playlist.id);
							
							broadcastManager.sendBroadcast(statusIntent);
							
						}
					} else {
						//Send a more detailed error broadcast
						statusIntent = new Intent();
						String action_notLoaded = getActionPrefix() + "broadcast." +  "PLAYLIST_NOT_LOADED";   
						statusIntent.setAction(action_notLoaded);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one loadPlaylist set, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
	
						statusIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(statusIntent);
						
					}
				}
			}
		} else if ("com.elnovan.montreal.Radio177369.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on the playlist left by an earlier LOAD or EXPAND; without one it
			// ends as ERROR_EXPANDING.
			Playlist playlist = getLastPlaylist();
			String lastPlaylistId = playlist != null ? playlist.id : null;
			if (playlist != null) {
				Playlist expandedPlaylist = null;
				// Each extra is a string-array resource id, and the four arrays are passed
				// together to expand.
				int filesRes = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveExpandedPlaylist = "".equals(filename) ? false : intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Checked before any expansion work, so a cancel that has already arrived skips it
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;

				} else if (playlist != null) {
					
					Resources res = getResources();
					if (res != null) {
						// The expander copies the source playlist's id, name, class name and
						// metadata fields, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						expander.className = playlist.className;
						if (expander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							
							expander.lastModified = playlist.lastModified;
							expander.sourceFilename = playlist.sourceFilename;
							expander.type = playlist.type;
							expander.sourceDisplayName = playlist.sourceDisplayName;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Covers a cancel that arrives during expand, which onStartCommand applies through
				// expander.cancel.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylistId);

				} else if (expandedPlaylist != null) {
					
					Intent intent_expanded;
					
					setStatus(PlaylistStatus.EXPANDED);

					// Hands the expanded playlist to AudioService; lastPlaylist is replaced
					// with the expanded one only afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					//Send a broadcast back so any listeners get the playlist.
					if (expandedPlaylist != null) {
						intent_expanded = new Intent();
						String action_expanded = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";   
						intent_expanded.setAction(action_expanded);
						intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
						//Keep the playlist for subsequent use
						setLastPlaylist(expandedPlaylist);
						
						intent_expanded.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(intent_expanded);
						
					}

					// Saving runs after the broadcast, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lastPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, lastPlaylistId);
			}
		} else if ("com.elnovan.montreal.Radio177369.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever lastPlaylist holds at this point, which may be the loaded playlist
			// or the expanded one.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getLastPlaylist();
			String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.elnovan.montreal.Radio177369.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;

    	if (intent != null) {
	    	action = intent.getAction();
	    	// Handled here on the main thread, because onHandleIntent would only see the intent
	    	// after the queued work had finished.
	    	if ("com.elnovan.montreal.Radio177369.PlaylistManager.action.CANCEL".equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	
		    	// Stopping the service leads to onDestroy, which also cancels any loader or
		    	// expander still pending or running.
		    	stopSelf();
	    	}
    	}
    	// The intent, CANCEL included, still goes on to the IntentService queue, where
    	// onHandleIntent does nothing with CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }

}
