/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD runs loadPlaylist
 * and publishes the result as the static current playlist. EXPAND builds a larger playlist from
 * four string-array resources around the current one, and SAVE writes the current playlist through
 * savePlaylist. Every step records a PlaylistStatus both in the status field and in shared
 * preferences, so static helpers such as getStatus can be queried from any context, while CANCEL
 * is handled in onStartCommand so it can reach a job that is already running.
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

public class Radio177368_PlaylistManager extends IntentService
{
	/**
	 * Replaced by onHandleIntent on the worker thread but read and cancelled from the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Left over from the last EXPAND; if it was cancelled, a later LOAD in this instance also
	 * reports CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts read this copy rather than
	 * shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and read by LOAD and EXPAND; once set it stays set for the life
	 * of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = 
		"com.elnovan.montreal.Radio177368.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"com.elnovan.montreal.Radio177368.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
		"com.elnovan.montreal.Radio177368.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
		"com.elnovan.montreal.Radio177368.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PREFIX = 
		"com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this value, for example ACTION_LOAD is this
	 * prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix()
	{
		return "com.elnovan.montreal.Radio177368.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent retval = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Radio177368_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp,
		// instead of the 86400000 ms default onHandleIntent uses when the extra is missing.
		long maxAge = 0;
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				maxAge);
		
		return retval;
	}
		
	public Radio177368_PlaylistManager()
	{
		super("Radio177368_PlaylistManager");
	}
	
	/**
	 * These helpers read the status persisted in shared preferences, not a service field, so they
	 * work from any ContextWrapper and show the last state written even when no instance is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	private static final String SHARED_PREF_PREFIX = 
		"com.elnovan.montreal.Radio177368.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			context.getSharedPreferences(SHARED_PREF_PREFIX, 0);
		if (pref != null)
		{
			if (pref.contains(STATUS_KEY))
			{
				String statusString = 
					pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusString);
			}
		}
		return retval;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences pref = 
			getSharedPreferences(SHARED_PREF_PREFIX, 0);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The failure kind travels as the current status name, so the caller must set the status
	 * first; filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
	      // While saving, playlistLoader holds the save started by savePlaylist, so it is not
	      // marked cancelled; a running or pending expander is cancelled in every case.
	      if (status != PlaylistStatus.SAVING)
	      {
	    	  if ((playlistLoader != null) && 
	    			  (playlistLoader.isPending() || playlistLoader.isRunning()))
	    	  {
	    		  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	  }
	      }
	      if ((playlistExpander != null) && 
	    		  (playlistExpander.isRunning() || playlistExpander.isPending()))
	      {
	    	  playlistExpander.cancel();
	      }
		  
	      super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio177368_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
{
	Playlist playlist = null;

	// Stored in the field before loading so that a CANCEL handled on the main thread during the
	// load can mark this loader cancelled.
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null)
	{
		try
		{
			// Taken before load so the age compares against when loading began. For example,
			// timestamp 1000 ms before now gives an age of 1000, accepted when maxAge is 1000
			// or more.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			// A cancelled load sets no status here, leaving LOADING for onHandleIntent to turn
			// into CANCELLED_LOADING.
			if (!playlistLoader.isCancelled() && 
					!playlistLoader.hasFailed())
			{
				long playsetAge = now - playlistLoader.timestamp;

				// A maxAge of 0 or less accepts any age; otherwise the age must lie in 0..maxAge.
				// For example, maxAge 1000 with a timestamp 1500 ms old gives STALE and a null
				// result, and so does a timestamp in the future.
				if ((maxAge <= 0) || 
						((playsetAge >= 0) && (playsetAge <= maxAge)))
				{    
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent makes it current
					// and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}
	
private void savePlaylist(Playlist playlist, String filename)
	{
	      // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING,
	      // before SAVING is ever set.
	      if ((playlist == null) || (filename == null) || 
	    		  filename.equals(""))
	      {
	    	  setStatus(PlaylistStatus.ERROR_SAVING);
		      broadcastError(filename, null);
		      return;
	      }
	      
		  setStatus(PlaylistStatus.SAVING);

		  // Saving reuses the playlistLoader field and replaces any loader left from an earlier
		  // LOAD.
		  playlistLoader = new Playlist.PlaylistLoader(playlist);
		  
		  if (playlistLoader != null)
	      {
		      try
		      {
		    	  playlistLoader.save(this, filename);
		    	  setStatus(PlaylistStatus.SAVED);
		    	  broadcastPlaylistSaved(filename);
		      }
		      catch (IOException e) 
		      {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			    broadcastError(filename, null);
		      }
	      }
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	      if (intent != null)
	      {
	         final String action = intent.getAction();

	         if (ACTION_LOAD.equals(action))
	         {
	        	 // LOADING is set before the filename is checked, so an empty filename moves the
	        	 // status straight from LOADING to ERROR_LOADING.
	        	 setStatus(PlaylistStatus.LOADING);
	        	 String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	 long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        			 86400000L);
	        	 
	        	 if ((filename == null) || "".equals(filename))
	        	 {
	        		 setStatus(PlaylistStatus.ERROR_LOADING);
	        		 broadcastError(filename, null);
	        		 return;
	        	 }
	        	 
	        	 Playlist playlist = loadPlaylist(filename, maxAge);
	        	 
	        	 // Cancellation outranks a loaded playlist: the CANCEL flag, a cancelled loader or
	        	 // a cancelled leftover expander all give CANCELLED_LOADING, even when playlist is
	        	 // not null.
	        	 if (cancelled ||
	        		 (playlistLoader != null) && playlistLoader.isCancelled() ||
	        		 (playlistExpander != null) && playlistExpander.isCancelled())
	        	 {
	        		 setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		 broadcastError(filename, null);
	        	 }
	        	 else if (playlist != null)
	        	 {
	        		 if (playlist != null)
	        		 {
	        			 Intent broadcastIntent = new Intent();
	        			 broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			 // The static playlist is updated before the broadcast goes out, so
	        			 // receivers calling getCurrentPlaylist see the new one.
	        			 currentPlaylist = playlist;
	        			 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			 broadcastManager.sendBroadcast(broadcastIntent);
	        		 }
	        	 }
	        	 else
	        	 {
	        		 // The status extra tells receivers why nothing was loaded, such as STALE,
	        		 // NOT_FOUND or ERROR_LOADING.
	        		 Intent broadcastIntent = new Intent();
	        		 broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        		 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		 broadcastManager.sendBroadcast(broadcastIntent);
	        	 }
	         }
	         else if (ACTION_EXPAND.equals(action))
	         {
        		 setStatus(PlaylistStatus.EXPANDING);
	        	 // EXPAND needs a playlist already made current by LOAD; without one it ends in
	        	 // ERROR_EXPANDING with neither filename nor id.
	        	 Playlist playlist = getCurrentPlaylist();

        		 if (playlist != null)
	        	 {
		        	 String playlistId = playlist.id;
		        	 Playlist expandedPlaylist = null;
		        	 
		        	 // A missing resource extra leaves the id at 0, and getStringArray then throws
		        	 // Resources.NotFoundException, which this method does not catch.
		        	 int files_res_id = 
		        		 intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	 int titles_res_id = 
		        		 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	 int descriptions_res_id = 
		        		 intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	 int trackTypes_res_id = 
		        		 intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	 String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	 // A null filename passes this test, and savePlaylist then reports
		        	 // ERROR_SAVING.
		        	 boolean saveAfterExpanding = 
		        		 (!"".equals(filename) && 
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
		        					false));
		        	 
		        	 // A CANCEL that arrived earlier stops the work before any resources are read.
		        	 if (cancelled)
		        	 {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
		        	 }
		        	 else if ((playlist != null))
		        	 {
		        		 Resources res = getResources();
		        		 
		        		 if (res != null)
		        		 {
		        			 // The expander copies id, name, className, title, description,
		        			 // subtitle and url from the current playlist; expand then adds the
		        			 // four resource arrays.
		        			 playlistExpander = 
		        				 new Playlist.PlaylistExpander(playlist.id, 
		        						 playlist.name);
		        			 playlistExpander.className = playlist.className;
		        			 
	        				 if (playlistExpander != null)
	        				 {
	        					 String[] files = 
	        						 res.getStringArray(files_res_id);
	        					 String[] titles = 
	        						 res.getStringArray(titles_res_id);
	        					 String[] descriptions = 
	        						 res.getStringArray(descriptions_res_id);
	        					 String[] trackTypes = 
	        						 res.getStringArray(trackTypes_res_id);
	        					 
	        					 playlistExpander.title = playlist.title;
	        					 playlistExpander.description = playlist.description;
	        					 playlistExpander.subtitle = playlist.subtitle;
	        					 playlistExpander.url = playlist.url;
	        					 
	        					 expandedPlaylist = playlistExpander.expand(
	        							 files, titles, descriptions, trackTypes).build();
	        				 }
		        		 }
		        	 }

		        	 // Checked after expand, so a cancel during expansion discards the built
		        	 // playlist and reports CANCELLED_EXPANDING.
		        	 if ((playlistExpander != null) && playlistExpander.isCancelled())
		        	 {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	 }
        			 else if (expandedPlaylist != null)
		        	 {
		        		 setStatus(PlaylistStatus.EXPANDED);
		        		 AudioService.onPlaylistExpanded(expandedPlaylist);
		        		 
			        	 if (expandedPlaylist != null)
			        	 {
	 	 	           	    Intent broadcastIntent = new Intent();
	 	 	        	    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	 	 	        	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 	 	        	    // As with LOAD, the expanded playlist becomes current before the
	 	 	        	    // PLAYLIST_EXPANDED broadcast.
	 	 	        	    currentPlaylist = expandedPlaylist;
	 	 	        	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	 	 	        	    broadcastManager.sendBroadcast(broadcastIntent);
			        	 }
		        		 
		        		 if (saveAfterExpanding)
		        		 {
		 	           		// savePlaylist then moves the status from EXPANDED through SAVING to
		 	           		// SAVED or ERROR_SAVING.
		 	           		savePlaylist(expandedPlaylist, filename);
		        		 }
		        	 }
        			 else
        			 {
	        		    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		    broadcastError(null, playlistId);
        			 }
	        	 }
	        	 else
	        	 {
		        	 setStatus(PlaylistStatus.ERROR_EXPANDING);
		             broadcastError(null, null);
		        }
	         }
	         else if (ACTION_SAVE.equals(action))
	         {
        		 // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or
        		 // the filename is missing.
        		 setStatus(PlaylistStatus.SAVING);
	        	 Playlist playlist = getCurrentPlaylist();
	        	 String filename = intent.getStringExtra(EXTRA_FILENAME);

	        	 savePlaylist(playlist, filename);
	         }
	         else if (ACTION_CANCEL.equals(action))
	         {
              // Cancellation is handled in onStartCommand.
	         }
	      }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread, while onHandleIntent works through queued
			// intents one at a time, so a cancel acts here instead of waiting behind the running
			// job.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, whose CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startid);
	}
	
}
