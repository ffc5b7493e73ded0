/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the intent's action picks the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can read
 * progress from any component that holds a context. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. A successful load or expand first stores the
 * playlist in the static currentPlaylist, which later expand and save requests read. A cancel
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker sees it after its current step.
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

public class Radio177351_PlaylistManager extends IntentService {
	/**
	 * Intent actions that select the branch in onStartCommand and onHandleIntent; they share the
	 * prefix returned by getPrefix, while the extra keys below use a shorter prefix.
	 */
	private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177351.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177351.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177351.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177351.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the four string arrays read by an expand request, passed to the expander in
	 * this order: files, titles, descriptions, track types.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Local broadcasts sent by this service; NOT_LOADED and ERROR carry EXTRA_STATUS with the
	 * PlaylistStatus name so receivers can tell which kind of failure happened.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177351.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * SharedPreferences file and key holding the last status name, written by saveStatus and
	 * parsed back by getStatus.
	 */
	private static final String PREFERENCES_NAME = "com.elnovan.montreal.Radio177351.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Written on the worker thread and read from onDestroy on the main thread; volatile keeps
	 * those reads current.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can reach the work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; it is set just before the loaded or
	 * expanded broadcast and is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Radio177351_PlaylistManager() {
		super("Radio177351_PlaylistManager");
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast strings, but not by the extra keys.
	 */
	public static String getPrefix() {
		return "com.elnovan.montreal.Radio177351.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it parses the name written by
	 * saveStatus, so renaming an enum constant that is already stored would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio177351_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status committed by
	 * setStatus, not whether a worker is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an intent that loads the playlist stored under the given filename, with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177351_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the data is young enough; otherwise it returns null and sets a status giving the reason,
	 * except for a cancelled loader that has not failed, which leaves LOADING for onHandleIntent
	 * to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !(loader.hasFailed())) {
					// Age is measured from the start of the load. With a load starting at 10,000
					// ms, a loader.timestamp of 4,000 and maxAgeMillis of 5,000, age is 6,000 >
					// 5,000, so the result is STALE and null. A maxAgeMillis of 0 skips the check,
					// and a timestamp after the start gives a negative age, which also counts as
					// stale.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Expired, report stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * carrying the filename as given; otherwise it saves through a loader built around the
	 * playlist and reports SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else { 
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so a cancel can reach it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each status change is committed synchronously with commit(), so a getStatus call from
	 * another component right afterward sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The static playlist is set before sending, so receivers that call getCurrentPlaylist get the
	 * new one; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {

			// Broadcast to anyone interested
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
	 * receivers know why no playlist came back.
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {

			// Broadcast to anyone interested
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included, while a null filename or playlist id is left out of the
	 * intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every broadcast helper uses it;
		// onCreate runs before onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, whereas onHandleIntent would see the
		// cancel only after the current job; it flags the loader and expander in use so the
		// worker's checks notice it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The superclass still queues the cancel intent, and it reaches onHandleIntent, whose
		// cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left as it is, so a save under way is not marked cancelled;
		// an expander that is still pending or running is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// If we're shutting down, put a loader that is still working into the cancelled state so it exits
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to 24 h, or 86,400,000 ms; createLoadIntent
				// always puts 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel signal overrides the load result, even a playlist that did load,
					// and is reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(playlist, filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				// Expansion works on the playlist left by the last load or expand; if there is
				// none, the request ends as ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
				// All four ids must be supplied, because 0 is not a valid resource id and
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off here; a null filename passes this check, but
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						
						if (res != null) {
							// The expander carries over the source playlist's id, name, class
							// name, author, description, version and link.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							expander.className = playlist.className;
							
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.link = playlist.link;
								
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If a cancel arrives during expand or build, the partial result is dropped
					// and nothing is saved.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, playlist.id);
	                        return;
						}
					}

					// Null here means getResources returned null or build produced no playlist.
					if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the broadcast sets
						// currentPlaylist, so a later SAVE intent saves the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						
						broadcastPlaylistExpanded(expanded);
						
						if (saveAfterExpanding) {
							// The save sends its own SAVED or error broadcast after the EXPANDED
							// one.
							savePlaylist(expanded, saveFilename);
						}
					}
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
}
