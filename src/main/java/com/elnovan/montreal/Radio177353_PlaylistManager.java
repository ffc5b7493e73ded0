package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovan.montreal.Playlist.PlaylistExpander;
import com.elnovan.montreal.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads a {@link Playlist} in the background, expands its items from string array resources,
 * and optionally saves the expanded {@code Playlist} to a file.</p>
 * 
 * <p>It is typically used as follows:</p>
 * <ol>
 * <li>Create a load intent using {@link #createLoadIntent(Context, String)}.</li>
 * <li>Call {@link Context#startService(Intent)} with that {@code Intent}.</li>
 * <li>Register a local broadcast receiver for the broadcasts this service sends when it
 * completes.</li>
 * </ol>
 */
public class Radio177353_PlaylistManager extends IntentService {
	
	/**
	 * Result broadcasts use this prefix, which differs from ACTION_PREFIX, so a receiver filtering
	 * on the input prefix never matches a result broadcast.
	 */
	private static final String BROADCAST_ACTION_PREFIX = 
			"com.elnovan.montreal.Radio177353.PlaylistManager.broadcast.";
	
	/**
	 * Broadcast intent action indicating that the service has successfully loaded
	 * the list as a {@link Playlist}.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Broadcast intent action indicating that the service failed to load
	 * the list as a {@link Playlist}.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent action indicating that the service has successfully expanded
	 * the {@link Playlist}.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED=
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcast intent action indicating that the service has successfully saved
	 * the {@link Playlist}.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Broadcast intent action indicating that the service encountered an error or a
	 * cancellation loading, expanding or saving the {@link Playlist}. The
	 * {@link #EXTRA_STATUS} extra holds the status.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

// Input action
	/**
	 * Prefix of the input actions and name of the shared preferences of this service.
	 */
	public static final String ACTION_PREFIX = "com.elnovan.montreal.Radio177353.PlaylistManager.";
	/**
	 * Input intent action to load a {@link Playlist} from a file.
	 * 
	 * @see #createLoadIntent(Context, String)
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Input intent action to expand the current {@link Playlist} using the string array
	 * resources given in the extras.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Input intent action to save the current {@link Playlist} to the file given in
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Input intent action to cancel the load or expansion in progress and stop the service.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
// Input extras
	private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
	/**
	 * Intent extra holding the name of the file to load or save as a {@link Playlist}.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Input intent extra holding the maximum age in milliseconds of the saved playlist. Zero or
	 * less means any age is accepted.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Input intent extra holding the resource ID of the string array containing the files.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Input intent extra holding the resource ID of the string array containing the titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Input intent extra holding the resource ID of the string array containing the
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Input intent extra holding the resource ID of the string array containing the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Input intent extra telling whether to save the playlist to {@link #EXTRA_FILENAME} after
	 * expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Output intent extra holding the ID of the {@link Playlist}.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

// output extras	
	/**
	 * Output intent extra holding the {@link PlaylistStatus} value as a string.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Preference key under which the status is stored.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Default maximum age of a saved playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Holds the last status written by setStatus, so readStatus and the isLoading and isSaving
	 * checks can see it from outside a running service.
	 */
	private static final String PREFERENCES_NAME = "com.elnovan.montreal.Radio177353.PlaylistManager";

// Data	

	/**
	 * Current status of this {@link IntentService}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Utility to load and save a {@link Playlist}.
	 */
	private volatile PlaylistLoader playlistLoader;
	
	/**
	 * Utility to expand a {@link Playlist}.
	 */
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set when a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to send the result broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current playlist, stored statically so other components can find it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService needs the worker thread name; every request runs on that one thread, one at a
	 * time and in arrival order.
	 */
	public Radio177353_PlaylistManager() {
		super("Radio177353_PlaylistManager");
	}

	/**
	 * @param context	Context from which the {@link Intent} will be started.
	 * @param filename	Name of a file to be loaded as a {@link Playlist}.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component routes the intent to this service; the null data URI leaves the
		// action and extras as the only inputs.
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio177353_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// An explicit zero turns off the age check; without this extra onHandleIntent falls back
		// to ONE_DAY_MILLISECS.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Load a playlist. Called by {@link #onHandleIntent(Intent)}
	 * when it sees intents with {@link #ACTION_LOAD}.
	 * 
	 * @param filename			Name of the file to load as a {@code Playlist}.
	 * @param maxAgeMillisecs	If greater than zero, the maximum age in milliseconds of the
	 * 							saved Playlist.
	 * @return					The loaded {@link Playlist}, or {@code null}.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		// A fresh loader per call keeps a cancelled state from an earlier request from leaking
		// into this one; onDestroy and onStartCommand read this field to cancel it.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
			try {
				// The time is taken before load, so the age leaves out the time spent reading the
				// file.
				final long loadTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves LOADING, a failed one sets ERROR_LOADING; both return null.
				// The caller tells cancellation apart by checking the loader again.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillisecs = loadTimeMillisecs - playlistLoader.timestamp;
					// A negative age, meaning a saved timestamp in the future, also counts as
					// stale. Example: max 86400000, saved 90000000 ms ago, so STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						// Cached copy is too old
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The loaded playlist is passed to AudioService before the LOADED
						// broadcast goes out, and before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				// A missing file gets its own status so callers can tell "nothing saved yet" apart
				// from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}
	
	/**
	 * @return	The stored status, or {@link PlaylistStatus#UNKNOWN} if there is no
	 * 			stored status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is no longer a
		// PlaylistStatus constant.
		if (preferences != null && preferences.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(
					preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * @return	The intent action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Store the current playlist so other components can find it.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio177353_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save the playlist to a file.
	 * 
	 * @param playlist			{@link Playlist} to save.
	 * @param cryptFileName		Name of the file to save the Playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String cryptFileName) {
		// A null playlist or an empty or null name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && cryptFileName != null && !"".equals(cryptFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader while SAVING means a later onDestroy skips cancelling this
			// loader, so the save can finish.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			else
				try {
					playlistLoader.save(this, cryptFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(cryptFileName);
					// This return skips the error path below, which runs for bad arguments and for
					// IOException alike.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(cryptFileName, null);
	}

	/**
	 * Store the given status in this class and in preferences.
	 *  
	 * @param newStatus		Status to store.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field and the preference stay in step, so in-process readers and readStatus see the
		// same value.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Notify the UI that we completed a save successfully.
	 * 
	 * @param cryptFileName	Name of the saved file.
	 */
	private void broadcastPlaylistSaved(final String cryptFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, cryptFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save the given playlist status to the preferences.
	 * 
	 * @param key				Preference name.
	 * @param playlistStatus	Status to store.
	 */
	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_NAME, 
						Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast carrying the current status.
	 *  
	 * @param filename					Name of the file involved, or {@code null}.
	 * @param expandingPlaylistId		ID of the Playlist involved, or {@code null}.
	 */
	private void broadcastError(final String filename, String expandingPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status was set just before, so setStatus has to run before
		// this call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (expandingPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return	The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return	{@code true} if we are currently expanding a {@link Playlist}.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return	{@code true} if we are currently loading or expanding a {@link Playlist}.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return	{@code true} if we are currently saving or expanding a {@link Playlist}.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
     * Called by the system when the service is first created.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts are local to this process; receivers must register with
		// LocalBroadcastManager, not with the Context.
		broadcastManager = LocalBroadcastManager.getInstance(this);
     }
	
    /**
     * Called by the system when the service is no longer used.
     */
    @Override
    public void onDestroy() {
    	// Stop any load or expansion still in progress.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null 
    			&& (playlistLoader.isRunning() || playlistLoader.isPending()))
    		playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	
        super.onDestroy();
    }
    
    /**
     * Process an asynchronous request made by calling {@link Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before validation, so an empty filename still ends as
				// ERROR_LOADING and not as a stale earlier status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is one day; createLoadIntent passes 0 to accept
				// any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs); 
				
				// Cancellation is checked after the load has returned; a cancel that arrives
				// during the load still wins over a loaded result.
				if (cancelled
						|| playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					// User stopped load before we finished it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist == null) {
					// We were unable to load the file as a Playlist
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells a stale, missing or unreadable file apart for the receiver.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (loadedPlaylist != null) {
					// The file we loaded is the new Playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success; a failed or stale load
					// keeps the previous one.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			// ACTION_EXPAND
			else if (ACTION_EXPAND.equals(action)) {			
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static playlist, so a LOAD or setCurrentPlaylist call has
				// to come first.
				Playlist loadedPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistName = null;

				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else
					playlistName = loadedPlaylist.id;
				
				// A missing resource ID defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four extras are required.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(playlistFileName) ? false 
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);					
					return;
				} else if (loadedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new PlaylistExpander(
								loadedPlaylist.id, 
								loadedPlaylist.name);
						playlistExpander.className = loadedPlaylist.className;
						if (playlistExpander != null) {
							final String[] rawFiles = resources.getStringArray(filesResId);
							final String[] rawTitles = resources.getStringArray(titlesResId);
							final String[] rawDescriptions = resources.getStringArray(descriptionsResId);
							final String[] rawTrackTypes = 
									resources.getStringArray(trackTypesResId);
							playlistExpander.description = 
									loadedPlaylist.description;
							playlistExpander.author = 
									loadedPlaylist.author;
							playlistExpander.image = 
									loadedPlaylist.image;
							playlistExpander.genre = 
									loadedPlaylist.genre;
							// The expander copies the playlist metadata set above; build
							// builds the expanded result.
							expandedPlaylist = playlistExpander.expand(
									rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
						}
					}
				} 
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// User stopped expansion before we finished it.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which currentPlaylist also
					// becomes below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Inform the UI we have succeeded in expanding the Playlist
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// EXPANDED is broadcast before saving, so a save failure comes as a separate
					// error broadcast after success.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, playlistFileName);
				} else {
					// Inform the UI of the failure to expand the Playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
				}
			}
			
			// ACTION_SAVE
			else if (ACTION_SAVE.equals(action)) {			
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} 
			
			// ACTION_CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent would only see it
		// after the running request finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf stops the service after the current intent, and IntentService then drops
			// any queued intents.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId); 
	}
}
