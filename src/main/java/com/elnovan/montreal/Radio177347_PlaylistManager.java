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
 * This IntentService handles loading, expanding and saving playlists
 * in the background.
 */
public class Radio177347_PlaylistManager extends IntentService {
	/**
	 * stores the currently loaded playlist, the playlist loaded by this service
	 */
	private static Playlist currentPlaylist; // keep the playlist loaded here
	/**
	 * The loader currently reading or writing a playlist. It is kept here
	 * so that a cancel request can interrupt it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Just like the loader, the expander in progress is kept here so that
	 * a cancel request can stop it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL start request and never cleared, so after a cancel every later LOAD or
	 * EXPAND handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false; // this means the user cancelled
	/**
	 * We use this to broadcast our statuses
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value written to shared preferences by setStatus; error and not-loaded
	 * broadcasts read it to report the status name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


//	This returns the playlist stored in the currentPlaylist field, the one loaded
//	by the PlaylistManager loader.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

//	Retrieve the last known status of the PlaylistManager from sharedpreferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With no stored preferences or no STATUS key, UNKNOWN is returned. A stored name that
		// matches no enum constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerSharedPreferences = contextWrapper.getSharedPreferences("com.elnovan.montreal.Radio177347.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null && playlistManagerSharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistManagerSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

//	is the playlist manager expanding a playlist?
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the persisted status, so they reflect the last status written even
		// after the service has stopped.
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

//	is there a playlist load/expand operation in progress?
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

//	is there a playlist save/expand operation in progress?
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

//	this creates an intent to load a new playlist (a max age of 0 means no age limit)
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(context, Radio177347_PlaylistManager.class);
		intent.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.action.LOAD");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", file);
		// The load action treats a max age of 0 as no age limit. An intent without this extra
		// falls back to 24 hours in onHandleIntent.
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

//	Sets the playlist that the expand and save operations work on
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.elnovan.montreal.Radio177347.PlaylistManager.";
	}

	public Radio177347_PlaylistManager() {
		super("Radio177347_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless we're saving, tell a loader still at work that it is cancelled
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left running while the service is destroyed; only loads and
			// expansions are marked cancelled here.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// if we're expanding as well, make sure the expander stops
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

//	[START] onHandleIntent
//	onHandleIntent handles the main work of the service loading/saving playlists (and expanding them for us)
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
//			[START] if load
			if ("com.elnovan.montreal.Radio177347.PlaylistManager.action.LOAD".equals(action)) {
				// Status is persisted before any work starts, so isLoadingOrExpanding reports true
				// from other components during the blocking load.
				setStatus(PlaylistStatus.LOADING);

				String file = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
				Playlist playlist = null;
				if (file != null && !"".equals(file)) {
					playlist = loadPlaylist(file, maxAge); // loadPlaylist may set status; this is blocking
					// Any of the three cancel paths (CANCEL request, cancelled loader, cancelled
					// expander) suppresses both the loaded and not-loaded broadcasts.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { // nothing was cancelled
						if (null != playlist) {
							// broadcast the loaded playlist
							android.content.Intent intent2 = new android.content.Intent();
							intent2.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only when the load succeeded and was
							// not cancelled; failed loads keep the previous one.
							currentPlaylist = playlist;
							intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", file);
							intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
						else { // playlist is null: stale, missing or unreadable (see loadPlaylist())
							android.content.Intent intent2 = new android.content.Intent();
							intent2.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist set last, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", file);
							broadcaster.sendBroadcast(intent2);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				}
				else { // file == null or is empty ""
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			}
//			[END] if load
//			[START] else if expand
			else if ("com.elnovan.montreal.Radio177347.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always works on the playlist in the static field, set either by a
				// previous LOAD or by setCurrentPlaylist.
				Playlist currentPlaylist = getCurrentPlaylist();
				String id = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					// A missing resource id extra defaults to 0, which getStringArray cannot
					// resolve and which raises Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String output = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
					// A null output passes this check, so a save can still be requested and then
					// fails with ERROR_SAVING in savePlaylist.
					final boolean saveAfterLoading = !"".equals(output) ? intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							this.expander.className = currentPlaylist.className;
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								this.expander.type = currentPlaylist.type;
								this.expander.author = currentPlaylist.author;
								this.expander.title = currentPlaylist.title;
								this.expander.description = currentPlaylist.description;
								playlist = this.expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// hand the playlist that was expanded to the audio service
						AudioService.onPlaylistExpanded(playlist);
						// broadcast the newly expanded playlist
						if (playlist != null) {
							android.content.Intent intent2 = new android.content.Intent();
							intent2.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							Radio177347_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
						if (saveAfterLoading) {
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expansion first and the status then moves on to SAVING.
							savePlaylist(playlist, output);
						}
					}
					else {
// playlist is null
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, id);
				}
			}
//			[END] else if expand
//			[START] else if save
			else if ("com.elnovan.montreal.Radio177347.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String output = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
				// The static playlist may be null; savePlaylist then sets ERROR_SAVING and sends
				// an error broadcast.
				savePlaylist(playlist, output);
			}
//			[END] else if save
			else if ("com.elnovan.montreal.Radio177347.PlaylistManager.action.CANCEL".equals(action)) {
// cancelling is handled in onStartCommand
			}
		}
	}
//	[END] onHandleIntent

//	CANCEL is handled here, before it is queued, so it can interrupt the running operation
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues onHandleIntent calls one at a time, so a CANCEL has to act
			// here, on the main thread, to reach the loader or expander that is running.
			if ("com.elnovan.montreal.Radio177347.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

//	Loads a playlist file; returns null if it is stale, missing or could not be read
	private Playlist loadPlaylist(String filepath, long maxAge) {
		loader =  new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age check measures the file against when
				// the load started, not when it ended.
				long now = System.currentTimeMillis();
				loader.load(this, filepath);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loader was cancelled or failed: nothing to return; a failure sets ERROR_LOADING
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long age = (now - loader.timestamp);
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with a 24 hour limit, a file from 25 hours ago is rejected.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerSharedPreferences = getSharedPreferences("com.elnovan.montreal.Radio177347.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerSharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is on disk before static readers
				// such as readStatus query it from other components.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist currentPlaylist, String output) {
		if (currentPlaylist == null || output == null || "".equals(output)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(output, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);	
			// Field assignment lets a CANCEL request or onDestroy reach this saver, but onDestroy
			// leaves it running because status is SAVING.
			loader =  new Playlist.PlaylistLoader(currentPlaylist);
			if (loader != null) {
				try {
					loader.save(this, output);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(output);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only when save threw an IOException; the success path returns early.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(output, null);
		}
	}

	private void broadcastPlaylistSaved(String output) {
		final Intent intent = new Intent();
		intent.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", output);
		broadcaster.sendBroadcast(intent);
	}

//	Sends an error broadcast carrying the current status
	private void broadcastError(String output, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.elnovan.montreal.Radio177347.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
		if (output != null) {
			intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", output);
		}
		if (playlistId != null) {
			intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
