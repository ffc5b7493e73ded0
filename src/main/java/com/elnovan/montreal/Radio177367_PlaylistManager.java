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
* Background service for managing playlist operations such as loading,
* expanding and saving. To load a playlist, call <code>startService()</code> with
* the LOAD action. Supply the following extras:<br />
* <ul>
* <li><b>FILENAME</b> : Name of the file containing the playlist to load
* <li><b>MAX_AGE_MILLISECS</b> : Maximum age (in milliseconds) of the playlist file
* (prior to loading)
* </ul>
* <br/>
* Results are sent as local broadcasts. The last known status is also stored
* in a SharedPreference value under the key <code>STATUS</code>.
*/
public class Radio177367_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	* Loader is the worker class that reads the playlist file and converts it
	 * into a Playlist object, and writes a Playlist back to a file.
	*/
	private volatile Playlist.PlaylistLoader loader;

	/** Expander builds the expanded playlist from the resource arrays */
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	/**
	 * Static variable containing a reference to the currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	public Radio177367_PlaylistManager() {
		super("Radio177367_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the specified playlist file. The maximum age
	 * is set to 0, so the age of the file is not checked.
	 * 
	 * @see Playlist
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// This is the fully prefixed LOAD action that onHandleIntent matches. The extras use a
		// different prefix, and both strings must stay exactly as they are.
		Intent intent = new Intent("com.elnovan.montreal.Radio177367.PlaylistManager.action.LOAD", null, context, Radio177367_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 switches off the staleness test in loadPlaylist, which only checks when
		// maxAgeMillis is above 0.
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Opens the specified file and reads the contents.
	 * 
	 * @param filename 		Name of the file to load.
	 * @param maxAgeMillis 	Maximum number of milliseconds since the file was updated/changed.
	 * 						Used as a validation check to ensure updated file. Not checked if 0 or less.
	 * @return 				A Playlist instance containing all the parsed file contents. {@code null} if unable to load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {
				long now = System.currentTimeMillis();

				/* Load the list */
				loader.load(Radio177367_PlaylistManager.this, filename);

				boolean stopped = loader.isCancelled();

				if (!stopped) {
					stopped = loader.hasFailed();
				}

				/*
				 * If loading was neither cancelled nor failed, check the age of the playlist
				 */
				if (!stopped) {
					long age = now - loader.timestamp;
					// Age is measured from the time taken just before load() ran. A modification
					// time in the future (negative age) also counts as stale. Example:
					// maxAgeMillis 86400000 and age 90000000 gives STALE with a null result.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

			
		}

		return playlist;
	}

	/**
	 * Retrieve the last known status for the playlist. If no status has been
	 * set, a status of {@link PlaylistStatus#UNKNOWN} is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = cw.getSharedPreferences("com.elnovan.montreal.Radio177367.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusString = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// An unknown stored name makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	* Return prefix used to identify play list manager events or actions
	 * @return This playlist manager event or action prefix
	*/
	public static String getActionPrefix() {
		return "com.elnovan.montreal.Radio177367.PlaylistManager.";
	}

	/**
	* Sets the current playlist in static storage so that it's available where needed
	*/
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * Writes the contents of the playlist to the specified file.
	 * 
	 * @param playlist
	 *            A Playlist object.
	 * @param filename
	 *            Name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			/* Write the list to the file */
			try {
				loader.save(Radio177367_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
			
	}

	/**
	 * The status is kept both in memory, for broadcast extras, and in preferences, where the
	 * static getStatus reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(final String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.elnovan.montreal.Radio177367.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status name goes with every error so receivers can tell which step failed.
		broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Radio177367_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left running, so the file is not cut off partway. Only loads
		// are cancelled.
		if ( status != PlaylistStatus.SAVING
				&& loader != null ) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.elnovan.montreal.Radio177367.PlaylistManager.action.LOAD".equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
			
			// Defaults to one day
			long maxAgeMillis = intent.getLongExtra( "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

			Playlist loadedList = null;

			if (filename != null && !"".equals(filename)) {
				loadedList = loadPlaylist( filename, maxAgeMillis );
			} else {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			// A cancel from onStartCommand can arrive while the load is in progress. It is checked
			// after loading, so a playlist that loaded fully is still thrown away and never
			// broadcast.
			if ( cancelled
					|| ( loader != null && loader.isCancelled() )
					|| ( expander != null && expander.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			if ( loadedList != null ){

				// Let context know which list we just loaded
				if ( loadedList != null ) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static current playlist is replaced only after a load that was not
					// cancelled. EXPAND and SAVE work on it later.
					Radio177367_PlaylistManager.currentPlaylist = loadedList;

					playlistLoadedIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
					playlistLoadedIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", loadedList.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}

			} else {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction("com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistLoadedIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name() );
				playlistLoadedIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
			}

		} else if ("com.elnovan.montreal.Radio177367.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedList = null;
			final Playlist currentPlaylist = Radio177367_PlaylistManager.currentPlaylist;
			
			if ( currentPlaylist != null) {
				
				final String playlistId = currentPlaylist.id;

				int titles_id = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);
				int files_id = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);
				int descrs_id = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypes_id = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
				// and an error broadcast.
				boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// If a cancel has already arrived, no expander is built and the request ends here
				// with CANCELLED_EXPANDING.
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, currentPlaylist.id);
					return;
				} else {
					final Resources res = getResources();
					if ( currentPlaylist != null && res != null ) {
						expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
						expander.className = currentPlaylist.className;
						if ( expander != null ) {
							// A missing extra gives resource id 0, and getStringArray(0) throws
							// Resources.NotFoundException. That exception is not caught here.
							String[] files = res.getStringArray(files_id);
							String[] titles = res.getStringArray(titles_id);
							String[] descrs = res.getStringArray(descrs_id);
							String[] trackTypes = res.getStringArray(trackTypes_id);
							expander.creator = currentPlaylist.creator;
							expander.info = currentPlaylist.info;
							expander.annotation = currentPlaylist.annotation;
							expander.image = currentPlaylist.image;
							expandedList = expander.expand( files, titles, descrs, trackTypes ).build();
						}
					}
				}
				
				// The expander is checked even when it comes from an earlier intent. A leftover
				// cancelled expander stops this pass as well.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				if ( expandedList != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService is handed the expanded list. The static
					// reference is switched to the expanded list only further down.
					AudioService.onPlaylistExpanded(expandedList);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, playlistId );
					return;
				}

				// Let context know which list we just expanded
				if ( expandedList != null ) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction( "com.elnovan.montreal.Radio177367.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					Radio177367_PlaylistManager.currentPlaylist = expandedList;
					
					playlistExpandedIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", expandedList.id );
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				
				// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if ( saveAfterExpand ) {
					savePlaylist( expandedList, filename );
				}
				
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null);
			}
				
		} else if ( "com.elnovan.montreal.Radio177367.PlaylistManager.action.SAVE".equals(action) ) {
			
			setStatus( PlaylistStatus.SAVING );
			
			String filename = intent.getStringExtra( "com.elnovan.montreal.PlaylistManager.extra.FILENAME" );
			// This saves the static current playlist. If nothing has been loaded it is null, and
			// savePlaylist records ERROR_SAVING.
			savePlaylist( currentPlaylist, filename );
			
		} else if ( "com.elnovan.montreal.Radio177367.PlaylistManager.action.CANCEL".equals(action) ) {
			
			// Cancelling is handled in onStartCommand()
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the caller's thread, because onHandleIntent runs queued
		// intents one at a time and would only reach it after the current job finished.
		if ( intent != null
				&& "com.elnovan.montreal.Radio177367.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
