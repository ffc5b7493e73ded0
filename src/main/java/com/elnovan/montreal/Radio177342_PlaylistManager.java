/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent takes LOAD, EXPAND
 * and SAVE intents one at a time. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag the running loader or expander before its own turn in the queue. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, which the
 * static isX helpers read. A loaded or expanded playlist becomes the static sharedPlaylist, which
 * a later EXPAND or SAVE reads. Results go out as local broadcasts carrying the filename, playlist
 * id or status name.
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
import java.util.concurrent.TimeUnit;

public class Radio177342_PlaylistManager extends IntentService {

	/**
	 * Used for action names, broadcast names and the preferences file name; extras use the
	 * separate EXTRA_PREFIX string.
	 */
	private static final String PREFIX = "com.elnovan.montreal.Radio177342.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";

	/** Broadcast actions */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Intent actions */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/** Intent extras */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Loaded/expanded playlist shared with other components */
	private static Playlist sharedPlaylist;

	/** Latest loader or expander in operation (for cancel) */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both handles are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent replaces them on the worker thread; each load or save assigns loader,
	 * each expand assigns expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Status and cancel flag */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to updateStatus and is what the error and not-loaded broadcasts
	 * report; the cancelled flag above is set only by a CANCEL intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sends the result broadcasts */
	private LocalBroadcastManager broadcastManager;

	public Radio177342_PlaylistManager() {
		super("Radio177342_PlaylistManager");
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Creates an intent to load a playlist with the service.
	 * 
	 * @param context You can get this by just passing MyActivity.this
	 * @param filename Filename of the playlist to load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A limit of 0 turns off the staleness check in loadPlaylist; an intent without this extra
		// would get a one-day limit in onHandleIntent instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177342_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called internally by service to load a playlist.
	 * 
	 * @param filename Filename of the playlist to load
	 * @param maxAgeMilliSecs Max age of playlist to be loaded, as datestamped in its file (<= 0 for unlimited)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Kept in the field rather than a local so a CANCEL on the main thread can mark this
		// loader cancelled while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The clock is read before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 25 hours before now with a one-day limit gives an
					// age of 90,000,000 against 86,400,000, so the status becomes STALE and null
					// is returned; a timestamp later than now gives a negative age, also STALE
					// when a limit is set.
					long ageMilliSecs = now - loader.timestamp;

					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh, uncancelled, successful load gets here, and AudioService
						// receives the playlist before onHandleIntent checks for a cancel.
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load that has not failed leaves the status at LOADING and
					// returns null; onHandleIntent then reports CANCELLED_LOADING.
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on every path except a fresh successful load, so callers learn the reason from
		// status, not from the return value.
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name is PREFIX without its trailing dot and must match the one in saveStatus;
		// with no STATUS key yet, UNKNOWN is returned.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is an enum name written by saveStatus; valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Prefix of the service's actions and broadcasts.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * For external thread to pass in a loaded list.
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio177342_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Called internally by service to save the shared playlist.
	 * 
	 * @param filename file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// SAVING is set before the loader is assigned, and onDestroy does not cancel the
			// loader while status is SAVING.
			updateStatus(PlaylistStatus.SAVING);
			// Wraps the given playlist only to write it, and replaces any loader left from an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on bad input or an IOException; the error broadcast carries the ERROR_SAVING
		// status just set.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Replace old status with new and save persistently.
	 * 
	 * @param status New (or same) status
	 */
	private void updateStatus(final PlaylistStatus status) {

		// The field feeds broadcasts from this instance; the persisted copy feeds readStatus in
		// other components and outlives the service.
		this.status = status;

		saveStatus("STATUS", status);
	}

	/**
	 * Called internally by service to broadcast the fact that a playlist has been saved.
	 * 
	 * @param filename saved file
	 */
	private void broadcastPlaylistSaved(final String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; a null prefs or editor skips persisting without any
				// error.
				editor.commit();
			}
		}
	}

	/**
	 * Called internally by service to broadcast an error with the current status
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the status set last, so each caller sets its error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// ---------------------------------------------------------------------------------------------

	static boolean isExpanding(final ContextWrapper contextEtc) {
		// These helpers read the persisted status, so they reflect the last step any instance
		// recorded, even after the service has stopped.
		return readStatus(contextEtc) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextEtc) {
		final PlaylistStatus status = readStatus(contextEtc);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextEtc) {
		final PlaylistStatus status = readStatus(contextEtc);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked CANCELLED.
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

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) { // Action is LOAD

			// LOADING is persisted first, so isLoadingOrExpanding is true for the whole request,
			// even one that then fails validation.
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent always sets 0, which means
			// no limit.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1L));

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// A cancel flag on the service, on the latest loader or on the expander overrides the
			// load result, so even a loaded playlist is reported as CANCELLED_LOADING and not
			// shared.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make the loaded playlist also the shared playlist
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Only the filename and id travel in the broadcast; the Playlist object is
					// reachable through getSharedPlaylist.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
				// reported failure without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) { // Action is EXPAND

			// Needs sharedPlaylist from an earlier load, expand or setSharedPlaylist; without it
			// the request ends with ERROR_EXPANDING.
			updateStatus(PlaylistStatus.EXPANDING);

			/**
			 * Get a reference to the shared playlist.
			 */
			Playlist oldPlaylist = sharedPlaylist;
			Playlist newPlaylist = null;

			if (oldPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = oldPlaylist.id;
	
			// Each id defaults to 0 and goes straight to getStringArray, which throws
			// Resources.NotFoundException for an id with no array, so callers must supply all
			// four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			
			// Only an empty string clears the flag here; a null filename keeps it, and
			// savePlaylist then ends with ERROR_SAVING.
			if(! "".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			
			} else if (oldPlaylist != null) {
	
				Resources res = getResources();
	
				if (res != null) {
	
					// Stored in the field before expanding so a CANCEL or onDestroy can call
					// cancel on it mid-run; the old playlist's id, name, class name, title,
					// source, description and category are copied over.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					expander.className = oldPlaylist.className;
	
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
	
						expander.title = oldPlaylist.title;
						expander.source = oldPlaylist.source;
						expander.description = oldPlaylist.description;
						expander.category = oldPlaylist.category;
	
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
	
			// A cancel during expansion discards the result and keeps the old shared playlist.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
	
			if (newPlaylist != null) {
				
				// EXPANDED is recorded before AudioService is told and before the broadcast is
				// sent.
				updateStatus(PlaylistStatus.EXPANDED);

				// The audio service receives the expanded playlist.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Share the new expanded playlist
					sharedPlaylist = newPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs on this same worker thread after the broadcast, so status moves on
				// to SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}

			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) { // Action is SAVE

			// Saves whatever sharedPlaylist holds at this moment; a null one ends in ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);

			/**
			 * Get a reference to the shared playlist.
			 */
			Playlist playlist = sharedPlaylist;

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) { // Action is CANCEL
			// handled in onStartCommand
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, while onHandleIntent may
			// still be busy, so the cancel reaches the current loader and expander directly.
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

		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
