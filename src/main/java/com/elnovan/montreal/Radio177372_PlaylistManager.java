/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand sees every intent first, on the
 * main thread, so a CANCEL takes effect at once by setting a flag and cancelling the running
 * loader or expander, while the other actions wait in the queue for onHandleIntent. Each step
 * records its PlaylistStatus both in a field and in SharedPreferences, and the static is* queries
 * read the stored copy. The static current playlist links the actions: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out.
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

public class Radio177372_PlaylistManager extends IntentService {

    // The loading or expansion status of this playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The action and broadcast names below start with this string; the extra names use a different
     * prefix and do not.
     */
    public static final String ACTION_PREFIX = "com.elnovan.montreal.Radio177372.PlaylistManager.";
    /**
     * Name of the SharedPreferences file where setStatus stores the status under the key STATUS,
     * so other components and later service instances can read it through readStatus.
     */
    private static final String PREFS_NAME = "com.elnovan.montreal.Radio177372.PlaylistManager";
    private static final String TAG = "Radio177372_PlaylistManager";
    private static final String INTENT_ACTION_PREFIX = "com.elnovan.montreal.Radio177372.PlaylistManager.action.";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.elnovan.montreal.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // The type of each track
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Save the playlist after expanding?
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // If the last loaded playlist was loaded less than this many milliseconds before, do not reload.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Used when a LOAD intent has no max-age extra: 60 * 60 * 24 * 1000 = 86,400,000 ms, which
     * fits in int before it is widened to long.
     */
    private static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // One day
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.";
    /**
     * Sent with the filename and playlist id after a load; the NOT_LOADED broadcast carries the
     * filename and the resulting status instead.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for invalid input, failures and cancellations; it carries the current status name and,
     * when known, the filename or playlist id.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance: EXPAND and SAVE work on whatever LOAD,
     * EXPAND or setCurrentPlaylist last stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; broadcasts sent through it reach only receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // If we are currently fetching a playlist.
    private volatile Playlist.PlaylistLoader loader;
    // If we are currently expanding a playlist.
    private volatile Playlist.PlaylistExpander expander;
    // Was the loading or expanding of a playlist just cancelled?
    private volatile boolean cancelled;

    public Radio177372_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    static Intent createLoadIntent(final Context packageContext, final String loadFilename) {
        // Explicit intent addressed to this service; starting it queues a LOAD.
        final Intent i = new Intent(ACTION_LOAD, null, packageContext, Radio177372_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, loadFilename);
        // No age limit
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }
    /**
     * Returns null when the load is cancelled, fails, is stale or throws; the status says which.
     * On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load from another thread.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before loading, so the age is measured from the moment this load started.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Milliseconds between the start of this call and loader.timestamp; for example, a
                // timestamp 3 hours earlier gives 10,800,000, which is within the default of
                // 86,400,000, so the playlist is accepted.
                final long timeSinceLoaded = currentTime - loader.timestamp;
                // If the cache is not valid, and we have a max age requirement
                if (maxAge > 0l && (timeSinceLoaded < 0l || timeSinceLoaded > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    // Playlist is too old
                    return null;
                }
                playlist = loader.getPlaylist(this);
                // AudioService is told about the playlist before onHandleIntent makes it current
                // and broadcasts it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND; any other IOException keeps
                // ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so any context can call it without a service
     * instance; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper packageContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = packageContext.getSharedPreferences(PREFS_NAME, 0);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING at once; otherwise a
     * PlaylistLoader built from the playlist writes it, and the result is SAVED with a SAVED
     * broadcast, or ERROR_SAVING with an ERROR broadcast if an IOException occurs.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String saveAs) {
        IOException exception = null;
        if (null == currentPlaylist || null == saveAs || "".equals(saveAs)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save also goes through the loader field; onDestroy recognises the SAVING status and
        // leaves this loader alone.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, saveAs);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveAs);
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
        }
        if (exception != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the field read by broadcastError in step
     * with the stored copy read by readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (null == sharedPreferences) return;
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null == editor) return;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the broadcast names the reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistID) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read the stored status, so they reflect the last state any instance
     * recorded, even after that instance is destroyed.
     */
    static boolean isExpanding(final ContextWrapper packageContext) {
        return readStatus(packageContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also uses the loader field, so during SAVING the loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent arg0) {
        // A null intent carries no action, so it is ignored.
        if (null == arg0) {
            return;
        }
        final String action = arg0.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so isLoadingOrExpanding reports true while the
            // request runs.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            Intent intent = null;
            final String filename = arg0.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent passes 0 to turn the
            // check off.
            final long maxAge = arg0.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // If we were cancelled
            if (cancelled || (null != loader && loader.isCancelled())
                                    || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // If things went wrong.
                if (null == playlist) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
                    // last also after a failed load.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                } else {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    setCurrentPlaylist(playlist);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }
            }
            if (null != intent) {
                broadcastManager.sendBroadcast(intent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Intent intent = null;
            // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist; without
            // one it ends as ERROR_EXPANDING.
            final Playlist playlist = getCurrentPlaylist();
            String playlistID = null;
            Resources resources = null;
            if (null != playlist) {
                playlistID = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each extra names a string-array resource, and the four arrays go to the expander
            // together.
            final int filesResId = arg0.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = arg0.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = arg0.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = arg0.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveAs = arg0.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a name other than the empty string; a null name
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = ! "".equals(saveAs) && arg0.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this request ran stops it here, before any resources
            // are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (null != playlist) {
                resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id, name, class name and
                    // metadata, so only the tracks come from the resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    expander.className = playlist.className;
                    if (null != expander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // If we were canceled
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            // If things went wrong.
            if (null == expandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist before it becomes current and is broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist) {
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intent);
            }
            // The save runs after the EXPANDED broadcast, so listeners see the expansion before
            // the SAVING and SAVED steps.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveAs);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, which is the expanded one after an EXPAND.
            setStatus(PlaylistStatus.SAVING);
            final String filename = arg0.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when an intent arrives, before the worker handles it, so a
        // CANCEL can stop the request that is already running.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Prevents other tasks from running
                cancelled = true;
                if (null != loader) {
                    // The loader is marked cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
