/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so the static helpers
 * such as readStatus and isLoadingOrExpanding can report progress to other components. Results go
 * out as local broadcasts carrying the file name, the playlist id or the status name. A loaded or
 * expanded playlist is kept in the static sharedPlaylist, which is the source for ACTION_EXPAND
 * and ACTION_SAVE, so those need an earlier load or a setSharedPlaylist call. AudioService is told
 * about each playlist that is loaded or expanded.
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

public class Radio177371_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these action strings, and onStartCommand also intercepts
	 * ACTION_CANCEL before the request is queued.
	 */
	private static final String ACTION_LOAD =
			"com.elnovan.montreal.Radio177371.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.elnovan.montreal.Radio177371.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.elnovan.montreal.Radio177371.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.elnovan.montreal.Radio177371.PlaylistManager.action.CANCEL";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.elnovan.montreal.Radio177371.PlaylistManager.broadcast.ERROR";
	/**
	 * The preferences file name is this prefix without its trailing dot, in both readStatus and
	 * putStatus.
	 */
	private static final String PREFS_PREFIX =
			"com.elnovan.montreal.Radio177371.PlaylistManager.";
	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_FILENAME =
			"com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.elnovan.montreal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; the load and expand branches check it after their work to choose
	 * the CANCELLED_ statuses.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives each service instance between separate requests.
	 */
	private static Playlist sharedPlaylist;

	public Radio177371_PlaylistManager() {
		super("Radio177371_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is accepted
	 * whatever its timestamp.
	 */
	static Intent newLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file was read, was not cancelled and is not stale; every outcome
	 * except cancellation also sets a status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
					// maxAge, so the status is STALE and null is returned; a negative age, from a
					// future timestamp, is also stale.
					long age = now - loader.timestamp;
					
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status that putStatus persisted, so any component holding a ContextWrapper can
	 * query it; the result is UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX.substring(0, PREFS_PREFIX.length() - 1), MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefsPrefix() {
	
		return PREFS_PREFIX;
	}
	
	/**
	 * Lets other code provide the playlist that a later expand or save request will use.
	 */
	static void setSharedPlaylist(final Playlist playlist) {
		Radio177371_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
	 * writing anything; the save replaces loader, and onDestroy leaves that loader alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The status is stored in both places so that this instance and readers through preferences
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1), MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The error intent carries the current status name so receivers can tell which step failed;
	 * file name and id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		
		if(fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(error);
		
	}

	static Playlist getSharedPlaylist() {

		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the persisted status, not this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		// The broadcast methods all use this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The running loader is marked cancelled only when the status is not SAVING, so a save in
		// progress is not cut off by teardown.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so readers see the request as
				// active straight away.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when no maximum age is given
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if(fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation wins over a result: a playlist that loaded is dropped and an
					// error broadcast goes out instead.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist != null) {
						if(playlist != null) {
							final Intent playlistLoaded = new Intent();
							
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers calling
							// getSharedPlaylist get this playlist.
							sharedPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						// The status extra tells receivers why nothing was returned, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent playlistNotLoaded = new Intent();
						
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once so that the whole expansion uses one playlist even if
				// setSharedPlaylist is called meanwhile.
				final Playlist source = sharedPlaylist;
				String sourcePlaylistId = null;
				
				if(source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					sourcePlaylistId = source.id;
				}
				
				Playlist playlist = null;
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the extra is true and the name is not empty; with a
				// null name and the extra set, save is true and savePlaylist then reports
				// ERROR_SAVING.
				final boolean save = (!"".equals(fileName)) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
							false;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if(source != null) {
					final Resources res = getResources();
					
					if(res != null) {
						// The expander copies the source's id, name, class and metadata, and
						// expand builds the tracks from four string arrays read from the given
						// resource ids.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						expander.className = source.className;

						if(expander != null) {
							String files[] = res.getStringArray(filesId);
							String titles[] = res.getStringArray(titlesId);
							String descriptions[] = res.getStringArray(descriptionsId);
							String types[] = res.getStringArray(typesId);

							expander.title = source.title;
							expander.creator = source.creator;
							expander.description = source.description;
							expander.info = source.info;

							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				
				// A cancel that arrived during expansion is reported even when a playlist was
				// built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if(playlist != null) {
						final Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source, so a later ACTION_SAVE writes
						// the expanded form.
						sharedPlaylist = playlist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					
					// Saving happens after the expanded broadcast, so the stored status goes
					// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Overrides the <code>onStartCommand</code> method in
	 * <code>android.app.Service</code>. This version handles
	 * {@link #ACTION_CANCEL} as soon as it arrives instead of waiting until
	 * the Intents already queued have been processed.
	 * 
	 * @param intent The passed <code>Intent</code>.
	 * 
	 * @param flags Additional data about the start request.
	 * 
	 * @param startId Id of this start request.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The method runs on the main thread before the intent is queued, which is what lets a
		// cancel reach a load or expand that is already running on the worker thread.
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				// The worker thread checks this flag after the step it is running, because the
				// field is volatile.
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
