/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps the current PlaylistStatus in a volatile field and also writes it to SharedPreferences, so
 * the static is* helpers can query it from other components. The playlist that was last loaded or
 * expanded is held in the static lastPlaylist. EXPAND uses it as its source and SAVE writes it
 * out, so a load, an expand or setLastPlaylist has to come first. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, where it flags the running loader or expander.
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

public class Radio177340_PlaylistManager extends IntentService {

	/**
	 * Serves as the SharedPreferences file name for the stored status and as the root of the
	 * action and broadcast names. Extra keys use their own prefix, which is not built from it.
	 */
	private static final String PACKAGE_NAME = "com.elnovan.montreal.Radio177340.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This still fits in an int before it is widened
	 * to long. It is used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so the playlist outlives the service instance. An IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist lastPlaylist;

	/**
	 * A max age of 0 skips the staleness test in loadPlaylist, so any readable file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist only when the load finished without cancel or failure and passed the
	 * age test. In every other case it returns null and leaves the reason in status. The loader is
	 * stored in the field so a CANCEL can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long inMaxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loadTime - loader.timestamp;
					// Example: loadTime 10,000 and timestamp 4,000 give an age of 6,000. With a
					// max of 5,000 the result is STALE, and the null return leads to
					// PLAYLIST_NOT_LOADED. A timestamp later than loadTime gives a negative age,
					// which is also treated as stale.
					if (inMaxAge > 0 && (age < 0 || age > inMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return result;
	}
	/**
	 * Rejects a null playlist and a null or empty filename up front with ERROR_SAVING. Otherwise
	 * it wraps the playlist in a loader, writes it, and broadcasts either PLAYLIST_SAVED or an
	 * error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field is what makes onDestroy's SAVING check apply to this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}	
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Every transition is persisted, so readStatus in another component sees the latest value.
	 */
	private void setStatus(PlaylistStatus inStatus) {
		status = inStatus;
		saveStatus("STATUS", status);
	}
	private void saveStatus(String id, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PACKAGE_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				// commit() writes synchronously, so the status is on disk before the next step
				// runs.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text is not
	 * a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PACKAGE_NAME, 0);
		if (settings != null) {
			String id = "STATUS";
			if (settings.contains(id)) {
				result = PlaylistStatus.valueOf(settings.getString(id, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	/**
	 * The current status name is attached so receivers can tell the kinds of error apart. Filename
	 * and playlist id are attached only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}
	/**
	 * These three helpers read the persisted status rather than the instance field, so they work
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = null;
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = null;
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = null;
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio177340_PlaylistManager() {
		super("Radio177340_PlaylistManager");
	}
	/**
	 * onCreate runs before any intent is delivered, so broadcastManager is set before any
	 * broadcast method uses it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A CANCEL can land through the service flag, the loader or the expander. Any one
				// of them turns the result into CANCELLED_LOADING, even when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the cause was STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is updated before the broadcast so receivers calling
							// getLastPlaylist get the new playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The source is read once into a local, so a setLastPlaylist call during expansion
			// does not change what is expanded.
			Playlist source = lastPlaylist;
			String sourcePlaylistId = null;
			if (source != null) {
				sourcePlaylistId = source.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the source's id, name, class name and descriptive
						// fields, so the expanded playlist keeps its identity. Its tracks come
						// from the four string arrays named by the resource-id extras.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						expander.className = source.className;
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.author = source.author;
							expander.genre = source.genre;
							expander.artwork = source.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after expansion because expander.cancel() can be called
				// from onStartCommand while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified, then receivers are notified, and only then is the
					// optional save started.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever lastPlaylist holds. If nothing was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// a long intent is still being handled. The CANCEL intent itself is still queued and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * While status is SAVING the loader is left as it is, so a save in progress is not marked
	 * cancelled. An expander that is pending or running is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
