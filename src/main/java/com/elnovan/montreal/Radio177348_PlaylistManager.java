/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static currentPlaylist that later intents and other components
 * read. Each step writes its progress both to the status field and to a private SharedPreferences
 * key, so the static queries such as getStatus can see it without binding to the service. Outcomes
 * go out as local broadcasts. EXPAND and SAVE work on whatever LOAD or an earlier EXPAND stored.
 * onStartCommand runs on the main thread before intents are queued, so a CANCEL sets a volatile
 * flag and stops the active loader or expander.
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

public class Radio177348_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty; EXPAND and SAVE read it and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in a field rather than a local so onStartCommand and onDestroy can cancel the operation
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    public Radio177348_PlaylistManager() {
        super("Radio177348_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent falls back to one day (24 * 60 * 60 * 1000 =
     * 86,400,000 ms), so this intent explicitly loads files of any age.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent intent;

        intent = new Intent(
                "com.elnovan.montreal.Radio177348.PlaylistManager.action.LOAD",
                null,
                context,
                Radio177348_PlaylistManager.class);

        // Add extras
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 disables the staleness check
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader finished, the age check passed and getPlaylist
     * succeeded; every other path returns null and leaves the reason in status for the
     * PLAYLIST_NOT_LOADED broadcast. For example, with maxAgeMillis 86,400,000 and a loader
     * timestamp 90,000,000 ms before the start time, the age exceeds the limit and the result is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        long currentTime;
        Playlist playlist;
        PlaylistStatus status;

        playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {

            // Taken before loading so the age is measured from when the load started, not from
            // when it finished.
            currentTime = System.currentTimeMillis();

            loader.load(
                    Radio177348_PlaylistManager.this,
                    filename);

            // A cancelled load returns without setting a status; onHandleIntent then sees the
            // cancelled loader and records CANCELLED_LOADING.
            if (loader.isCancelled() ||
                    loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long ageMillis = currentTime - loader.timestamp;
            // A negative age, meaning a timestamp later than the start time, also counts as stale
            // when a limit is set.
            if (maxAgeMillis > 0 &&
                    (ageMillis < 0 ||
                            ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(Radio177348_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnfe) {

            // Assigns the local variable, which shadows the field; setStatus then updates the
            // field and the preference.
            status = PlaylistStatus.NOT_FOUND;

            setStatus(status);

            return playlist;

        } catch (IOException ioe) {

            ioe.printStackTrace();

            status = PlaylistStatus.ERROR_LOADING;

            setStatus(status);

            return playlist;
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query the last state written even when no
     * service instance is running; it returns UNKNOWN if nothing was stored yet. valueOf throws if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.
                        getSharedPreferences("com.elnovan.montreal.Radio177348.PlaylistManager", MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the action and broadcast names below, which continue with "action." or "broadcast.";
     * the extra keys use a different prefix without "Radio177348".
     */
    public static String getActionPrefix() {
        return "com.elnovan.montreal.Radio177348.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * with an error broadcast on IOException.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {

        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the loader field so onDestroy sees it; onDestroy skips cancelling the loader
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {

            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts and onDestroy, and the preference feeds the static queries,
     * so both are always written together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent;

        intent = new Intent();
        intent.setAction("com.elnovan.montreal.Radio177348.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

        // broadcastManager is assigned in onCreate, so broadcasts only work after the service has
        // been created.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step runs; this is
     * acceptable because callers run on the worker thread.
     */
    private void putStatus(String property, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences("com.elnovan.montreal.Radio177348.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(property, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.elnovan.montreal.Radio177348.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reflects only the last persisted status, which stays at LOADING or EXPANDING if the process
     * ends before a final status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Get an instance of the broadcast manager for sending
        // notifications to components within this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while saving, so a save in progress is allowed to run to the end
     * when the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // If still loading or pending, cancel
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() ||
                        loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If still expanding or pending, cancel
        if (expander != null &&
                (expander.isRunning() ||
                        expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; every branch sets an in-progress status first, so the static
     * queries report the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int typesResId;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] types;
        long maxAgeMillis;
        Intent broadcastIntent;
        Resources resources;
        Playlist playlist;
        boolean saveAfterExpanding;
        PlaylistStatus status;

        if (intent == null) {
            return;
        }

        // Get the action, and call the appropriate method
        action = intent.getAction();

        if ("com.elnovan.montreal.Radio177348.PlaylistManager.action.LOAD".equals(action)) {

            status = PlaylistStatus.LOADING;
            setStatus(status);

            filename =
                    intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");

            // A missing extra means a one-day limit; createLoadIntent sends 0, which turns the
            // check off.
            maxAgeMillis =
                    intent.getLongExtra(
                            "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            (long) 24 * 60 * 60 * 1000);

            // A filename is required for loading
            if (filename == null ||
                    "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Check if loading was cancelled
            if (cancelled ||
                    ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            // Broadcast whether load was successful or not.
            if (playlist == null) {

                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elnovan.montreal.Radio177348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else if (playlist != null) {

                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elnovan.montreal.Radio177348.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Becomes the source for later EXPAND and SAVE intents.
                currentPlaylist = playlist;

                broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if ("com.elnovan.montreal.Radio177348.PlaylistManager.action.EXPAND".equals(action)) {

            status = PlaylistStatus.EXPANDING;
            setStatus(status);

            resources = null;

            playlist = currentPlaylist;
            String playlistId;

            // Expanding needs a playlist that was already stored by LOAD or by an earlier EXPAND.
            if (playlist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;

            // All four resource ids must be sent; a missing one defaults to 0, and getStringArray
            // with 0 throws Resources.NotFoundException.
            filesResId =
                    intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);

            titlesResId =
                    intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);

            descriptionsResId =
                    intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            typesResId =
                    intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            filename =
                    intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");

            // A null filename passes the empty check, so a requested save then goes to
            // savePlaylist, which reports ERROR_SAVING.
            saveAfterExpanding =
                    (!"".equals(filename) &&
                            intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Check if cancelled
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if (playlist != null &&
                    (resources = getResources()) != null) {

                // The expander gets the playlist's id, name, class name and four sources, then
                // expand(...).build() produces a new playlist that replaces the local one.
                expander = new Playlist.PlaylistExpander(
                        playlist.id,
                        playlist.name);
                expander.className = playlist.className;
                if (expander != null) {

                    files = resources.getStringArray(filesResId);

                    titles = resources.getStringArray(titlesResId);

                    descriptions = resources.getStringArray(descriptionsResId);

                    types = resources.getStringArray(typesResId);

                    expander.fileSource = playlist.fileSource;
                    expander.titleSource = playlist.titleSource;
                    expander.descriptionSource = playlist.descriptionSource;
                    expander.typeSource = playlist.typeSource;
                    playlist = expander
                            .expand(files, titles, descriptions, types)
                            .build();
                } else {
                    playlist = null;
                }

            } else {

                // Nothing to expand from
                playlist = null;
            }

            // Stop processing if cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);

                return;

            } else if (playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the new playlist before receivers hear the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast playlist was expanded
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elnovan.montreal.Radio177348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaces the stored playlist, so a later SAVE writes the expanded version.
                currentPlaylist = playlist;

                broadcastIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist if requested
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

        } else if ("com.elnovan.montreal.Radio177348.PlaylistManager.action.SAVE".equals(action)) {

            // Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
            // ERROR_SAVING.
            status = PlaylistStatus.SAVING;
            setStatus(status);

            playlist = currentPlaylist;

            filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);

        } else if ("com.elnovan.montreal.Radio177348.PlaylistManager.action.CANCEL".equals(action)) {
            // NOTE: cancel is performed in onStartCommand.
        }
    }

    /**
     * Called on the main thread for each intent before it is queued, so a CANCEL can reach work
     * already running on the worker thread. The CANCEL intent is still passed to super and queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If this is a cancel request, then stop the currently
        // running playlist operation
        if (intent != null &&
                "com.elnovan.montreal.Radio177348.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                // Marks the loader cancelled so that isCancelled reports true once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
