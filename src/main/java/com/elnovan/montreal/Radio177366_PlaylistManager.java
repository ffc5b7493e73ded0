/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a saved playlist, rejects it if it
 * is too old, and makes it the shared currentPlaylist. An EXPAND builds a larger playlist from
 * currentPlaylist plus four string array resources, replaces currentPlaylist with it and can save
 * it. A SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static readStatus helpers can check progress from any context.
 * A CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177366_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PREFIX = "com.elnovan.montreal.Radio177366.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // Maximum age of a saved playlist; an older one is treated as stale and not loaded.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // String array resource with the files of the expanded playlist.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // String array resource with the titles.
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // String array resource with the descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // String array resource with the track types.
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Every broadcast action below starts with this prefix, and getPrefix hands it to other
     * classes.
     */
    private static final String BROADCAST_PREFIX = "com.elnovan.montreal.Radio177366.PlaylistManager.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Carries the id of the playlist that a loaded, expanded or error broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Name of the preferences file that writeStatus writes and readStatus reads.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.elnovan.montreal.Radio177366.PlaylistManager";
    /**
     * Read only when EXTRA_FILENAME is not empty; see the EXPAND branch of onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";
    /**
     * Shared by every instance in the process: a successful load or expand sets it, expand and
     * save read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The status of the current load, expand or save operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Used for both loading and saving; each operation replaces it with a new loader, so a cancel
     * reaches only the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Set when a cancel request arrives.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it,
     * so broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio177366_PlaylistManager() {
        super("Radio177366_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
     * would default to 24 hours.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be loaded, the load
     * was cancelled or failed, or the saved playlist is older than maxAgeMillis (when positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) return playlist;

        try {
            // The time is taken before load, so the age counts from the start of loading.
            long dateNow = System.currentTimeMillis();
            // After the call, the loader's cancelled and failed flags are checked before any of
            // its data is used.
            this.playlistStore.load(this, filename);
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                setStatus(this.playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with maxAgeMillis 86400000 and a playlist saved 25 hours earlier, the age
            // is 90000000 and the result is STALE; a timestamp in the future gives a negative age
            // and is STALE too.
            long playlistAge = dateNow - this.playlistStore.timestamp;
            if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // AudioService is told about the playlist here, before onHandleIntent stores it as
            // currentPlaylist and broadcasts it.
            playlist = this.playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Reads the last status stored by setStatus.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored
        // enum name back into a status. It reads preferences, not the service fields, so it works
        // from any context.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return BROADCAST_PREFIX;
    }

    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * Saves the playlist to the given file. Without a filename nothing can be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast that carries
        // the filename if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) return;

        try {
            // On success the status goes from SAVING to SAVED before the saved broadcast; an
            // IOException ends in ERROR_SAVING instead.
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Expands the current playlist with the string arrays of the given resources and
     * optionally saves the result.
     */
    private void expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding, String filename) {
        Playlist result = null;

        // The static reference is read once here, so the rest of the method uses one playlist even
        // if currentPlaylist changes meanwhile.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Kept for the error broadcasts below, which name the playlist by this id.
        String playlistId = playlist.id;

        // A CANCEL that came in earlier stops the expansion before any resources are read.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else {
            Resources resources = getResources();
            if (resources != null) {
                // The expander starts from the current playlist's id, name and class name, and
                // below gets its creator, annotation, info and image, so the expanded playlist
                // keeps that metadata.
                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                this.playlistExpander.className = playlist.className;
                if (this.playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] genres_or_trackTypes = resources.getStringArray(trackTypesResId);

                    this.playlistExpander.creator = playlist.creator;
                    this.playlistExpander.annotation = playlist.annotation;
                    this.playlistExpander.info = playlist.info;
                    this.playlistExpander.image = playlist.image;

                    // The arrays go in a fixed order: files, titles, descriptions, track types.
                    result = this.playlistExpander.expand(files, titles, descriptions, genres_or_trackTypes).build();
                }
            }
        }

        // The expander's own cancel flag, set by onStartCommand or onDestroy during the expand,
        // wins over the result, so a cancelled run ends as CANCELLED_EXPANDING even if build
        // returned a playlist.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        // A null result, including the case where getResources gave nothing, ends as
        // ERROR_EXPANDING.
        if (result == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        // The playlist was expanded: set the status and notify the AudioService.
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist; currentPlaylist is replaced by the result
        // below.
        AudioService.onPlaylistExpanded(result);
        
        // currentPlaylist is replaced before the broadcast, so a receiver that calls
        // getCurrentPlaylist gets the expanded playlist.
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = result;
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(intent);
        }

        // The expanded result is what gets saved, under the filename from the intent.
        if (saveAfterExpanding) {
            savePlaylist(result, filename);
        }
    }

    /**
     * Keeps the field and the preference in step. broadcastError reads the field, so setStatus
     * must run before each error broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(PLAYLIST_STATUS_PREF_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(Radio177366_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last recorded stage even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled, and
        // a pending or running expansion is cancelled, before the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
            // it while the request runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age defaults to 24 hours, which is 86400000 ms.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancel flag wins over the load result, so a cancelled load is sent as an error
            // broadcast with CANCELLED_LOADING.
            if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes currentPlaylist before the broadcast, so receivers
                // can fetch it.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Missing resource ids stay 0, and saveAfterExpanding stays false unless the extra
            // says otherwise.
            int filesResID = 0;
            int titlesResID = 0;
            int descriptionsResID = 0;
            int trackTypesResID = 0;
            boolean saveAfterExpanding = false;
            String filename = null;
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResID);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResID);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename keeps saveAfterExpanding false. A null one does not, and if the
            // flag is set, savePlaylist then fails with ERROR_SAVING.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

            this.expandPlaylist(filesResID, titlesResID, descriptionsResID, trackTypesResID, saveAfterExpanding, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE works on whatever currentPlaylist holds; if it holds nothing, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;
            this.savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, before IntentService queues the intent,
        // because the worker thread may still be busy with the request being cancelled; the queued
        // CANCEL then matches no branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null)
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            // Asks the service to stop; onDestroy then also cancels any work still pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
