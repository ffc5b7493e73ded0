/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four resource string
 * arrays, and SAVE writes it back to a file. The static loadedPlaylist carries the result from one
 * request to the next, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setLoadedPlaylist left there. Each step records its status both in a field and in shared
 * preferences, where the static is* helpers read it, and reports the outcome as a local broadcast.
 * A CANCEL is handled on the main thread in onStartCommand, where it sets flags that the worker
 * checks after a load or an expansion returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio177344_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and requests: written by a successful LOAD, a successful EXPAND and
	 * setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private static final String PREFS_NAME = "com.elnovan.montreal.Radio177344.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177344.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177344.PlaylistManager.action.EXPAND";
	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177344.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177344.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177344.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps it equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark the current one
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;

	public Radio177344_PlaylistManager() {
		super("Radio177344_PlaylistManager");
	}

	/**
	 * Returns null when the read is cancelled, fails, finds no file, hits an I/O error or finds
	 * the cache stale. In each case except a plain cancel, the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {

			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// cancelled or failed: nothing loaded; a failure is recorded as ERROR_LOADING
					if (playlistIo.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistIo.timestamp;
					// Example: with the default maximum of 86,400,000 ms and a timestamp 25 hours
					// old, age is 90,000,000, which exceeds the maximum, so the result is STALE. A
					// negative age, meaning a timestamp in the future, also counts as stale, and a
					// maximum of zero or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// cache has expired
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						// load the playlist
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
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

	// get the status of the current playlist processing
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				String state = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// A missing key yields UNKNOWN, but a stored string that is not an enum constant
				// name makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(state);
			}
		}
		return status;
	}

	public static String getPrefix() {
		// The prefix is the preferences file name followed by a dot.
		return PREFS_NAME+".";
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE acts on, without sending a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Generate an intent that can be passed to Context.startService()
	 * 
	 * @param context
	 * @return an Intent that can be passed to Context.startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly. Because it always carries the max-age extra, the
		// one-day default in onHandleIntent never applies to intents built here.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177344_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcast messages are more efficient.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone: the loader is marked cancelled only when the status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// expander may still be running, abort it
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on a separate thread
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, in the order they were started, so a
		// LOAD queued before an EXPAND finishes first.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which
				// is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {

					// load the playlist from file, honouring the maximum age
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a successful read: the playlist is then neither
					// stored nor announced, and the error broadcast carries CANCELLED_LOADING.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast error message
						broadcastError(filename, null);
					} else {
						if (playlist != null) {

							if (playlist != null) {
								// broadcast loaded message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {
							// broadcast not loaded message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error message
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no loaded playlist, the request ends as ERROR_EXPANDING with an error
				// broadcast that carries neither a file name nor an id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// on it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// save after expanding only if a file name is not empty
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// cancel expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error message
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// expand the playlist
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								expander.className = playlist.className;
								if (expander != null) {
									// The four arrays are passed to expand together and are
									// read as parallel per-track lists.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] track_types = resources.getStringArray(trackTypesResId);
									// The metadata is copied onto the expander so the playlist it
									// builds keeps the source playlist's description, location,
									// creator and image.
									expander.description = playlist.description;
									expander.location = playlist.location;
									expander.creator = playlist.creator;
									expander.image = playlist.image;
									playlist = expander.expand(files, titles, descriptions, track_types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}

						// Checked after expand returns. playlistId was captured before playlist
						// was reassigned, so it still names the source playlist even when the
						// build result is null.
						if (expander != null && expander.isCancelled()) {
							// expanding was cancelled
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// broadcast error message
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								// playlist expanded successfully
								setStatus(PlaylistStatus.EXPANDED);
								// Runs before loadedPlaylist is replaced below, but it receives the
								// expanded playlist.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									// broadcast playlist expanded message
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the stored one, so a later
									// SAVE writes the expanded version.
									loadedPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}

								if (save) {
									// Saving runs on the same worker thread after the EXPANDED
									// broadcast, so the status moves on to SAVING and then to
									// SAVED or ERROR_SAVING.
									savePlaylist(playlist, filename);
								}
							} else {
								// error expanding playlist
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								// broadcast error message
								broadcastError(null, playlistId);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error message
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// save the last loaded playlist
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. A new loader wraps the playlist and is
	 * stored in playlistIo; because the status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// save the playlist
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				// save the playlist
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast saved message
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// broadcast error message
					broadcastError(filename, null);
				}
			} else {
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error message
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running request. The queued CANCEL intent itself does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * The field serves this instance's broadcasts, and the preference serves the static readers,
	 * which need no instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	/**
	 * Reads from preferences rather than the field, so any component with a context can ask.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously on the calling worker thread, so the stored status is in place
	 * before the broadcast that follows.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the field, so each caller sets the status first.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// get the currently loaded playlist
	static Playlist getLoadedPlaylist() {
		// Null until a LOAD, EXPAND or setLoadedPlaylist has stored a playlist.
		return loadedPlaylist;
	}

}
