/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a station file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources on top of the loaded one, and
 * SAVE writes the loaded playlist to a file. Results go out through LocalBroadcastManager. Each
 * status is kept in a volatile field and in private SharedPreferences, so the static getStatus and
 * is* helpers can read it from any ContextWrapper. The current playlist is a static field shared
 * with the static accessors, and AudioService is told of each fresh load or expansion. CANCEL is
 * handled in onStartCommand, before queuing, so it reaches work already running.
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

public class Radio177343_PlaylistManager extends IntentService {

	// ===========================================================================
	// Constants
	// ===========================================================================

	// Actions
	private static final String ACTION_ACTION_PREFIX = Radio177343_PlaylistManager
			.getActionPrefix();
	/**
	 * Actions and broadcasts share the getActionPrefix prefix, so this value is
	 * "com.elnovan.montreal.Radio177343.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = Radio177343_PlaylistManager
			.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Radio177343_PlaylistManager
			.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Radio177343_PlaylistManager
			.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Radio177343_PlaylistManager
			.getActionPrefix() + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = Radio177343_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio177343_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Radio177343_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio177343_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Radio177343_PlaylistManager
			.getActionPrefix() + "broadcast.ERROR";

	// Intent Extras
	private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys use their own fixed prefix, not getActionPrefix, so senders and receivers must
	 * use these exact strings.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness test in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name() of the status at the time of sending.
	 */
	private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";

	// ===========================================================================
	// Fields
	// ===========================================================================

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loaded playlist
	private static Playlist loadedPlaylist;

	// Has the task been cancelled?
	private volatile boolean cancelled;

	// Loader objects
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while onHandleIntent runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// ===========================================================================
	// Static methods
	// ===========================================================================

	// Create a new intent
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio177343_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 replaces the one-day default read in onHandleIntent and fails the maxAge > 0
		// test, so a load built here is accepted however old the file's timestamp is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	// Get the current status
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is the action prefix minus its trailing dot,
		// "com.elnovan.montreal.Radio177343.PlaylistManager", the same file that saveStatus
		// writes.
		SharedPreferences preferences = context.getSharedPreferences(
				ACTION_ACTION_PREFIX.substring(0,
						ACTION_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String temp = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// With no "STATUS" key the result stays UNKNOWN. A stored string that is not a
			// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(temp);
		}
		return result;
	}

	// Method that returns the action prefix
	public static String getActionPrefix() {
		return "com.elnovan.montreal.Radio177343.PlaylistManager.";
	}

	// Method that returns the currently loaded playlist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Method that sets the loaded playlist
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Is the playlist currently being expanded?
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	// Is the playlist currently being loaded?
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expansion.
		return temp.equals(PlaylistStatus.LOADING)
				|| temp.equals(PlaylistStatus.EXPANDING);
	}

	// Is a playlist currently being saved?
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		return temp.equals(PlaylistStatus.SAVING)
				|| temp.equals(PlaylistStatus.EXPANDING);
	}

	// ===========================================================================
	// Constructors
	// ===========================================================================

	public Radio177343_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio177343_PlaylistManager");
	}

	// ===========================================================================
	// Overrides
	// ===========================================================================

	// Local broadcast manager on create
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once here, and every broadcast in this class goes through it, so onHandleIntent
		// relies on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// On destroy
	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left alone then. The
		// expander is cancelled whatever the status.
		if (!status.equals(PlaylistStatus.SAVING)) {
			// Stop the loader
			if (this.loader != null && (loader.isPending() || loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop the expander
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	// Method that the intent service invokes when a request is received
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// What is this intent for?
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set and persisted before any work, so getStatus already returns
				// LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename skips loading entirely and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING as
					// it goes, and returns a playlist only on the FRESH path.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Was the load cancelled?
					if (cancelled
							|| ((loader != null && loader.isCancelled()) || (expander != null && expander
									.isCancelled()))) {
						// Cancellation is tested before the result, so a cancelled load is
						// reported as CANCELLED_LOADING through BROADCAST_ERROR even when a
						// playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// Was the load successful?
					} else if (playlist != null) {

						// Was the playlist loaded successfully?
						if (playlist != null) {
							// Send broadcast to announce the loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver that calls getLoadedPlaylist gets the new one.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Send broadcast error
						Intent broadcast = new Intent();
						// The status extra is whatever loadPlaylist left. For example, it is STALE
						// when the file was older than the max age.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Send broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String filename = "";
				boolean expanded;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				// Works from a snapshot of the static playlist. Without one, the branch ends with
				// ERROR_EXPANDING and an error broadcast that has neither filename nor id.
				Playlist before = loadedPlaylist;
				if (before != null) {
					playlistId = before.id;
					int songsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here, so a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Has the task been cancelled?
					if (cancelled) {
						// Checked before any resource is read, so a CANCEL that came earlier ends
						// the expansion here, with the playlist id in the error broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, before.id);
						return;
					} else if (before != null) {
						// Get the app's resources
						Resources res = null;
						res = getResources();
						if (res != null) {
							// Instantiate the playlist expander
							expander = new Playlist.PlaylistExpander(before.id,
									before.name);
							// The expander is stored in the field before it runs, so
							// onStartCommand or onDestroy can cancel it mid-run. Its id, name and
							// class name come from the loaded playlist.
							expander.className = before.className;
							if (expander != null) {
								// Get the arrays of files, titles,
								// descriptions and track types
								final String[] stationSongs = res
										.getStringArray(songsResId);
								final String[] stationTitles = res
										.getStringArray(titlesResId);
								final String[] stationDescriptions = res
										.getStringArray(descriptionsResId);
								final String[] stationTrackTypes = res
										.getStringArray(trackTypesResId);
								// Set the expander's expected format and stream
								// base
								expander.streamBase = before.streamBase;
								expander.streamFormat = before.streamFormat;
								// Stream base, format, description and track types are copied from
								// the loaded playlist; only the four arrays come from resources.
								expander.description = before.description;
								expander.trackTypes = before.trackTypes;
								// Expand the playlist
								playlist = expander.expand(stationSongs,
										stationTitles, stationDescriptions,
										stationTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// expanded depends only on the built playlist, but the cancel test below runs
					// first, so a cancelled expander counts as cancelled even when a playlist was
					// built.
					expanded = playlist != null;
					// Was the expansion cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, and the static
						// field is then replaced by the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						// Was the playlist loaded successfully?
						if (playlist != null) {
							// Send broadcast to announce the expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Should the expanded playlist be saved?
						if (saveAfterExpanding) {
							// Saves the just-expanded playlist under the same filename, so a SAVED
							// or error broadcast follows the EXPANDED one.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever playlist is in the static field; a null playlist or a null
				// or empty filename becomes ERROR_SAVING in savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Override on start command
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// What is this intent for?
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so these flags are how a running load or expansion learns of the
				// cancel.
				cancelled = true;
				if (loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation. The CANCEL intent
				// is still handed to super below and queued, and onHandleIntent then does nothing
				// with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// ====================================================================================
	// Methods
	// ====================================================================================

	// Loads a playlist
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in the field, not a local, so a CANCEL or onDestroy can mark it cancelled while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load and parse the station file
				long beforeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from before the load began. With maxAge 86400000 and a
					// timestamp two days old, timeDiff is 172800000, which is above maxAge, so the
					// status is STALE and null is returned. A timestamp in the future gives a
					// negative diff and is also STALE.
					long timeDiff = beforeMillis - loader.timestamp;
					// Expired?
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader sets no status here; the caller's cancel test reports it
					// instead.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Saves the current playlist with the given filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A failed check reports ERROR_SAVING, with only the filename, when there is one, in the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Save the current playlist
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save; because status is SAVING, onDestroy leaves
			// this loader uncancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				// Status becomes SAVED before the broadcast, so a receiver that calls getStatus
				// reads SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Sends broadcast error message
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name. Filename and playlist id are
		// added only when non-null, so receivers must handle their absence.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// Sends broadcast with the given filename
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Saves the current status value
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(
				ACTION_ACTION_PREFIX.substring(0,
						ACTION_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so getStatus from another context sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	// Saves the new status
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves onDestroy and broadcast extras within this instance; the preference
		// serves the static readers.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

}
