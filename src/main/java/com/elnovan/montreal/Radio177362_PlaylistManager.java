/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept in a status field that
 * setStatus mirrors into SharedPreferences, so other components can query it through the static
 * readStatus helpers. A single static loadedPlaylist links the actions: a load or expand replaces
 * it, and expand and save read it. Cancel requests are handled in onStartCommand on the main
 * thread, which sets volatile flags that the worker thread checks between steps.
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

public class Radio177362_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177362.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177362.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.elnovan.montreal.Radio177362.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.elnovan.montreal.Radio177362.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177362.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.elnovan.montreal.Radio177362.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance. It is set only after a successful load or
     * expand, and it is the input for both expand and save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the expander currently
     * in use and can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each load and save, so a cancel always targets the loader of the latest
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status. Broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio177362_PlaylistManager() {
        super("Radio177362_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a playlist of any age. Without this extra,
     * onHandleIntent would fall back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0);
        if (settings == null || !settings.contains(PREFS_STATUS_KEY)) {
            return result;
        }
        return PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.elnovan.montreal.Radio177362.PlaylistManager.";
    }

    /**
     * Updates the field first and then persists it, so broadcasts and readStatus callers agree on
     * the value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREFS_STATUS_KEY, newStatus);
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio177362_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale data or I/O error. Status is FRESH only when a
     * playlist comes back; a cancelled loader leaves the status unchanged and a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long acceptablePlaylistAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured from the moment of the request, not from when the load
                // finished. Example: with a timestamp 1000 ms older than the request and a limit
                // of 86400000, the age is 1000 and the playlist is accepted. A timestamp later
                // than the request gives a negative age, which is rejected unless the limit is 0
                // or less.
                long requestTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Cancellation is checked before failure and leaves the status untouched;
                // onHandleIntent then sets CANCELLED_LOADING.
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long millisSinceRequest = requestTimeMillis - this.loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (acceptablePlaylistAgeMillis <= 0 || (millisSinceRequest >= 0 && millisSinceRequest <= acceptablePlaylistAgeMillis)) {
                    Playlist playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, while onHandleIntent stores it
                    // in loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with status
                // STALE.
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Status moves through SAVING to either SAVED or ERROR_SAVING, and each outcome sends exactly
     * one broadcast. A null playlist or a null or empty filename fails at once.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist being saved. Because the status is SAVING, onDestroy will
        // not mark this loader cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The current status name tells receivers which failure happened. The filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the live field, so any
     * component with a ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status2 = readStatus(cw);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status2 = readStatus(cw);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously on the worker thread, so the static readers see the new status
     * as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast method uses it, and onCreate runs before any
        // onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress and the loader is
        // pending or running. An in-progress save is therefore never interrupted here.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to 86400000 ms (24 hours).
                // createLoadIntent always sends 0 instead.
                long acceptablePlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist2 = loadPlaylist(filename, acceptablePlaylistAgeMillis);
                // Cancellation wins over any result, even a loaded playlist. An expander left over
                // from an earlier EXPAND in the same instance also counts if it was cancelled.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist2 == null) {
                    // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra(EXTRA_STATUS, this.status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(intent2);
                } else if (newPlaylist2 != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so a receiver that calls getLoadedPlaylist gets
                    // the new playlist.
                    loadedPlaylist = newPlaylist2;
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    intent3.putExtra(EXTRA_PLAYLIST_ID, newPlaylist2.id);
                    this.localBroadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the loaded one's id, name, class name and playback
                // state, plus four string-array resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = loadedPlaylist;
                Playlist savedPlaylist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSavePlaylist = false;
                    // Only an empty filename turns saving off here. A null filename passes through
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(savedPlaylistFilename)) {
                        shouldSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    boolean shouldSavePlaylist2 = shouldSavePlaylist;
                    // If a cancel arrived while this intent was queued, the method stops before
                    // any work is done.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            newPlaylist = null;
                        } else {
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // midway.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            this.expander.className = playlistToExpand.className;
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (this.expander == null) {
                                newPlaylist = null;
                            } else {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies current index, position, shuffle and repeat so the
                                // expanded playlist keeps its playback place.
                                this.expander.currentIndex = playlistToExpand.getCurrentIndex();
                                this.expander.shuffle = playlistToExpand.shuffle;
                                this.expander.currentPosition = playlistToExpand.currentPosition;
                                this.expander.repeat = playlistToExpand.repeat;
                                newPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander takes precedence over a built
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // loadedPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent4.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = newPlaylist;
                            intent4.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(intent4);
                            savedPlaylist = newPlaylist;
                        }
                        // The status goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                        // and a second broadcast follows the EXPANDED one.
                        if (shouldSavePlaylist2) {
                            savePlaylist(savedPlaylist, savedPlaylistFilename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist has been loaded.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before it is queued, so it
        // can cancel work the worker thread is doing now. stopSelf leads to onDestroy, and super
        // still queues the intent, which onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
