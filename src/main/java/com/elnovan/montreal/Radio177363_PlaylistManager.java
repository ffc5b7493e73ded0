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
 * Handles playlist loading, expanding and saving.
 */
public class Radio177363_PlaylistManager extends IntentService {
	// last loaded playlist
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because CANCEL is handled on the main thread in onStartCommand, while
	 * onHandleIntent runs on the worker thread and reads these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// local intent broadcaster to broadcast results back to anything that cares
	private LocalBroadcastManager broadcaster;

	// if true, will not do any further work (i.e., stop preparing playlist)
	private volatile boolean cancelled;

    /**
     * Make a file-load intent that accepts a saved playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
		final Intent i = new Intent(LOAD, null, context, Radio177363_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero max age tells loadPlaylist to accept the file no matter when it was last modified.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads playlist from file.
	 * <p/>
	 * The playlist is only returned if it is up-to-date based on maxAgeMilliSecs.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Stored in the field instead of a local so that onStartCommand and onDestroy can cancel a
		// load in progress.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load, not its end.
				final long _now = System.currentTimeMillis();

				// load
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A modification time later than now gives a negative age, which counts as
					// stale unless the max age is zero or less.
					final long _age = _now - this.loader.timestamp;

					// only return the playlist if last modified within maxAge (any age if maxAge <= 0)
					if (maxAgeMilliSecs <= 0L
							||
							(_age >= 0 && _age <= maxAgeMilliSecs)) {
						// build the playlist from the loaded data
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Called only for a fresh playlist; a stale one is never handed to
						// AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on stale, missing, failed or cancelled loads; the status field tells which.
		return playlist;
	}

    /**
     * Records the status of the playlist that was loaded/expanded.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persisted so other components can read the status through getStatus without talking to
        // this service.
        this.saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcasts that the playlist was saved to disk.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(i);
    }

    /**
     * Saves playlist to disk.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // copy fields to a loader for writing
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // broadcast success to anything that cares
                    this.broadcastPlaylistSaved(filename);

                    // done
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached when the playlist or filename is missing or empty, or when writing threw an
        // IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Broadcasts an error to anything listening.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Stores the given status in the preferences under key.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is already in place when the
                // broadcast that follows is received.
                editor.commit();
            }
        }
    }

	/**
	 * Gets the last loaded playlist.
	 * <p/>
	 * This method does not load it, it just returns its reference.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the last loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the prefix of this service's intent actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Returns the last saved status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			rval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return rval;
	}

	/**
	 * Returns true if the playlist is in the process of expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
	    return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns true if the playlist is in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns true if the playlist is in the process of saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Creates a playlist manager.
	 */
	public Radio177363_PlaylistManager() {
		super("Radio177363_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is not cancelled while saving, so a write in progress is not interrupted when the
		// service is destroyed.
		if (!this.status.equals(PlaylistStatus.SAVING) &&
		        this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// load the playlist, and check if it was refreshed
					final Playlist playlist = this.loadPlaylist(filename, age);

					// only return the playlist if the service wasn't cancelled before it had
					// a chance to finish its work and the loader wasn't cancelled
					if (this.cancelled ||
					        (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
					} else if (playlist != null) {
					    if (playlist != null) {
	                        final Intent i = new Intent();

	                        i.setAction(BROADCAST_PLAYLIST_LOADED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);

	                        // Set before broadcasting, so receivers that call getLoadedPlaylist
	                        // get this playlist.
	                        Radio177363_PlaylistManager.loadedPlaylist = playlist;

	                        i.putExtra(EXTRA_FILENAME, filename);
	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                        broadcaster.sendBroadcast(i);
					    }

                        return;
					} else {
					    // it is either stale, not found or failed to load
                        final Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers whether the file was stale, missing or failed
                        // to load.
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);
					    return;
					}
				}
			} else if (EXPAND.equals(action)) {
	            this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Radio177363_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
    			    final String playlistId = playlist.id;
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// An empty filename turns saving off. A null filename still passes this test,
    				// and savePlaylist then reports ERROR_SAVING.
    				final boolean save = !"".equals(filename) &&
    						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				// expand
    				Playlist expandedPlaylist = null;
    				if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, playlist.id);
    					return;
    				} else if (playlist != null) {
    					final Resources resources = getResources();
    					if (resources != null) {
    						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    						this.expander.className = playlist.className;
    						if (this.expander != null) {
    							final String[] fileUrls = resources.getStringArray(filesResId);
    							final String[] titles = resources.getStringArray(titlesResId);
    							final String[] descriptions = resources.getStringArray(
    									descriptionsResId);
    							final String[] trackTypes = resources.getStringArray(trackTypesResId);
    							this.expander.description = playlist.description;
    							this.expander.author = playlist.author;
    							this.expander.category = playlist.category;
    							this.expander.artwork = playlist.artwork;

    					 		expandedPlaylist = this.expander.expand(fileUrls, titles, descriptions,
    					 		        trackTypes).build();
    						}
    				    }

    				}

    				// Cancellation takes precedence even when expand() has already returned a
    				// playlist.
    				if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, playlistId);
    				} else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
    				    AudioService.onPlaylistExpanded(expandedPlaylist);

    				    // make the expanded playlist current and tell listeners
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // This replaces the loaded playlist, so a later SAVE writes the
                            // expanded playlist.
                            Radio177363_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(i);
                        }

    				    if (save) {
                            this.savePlaylist(expandedPlaylist, filename);
    				    }
    				} else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    					this.broadcastError(null, playlistId);
    				}
				} else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Radio177363_PlaylistManager.loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// just do nothing, onStartCommand already did the work
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here, because IntentService queues intents one at a time and
		// onHandleIntent would only see it after the current work is finished.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			// if it's loading or expanding, cancel that
			if (this.loader != null) {
				// Setting the state directly is what the loader's isCancelled() checks in the
				// worker thread.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

    // preferences name, also the base of the intent actions
	private static final String PREFS_NAME = "com.elnovan.montreal.Radio177363.PlaylistManager";
    /**
     * This works only because PREFS_NAME is a compile-time constant declared above; otherwise it
     * could still be null during static initialization.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.";
    public static final String PREF_STATUS = "STATUS";

	/**
	 * Loads file in the background. Sends BROADCAST_PLAYLIST_LOADED/NOT_LOADED with the filename.
	 * Last loaded playlist available via getLoadedPlaylist.
	 * Status is recorded in prefs for status tracking; queryable via various tests similar to "isExpanding".
	 */
	public static final String LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expands the last-loaded playlist with the tracks from the string-array resources given in
	 * the extras. Last expanded playlist available via getLoadedPlaylist. Saves playlist to
	 * file if EXTRA_SAVE_AFTER_EXPANDING is set and filename is not empty. Status is recorded in
	 * prefs for status tracking; queryable via various tests similar to "isExpanding".
	 */
	public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Saves last loaded playlist to disk. Status is recorded in prefs for status tracking;
	 * queryable via various tests similar to "isSavingOrExpanding".
	 */
	public static final String SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancels any loading or expanding in progress and stops the service.
	 */
	public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** ID of the playlist concerned. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Filename of the playlist.
     *
     * <p>Action: all
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * A saved playlist older than this is treated as stale and not loaded; zero or less accepts
     * any age. Defaults to one day.
     *
     * <p>Action: LOAD
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Status is also stored in prefs, so secondary components can determine status any time.
     *
     * <p>Action: BROADCAST_ERROR, BROADCAST_PLAYLIST_NOT_LOADED.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * A broadcast that is sent when an error occurs during playlist preparation.
     * <p/>
     * Carries the status and, if known, the filename and playlist ID.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";

    /** Sent when playlist is loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when the playlist was not loaded; carries the status and the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." +
            "PLAYLIST_NOT_LOADED";

    /** Sent when playlist is expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Sent when playlist is saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}
