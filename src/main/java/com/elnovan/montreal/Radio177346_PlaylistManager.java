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
 * @brief This service runs on its own background thread. It is responsible for creating a
 *        <code>Playlist</code> object either by loading it from a configuration file or by
 *        programmatically creating it from string array resources, and for saving it to a file.
 * 
 */
public class Radio177346_PlaylistManager extends IntentService {

    public Radio177346_PlaylistManager() {
        // Set the name just to make debugging easier
        super("Radio177346_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and mark the loader
     * cancelled while onHandleIntent() uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set once a cancel arrives and never reset, so every later load or expand in this instance
     * reports cancelled until the service is recreated.
     */
    private volatile boolean cancelled;

    /**
     * Not the preferences file this class uses: it carries a trailing dot that PREFS_NAME lacks.
     */
    public static String getPrefsName() {
        return "com.elnovan.montreal.Radio177346.PlaylistManager.";
    }

    // Shared preferences holding the current status
    private static final String PREFS_NAME = "com.elnovan.montreal.Radio177346.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // Broadcasts sent by this service, for use in Intent filters

    static final String ACTION_PLAYLIST_LOADED =
            "com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED =
            "com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_PLAYLIST_SAVED =
            "com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String ACTION_ERROR =
            "com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.ERROR";

    // Extras for broadcasts
    // EXTRA_FILENAME is also used for intents telling the service what to do

    static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";

    static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";

    // Actions for intents telling the service what to do

    static final String ACTION_LOAD = "com.elnovan.montreal.Radio177346.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177346.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "com.elnovan.montreal.Radio177346.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177346.PlaylistManager.action.CANCEL";

    // Extras for intents telling the service what to do

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // When this extra is set to true, the service will save the expanded playlist to the file
    // specified with EXTRA_FILENAME.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Kept in memory so onDestroy() can see a save in progress; setStatus() mirrors it to shared
     * preferences for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Get access to a broadcast manager to use to send information back to interested objects
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Show that we are loading
                setStatus(PlaylistStatus.LOADING);

                // Expect to be called with a file name specifying where to get the playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age of the playlist file. Defaults to 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        android.text.format.DateUtils.DAY_IN_MILLIS);

                // An empty or missing file name ends the load with ERROR_LOADING and an error
                // broadcast carrying no file name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, since a cancel can arrive on the main thread
                // while the file is being read.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // See if the user canceled the download
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // Don't do anything
                }

                // Send broadcast with file name and playlist ID
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // The playlist file was missing, too old or could not be loaded; the status
                    // sent along tells which.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Need to update view so user knows we are expanding the Playlist
                setStatus(PlaylistStatus.EXPANDING);

                // This is the playlist we are going to expand and save, if the user wants us to
                // save it
                Playlist playlist = loadedPlaylist;

                // The ID goes with every error broadcast below, so receivers can tell which
                // playlist failed.
                String localPlaylistID = null;
                if (playlist != null) {
                    localPlaylistID = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Expecting to be called with resource IDs for the arrays to be used when
                // expanding the playlist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file name is reported as an error by savePlaylist().
                final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylistID);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        expander.className = playlist.className;
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that lands during expand() wins over a built result, so a playlist
                // expanded at the last moment is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylistID);
                } else if (expandedPlaylist != null) {
                    // Successfully expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        broadcastExpanded(expandedPlaylist);
                    }
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded; savePlaylist() reports an
                // error when there is none.
                Playlist playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Updates the in-memory status and the stored one together, so readStatus() callers see the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // Use a shared preference in a private mode to store the current status, so clients
        // can ask for it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a client reading the status right after a
                // broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the status set here
     * tells which, and broadcastNotLoaded() passes it on.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                    result = null;
                } else {
                    // A maximum age of 0 or less disables the age check
                    long expiration = loadStart - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (expiration < 0 || expiration > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so catch it first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so a cancel arriving during the write sets state
            // on the writer instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Save did not go so well
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop the loader and the expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a busy loader, unless the PlaylistManager is saving a playlist.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel a busy expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Let our superclass do its clean-up
        super.onDestroy();
    }

    /**
     * Also makes this playlist the one shared by getPlaylist() and used by later expand and save
     * requests.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Depending on which type of broadcast we are sending, we could have a filename and/or a
        // playlist ID, so only add those if they are not null.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // The last loaded or expanded playlist

    private static Playlist loadedPlaylist;

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that no longer matches a
     * PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds a load request that accepts the stored file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Radio177346_PlaylistManager.ACTION_LOAD, null, context,
                Radio177346_PlaylistManager.class);
    
        // Make the data-file name part of the intent
        result.putExtra(Radio177346_PlaylistManager.EXTRA_FILENAME, filename);
        
        // A maximum age of 0 turns off the age check, so a file of any age is loaded.
        result.putExtra(Radio177346_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }
}
