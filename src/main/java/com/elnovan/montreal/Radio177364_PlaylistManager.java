/*
 * Runs playlist work on a background worker one queued intent at a time, reports outcomes through
 * local broadcasts, and keeps a status in shared preferences that the static helpers read. A load
 * reads a stored playlist via a PlaylistLoader and drops it when it is too old; an expand rebuilds
 * the current playlist from four string-array resources and can then save it; a save writes the
 * current playlist to a file. Load and expand publish their result in the static loadedPlaylist,
 * which expand and save use, so a load must come first. Cancels set volatile fields from
 * onStartCommand that the worker checks.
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

public class Radio177364_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177364.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177364.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177364.PlaylistManager.action.CANCEL";
    private static final String PREFS_PREFIX = "com.elnovan.montreal.Radio177364.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    /**
     * Holds the longest allowed age of the stored playlist in milliseconds; 0 or a negative value
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177364.PlaylistManager.action.EXPAND";
    /**
     * Resource ids of four parallel string arrays for ACTION_EXPAND; each defaults to 0 when
     * absent, and the arrays reach the expander in the order files, titles, descriptions, types.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		"com.elnovan.montreal.Radio177364.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; cancelled is only ever set, never cleared, for the life of this
     * instance.
     */
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value given to setStatus, mirrored in shared preferences so readStatus can see it from
	 * another context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by every instance and caller; set by a successful load or expand, or by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

    public Radio177364_PlaylistManager() {
        super("Radio177364_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loads made through this intent skip the staleness check and use the
     * stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context parentContext, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, parentContext, Radio177364_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when loading succeeded and it is fresh enough; every other outcome
     * returns null and leaves the reason in status. The loader is kept in a field so
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return pl;
        }
        
        try {
            // Taken before load so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
                return pl;
            }
            
            // For example, now 10,000 and timestamp 4,000 give 6,000 ms, which is STALE under a
            // max age of 5,000; a timestamp later than now gives a negative age, also STALE.
            long ms = now - loader.timestamp;
            // A stored playlist older than the allowed age is not used
            if (maxAgeInMillisecs > 0L && (ms < 0L || ms > maxAgeInMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is handed to AudioService here; the static copy is stored
                // later by onHandleIntent.
                AudioService.onPlaylistLoaded(pl);
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of the general IOException handler because FileNotFoundException is a
            // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return pl;
    }

    /**
     * Reads the status last committed by setStatus in any instance, or UNKNOWN when none is
     * stored; mode 0 is MODE_PRIVATE, the same file saveStatus writes. A stored name that matches
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctxWrapper.getSharedPreferences(PREFS_PREFIX, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_PREFIX + ".";
    }
    
    /**
     * Lets other code replace the shared playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
        // broadcast and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is stored before writing; onDestroy checks it and leaves a loader that is saving
        // uncancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        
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
    
    /**
     * Updates the field and commits the same value to shared preferences, so the status outlives
     * this instance and the static readers see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void saveStatus(String prefName, PlaylistStatus status) {
        final SharedPreferences prefs = 
            this.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a reference to the service; a
     * LOADING, SAVING or EXPANDING value stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it relies on onCreate having run before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is in progress, so
        // the save can finish; a running or pending expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so load, expand and save
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true while the work runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMinutes = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeInMinutes);
                // Checked after loading because a cancel from onStartCommand may arrive while
                // loadPlaylist runs; the cancelled flag, the loader state and the state of any
                // earlier expander all count.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // After a load that was not cancelled, a null result means STALE, NOT_FOUND or
                // ERROR_LOADING, which receivers read from EXTRA_STATUS.
                if (pl == null) {
                    Intent j = new Intent();
                    j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    j.addCategory(Intent.CATEGORY_DEFAULT);
                    j.putExtra(EXTRA_STATUS, status.name());
                    j.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(j);
                } else if (pl != null) {
                    Intent j = new Intent();
                    j.setAction(BROADCAST_PLAYLIST_LOADED);
                    j.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getLoadedPlaylist sees the
                    // new playlist.
                    loadedPlaylist = pl;
                    j.putExtra(EXTRA_FILENAME, filename);
                    j.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcaster.sendBroadcast(j);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever playlist the last load or expand left in loadedPlaylist; its
                // id is kept so later errors can name it.
                final Playlist original = loadedPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = original.id;
                final int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the filename is not empty and the extra is true;
                // savePlaylist checks the filename again.
                final boolean saveAfterExpanding =
                    (!"".equals(filename)) && 
                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                            false));
                Playlist pl = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The new expander carries over the original's id, name, class name,
                        // description, author, artwork and homepage, and its tracks come from the
                        // four resource arrays.
                        expander = new Playlist.PlaylistExpander(original.id,
                                original.name);
                        expander.className = original.className;
                        if (expander != null) {
                            // Each id must name a string-array resource; getStringArray throws
                            // Resources.NotFoundException for an id, such as the default 0, that
                            // names none.
                            final String[] files = 
                                res.getStringArray(filesResId);
                            final String[] titles = 
                                res.getStringArray(titlesResId);
                            final String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                            final String[] types = 
                                    res.getStringArray(typesResId);
                            expander.description = 
                                    original.description;
                            expander.author = 
                                    original.author;
                            expander.artwork = 
                                    original.artwork;
                            expander.homepage = 
                                original.homepage;
                            pl = 
                                    expander.expand(files, titles, descriptions,
                                            types).build();
                        }
                    }
                }
                
                // A cancel that arrives while expand runs ends here with CANCELLED_EXPANDING, and
                // no playlist is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {
                    // The status, AudioService, the shared playlist and the broadcast are updated
                    // in that order, and only then does the save run, so SAVED or ERROR_SAVING
                    // follows EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);

                    Intent j = new Intent();
                    j.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    j.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    loadedPlaylist = pl;
                    
                    j.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcaster.sendBroadcast(j);

                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist for valid input; a null loadedPlaylist
                // leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super.onStartCommand and queued, and
            // onHandleIntent does nothing with it.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
