/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file from the
 * device, EXPAND builds a fuller playlist from four string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * private SharedPreferences, so other components can query progress through the static helpers,
 * and announces its outcome with a local broadcast. A loaded or expanded playlist is kept in a
 * static field and passed to AudioService, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Cancellation is caught in onStartCommand, which runs on the main thread
 * before queuing, and the worker picks it up through volatile fields.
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

public class Radio177357_PlaylistManager extends IntentService {
	private final static String PACKAGE_NAME = "com.elnovan.montreal.Radio177357";
	private final static String LOAD_ACTION = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	private final static String EXPAND_ACTION = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	private final static String SAVE_ACTION = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	private final static String CANCEL_ACTION = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	private final static String PLAYLIST_LOADED_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_SAVED_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ERROR_BROADCAST = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	private final static String FILENAME_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	private final static String FILES_RES_ID_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String MAX_AGE_MILLISECS_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String PLAYLIST_ID_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	private final static String STATUS_EXTRA = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
	private final static String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the max age when a LOAD intent lacks
	 * the extra.
	 */
	private static final long ONE_DAY = 86400000;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives;
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;	

	public Radio177357_PlaylistManager() {
		super("Radio177357_PlaylistManager");		
	}
	
	static Intent buildLoadIntent(Context context, String deviceFilePath) {
		Intent i = new Intent(LOAD_ACTION, null, context, Radio177357_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, deviceFilePath);
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // a max age of 0 turns off the staleness check
		return i;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file passes
	 * the age check; otherwise returns null with the status set. A cancelled load that did not
	 * fail leaves the status as LOADING, and the caller then detects the cancellation.
	 */
	private Playlist loadPlaylist(String deviceFilePath, long maxAgeMilliSecs) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return null;
		Playlist playlist = null;		
		try {					
			// Read before loading, so time spent reading the file does not add to the playlist's
			// age.
			long now = System.currentTimeMillis(); // milliseconds since January 1, 1970
			playlistFile.load(this, deviceFilePath);													
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {							
				long age = now - playlistFile.timestamp;
				// With maxAge = ONE_DAY and a timestamp 25 h old, age = 90,000,000 > 86,400,000,
				// so the status is STALE and null is returned. A timestamp in the future gives a
				// negative age and is also stale, and maxAge 0 skips the check.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					setStatus(PlaylistStatus.STALE);					
				else {				
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);						
					// AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}									
		return playlist;						
	}
									
	/**
	 * Reads the persisted status, not the field, so callers outside the service see the last
	 * recorded step; returns UNKNOWN if nothing was saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;	
	}
	
	/**
	 * Every action and broadcast string starts with this prefix, so receivers can match on it; the
	 * extras use a different prefix.
	 */
	public static String getActionPrefix() { return PACKAGE_NAME + ".PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty path. Success moves the status SAVING → SAVED and
	 * broadcasts the path. A bad argument or an IOException sets ERROR_SAVING and sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String deviceFilePath) {
		if (playlist != null && deviceFilePath != null && !"".equals(deviceFilePath)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile == null) return;
				playlistFile.save(this, deviceFilePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(deviceFilePath);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);									
				broadcastError(deviceFilePath, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);																	
			broadcastError(deviceFilePath, null);
		}	
	}
	
	/**
	 * Must run before broadcastError, which reads the status field into the STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String deviceFilePath) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, deviceFilePath);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefsEditor;
		if (settings != null) {
			prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String deviceFilePath, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell which step failed. The path and ID are
		// added only when known.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (deviceFilePath != null) intent.putExtra(FILENAME_EXTRA, deviceFilePath);
		if (playlistID != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		broadcastManager.sendBroadcast(intent);						
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks reflect the persisted status, so a process killed mid-step still reports that
	 * step when it restarts.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a pending or running loader unless a save is under way, so destroying the
		// service does not cut off a write. Any active expander is cancelled as well.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))		
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null) return;
		String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String deviceFilePath = intent.getStringExtra(FILENAME_EXTRA);
			// Falls back to ONE_DAY when the extra is absent; buildLoadIntent always supplies 0.
			final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY);
			if (deviceFilePath == null || "".equals(deviceFilePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(deviceFilePath, null);
			} else {
				Playlist playlist = loadPlaylist(deviceFilePath, maxAgeMilliSecs);
				// Cancellation can come from the service flag, the loader, or an expander left
				// over from an earlier EXPAND, and any one of them turns the result into
				// CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(deviceFilePath, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get the new playlist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(FILENAME_EXTRA, deviceFilePath);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Reached for stale, missing or unreadable files; the STATUS extra tells
					// receivers which case applied.
					Intent IntentNot = new Intent();
					IntentNot.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					IntentNot.addCategory(Intent.CATEGORY_DEFAULT);
					IntentNot.putExtra(STATUS_EXTRA, status.name());
					IntentNot.putExtra(FILENAME_EXTRA, deviceFilePath);
					broadcastManager.sendBroadcast(IntentNot);
				}
			}
		}		
		else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist expanded_playlist = null;												
			playlist = getCurrentPlaylist();
			if (playlist != null) {
				final String playlistID = playlist.id;
				// A missing resource ID extra defaults to 0.
				final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename disables the follow-up save. A null filename with the flag set
				// still goes to savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				// Checked before any resources are read, so a cancel that arrives before this
				// point skips the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist == null) expanded_playlist = null;
					else {
						Resources resources = getResources();
						if (resources == null) expanded_playlist = null;
						else {
							// A new expander is made for each request and kept in the field, so
							// onStartCommand and onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							expander.className = playlist.className;
							if (expander == null) expanded_playlist = null;
							else {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Copies the source playlist's base URL, version, expiry and
								// default art, so the expanded playlist keeps them.
								expander.baseUrl = playlist.baseUrl;
								expander.version = playlist.version;
								expander.expiresOnDevice = playlist.expiresOnDevice;
								expander.defaultAlbumArt = playlist.defaultAlbumArt;
								expanded_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked after expand, which catches a cancel that arrived during expansion even
				// if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expanded_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first, then the current playlist is replaced and
					// the expanded broadcast is sent.
					AudioService.onPlaylistExpanded(expanded_playlist);
					if (expanded_playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded_playlist);											
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded_playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs on the same worker thread after the broadcast, so the status goes
					// EXPANDED → SAVING → SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded_playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// No current playlist exists, so the error broadcast carries neither a path nor an
				// ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}		
		else if (SAVE_ACTION.equals(action)) {
			// With no current playlist or no filename, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);									
			Playlist current = getCurrentPlaylist();
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(current, filename);
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent processes intents one at a time, so a queued CANCEL
		// would wait until the running load or expand finished. The flag and the cancelled loader
		// or expander let that running work stop and report a cancellation. The intent is still
		// passed on to super, and onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) 
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);		
	}
}
