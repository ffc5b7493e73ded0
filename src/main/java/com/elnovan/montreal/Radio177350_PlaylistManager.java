package com.elnovan.montreal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177350_PlaylistManager extends IntentService {

    /** action for loading a playlist */
    private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177350.PlaylistManager.action.LOAD";
    /** action for expanding the current playlist */
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177350.PlaylistManager.action.EXPAND";
    /** action for saving the current playlist */
    private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177350.PlaylistManager.action.SAVE";
    /** action for cancelling the running operation */
    private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177350.PlaylistManager.action.CANCEL";

    /** parameter for retrieving the intent extra indicating the name of the playlist file */
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    /** parameter for retrieving the intent extra indicating the ID of the playlist */
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    /** parameter for retrieving the intent extra indicating the maximum age, in milliseconds,
     *  for a playlist to not be considered stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** parameter for retrieving the intent extra indicating the event had some status information */
    private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    /** parameter for retrieving the intent extra indicating the resource ID of
     *  an array containing the URIs of content files to use to create expanded track items
     */
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    /** parameter for retrieving the intent extra indicating the resource ID of
     *  an array containing the titles of expanded track items
     */
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    /** parameter for retrieving the intent extra indicating the resource ID of
     *  an array containing the descriptions of expanded track items
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** parameter for retrieving the intent extra indicating the resource ID of
     *  an array containing the track types of expanded track items
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** parameter for retrieving the intent extra indicating whether the playlist should be saved
     *  after expanding
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts are in-process only and
     * never leave the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; this copy is what broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and never reset, so once set every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on every load or save so a cancel request can reach whichever loader is running at
     * that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // The current playlist.
    private static Playlist currentPlaylist;

    /**
     * Creates an instance of the playlist manager.
     */
    public Radio177350_PlaylistManager() {

        // The name labels the worker thread; IntentService handles queued intents one at a time on
        // it.
        super("Radio177350_PlaylistManager");

    }

    /**
     * Creates an intent for loading a playlist file.
     *
     * @param context the context
     * @param filename the path of the file
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177350_PlaylistManager.class);
        intent.putExtra(Radio177350_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns the age check off, so a load started this way accepts a playlist of any age;
        // without this extra the handler would fall back to one day.
        intent.putExtra(Radio177350_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Gets the playlist manager's action prefix.
     *
     * @return the prefix
     */
    public static String getActionPrefix() {

        // Every broadcast action is this prefix plus a "broadcast." suffix, so receivers must
        // build their filters from the same string.
        return "com.elnovan.montreal.Radio177350.PlaylistManager.";

    }

    /**
     * Sets a reference to the current playlist.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Static, so the playlist outlives this service instance and is shared with callers in the
        // same process.
        currentPlaylist = playlist;

    }

    /**
     * Gets a reference to the current playlist.
     *
     * @return the current playlist, or NULL if there is no playlist
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Gets if the playlist manager is currently expanding a playlist.
     *
     * @param contextWrapper the context wrapper
     * @return TRUE: expanding; FALSE: not expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // Reads the persisted status rather than the instance field, so it works when no service
        // instance is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

    }

    /**
     * Gets if the playlist manager is currently loading or expanding a playlist.
     *
     * @param contextWrapper the context wrapper
     * @return TRUE: loading or expanding; FALSE: neither loading nor expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * Gets if the playlist manager is currently saving or expanding a playlist.
     *
     * @param contextWrapper the context wrapper
     * @return TRUE: saving or expanding; FALSE: neither saving nor expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * Reads the latest status from shared preferences
     *
     * @param contextWrapper the context wrapper
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and key as saveStatus; the two must stay in step or readers will see UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.elnovan.montreal.Radio177350.PlaylistManager",
                MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            // valueOf throws IllegalArgumentException if the stored name is not a constant, for
            // example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    /**
     * Saves a status to shared preferences.
     *
     * @param key the key
     * @param value the status
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.elnovan.montreal.Radio177350.PlaylistManager",
                MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString(key, value.name());
                // commit() writes synchronously, so a reader in another component sees the new
                // status as soon as this returns.
                editor.commit();

            }

        }

    }

    /**
     * Sets & writes the status.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);

    }

    /**
     * Loads a playlist from the file system.
     *
     * @param filename the name of the file which contains the playlist
     * @param maxAgeMillis the maximum number of milliseconds since the playlist was last saved
     *                     (set to zero to disable checking the time)
     * @return the loaded playlist, or NULL if the playlist didn't load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        long millisSinceLastSaved;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the load so time spent reading the file does not count toward the
                // playlist's age.
                millisSinceLastSaved = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: now 10,000 and saved at 4,000 gives an age of 6,000 ms, which
                    // passes a limit of 86,400,000 (one day).
                    millisSinceLastSaved = millisSinceLastSaved - loader.timestamp;

                    // A negative age means the save time is in the future, as after a clock
                    // change, and is treated as stale unless the check is disabled.
                    if (maxAgeMillis <= 0
                            || (millisSinceLastSaved >= 0 && millisSinceLastSaved <= maxAgeMillis)) {

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Let AudioService know about the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * If the datastruct passed into it is not null,
     * saves the playlist to the file system.
     *
     * @param playlist the playlist
     * @param filename the name of the file which contains the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        // Null or empty input falls through to the error branch below, so the caller always gets a
        // saved or error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {

                // Returns with status left at SAVING and sends no broadcast.
                return;

            }

            try {

                loader.save(this, filename);
                saved = true;

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        if (saved) {

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    /**
     * Broadcasts a message to indicate that a playlist was saved.
     *
     * @param filename the name of the presumably-saved playlist file
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio177350_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Broadcasts a message to indicate that an error occurred.
     *
     * @param filename (optional) the filename of the playlist that was being loaded,
     *                 saved, or expanded
     * @param playlistId (optional) the playlist's unique identifier
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field as last set, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Initializes the broadcast manager.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Marks a running load (but not a save) as cancelled, and cancels a running expansion.
     */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file is not left half-written; loads and
        // expansions are stopped.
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

    /**
     * Executes a method based on the given intent.
     *
     * @param intent the intent to execute
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) {

                // Persisted first so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked before the result, so a cancel wins even if a playlist was loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent newIntent = new Intent();
                            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;

                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);

                        }

                    } else {

                        // Not loaded; report the status.
                        Intent newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist;
                        // a load that failed without an exception also gives ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(Radio177350_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local so a setCurrentPlaylist call from another thread cannot change
                // the base mid-expansion.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {

                    String playlistId = basePlaylist.id;

                    // A missing resource ID defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving can be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {

                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    }

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            expander.className = basePlaylist.className;

                            if (expander != null) {

                                expander.title = basePlaylist.title;
                                expander.annotation = basePlaylist.annotation;
                                expander.creator = basePlaylist.creator;
                                expander.info = basePlaylist.info;

                                playlist = expander.expand(
                                        resources.getStringArray(filesResourceId),
                                        resources.getStringArray(titlesResourceId),
                                        resources.getStringArray(descriptionsResourceId),
                                        resources.getStringArray(trackTypesResourceId)).build();

                            }

                        }

                    }

                    // The expander's own cancel flag takes priority over a built playlist, so a
                    // late cancel discards the result.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Let AudioService know about the expansion before broadcasting it.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (playlist != null) {

                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        }

                        broadcastManager.sendBroadcast(newIntent);

                        if (saveAfterExpanding) {

                            // Runs after the EXPANDED broadcast, so the status moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // setStatus is set again inside savePlaylist; the early call here marks SAVING
                // even for null or empty input.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Do nothing.  onStartCommand() is responsible for responding to cancel events.

            }

        }

    }

    /**
     * Handles cancel requests at once, then passes the command on.
     *
     * @param intent the command
     * @param flags the start flags
     * @param startId the start identifier
     * @return the result of calling super().onStartCommand()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancellation actions are handled here.  All others are handled in onHandleIntent().
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // Handled on the main thread because the worker thread is busy with the running
                // intent; waiting in the queue would make cancel useless.
                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (expander != null) {

                    expander.cancel();

                }

                // Stops the service once the queued intents finish; onDestroy then cancels the
                // loader and expander again.
                stopSelf();

            }

        }

        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }

}
