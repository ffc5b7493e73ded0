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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio177341_PlaylistManager extends IntentService
{
    // File name of the playlist
    public static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    // ID of the playlist
    public static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    // Name of a PlaylistStatus, sent with "not loaded" and error broadcasts
    public static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";

    // Flag indicating whether the playlist should be saved to a file after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Oldest accepted save age in milliseconds; zero or negative accepts a file of any age, and
     * when absent, onHandleIntent falls back to one day (86400000).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource nos. of the expanded list of file URLs, track titles, descriptions, and track types
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Action strings use the "Radio177341" prefix, unlike the extras above, so receivers must
     * match these exact values.
     */
    private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177341.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177341.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177341.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177341.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Shared preferences file that holds the status, so other components can read it through
     * getStatus() without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_SP = "com.elnovan.montreal.Radio177341.PlaylistManager";
    private static final String MANAGER_STATUS_KEY = "STATUS";

    // Whether loading/expansion has been cancelled
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and read by onStartCommand() on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status; // Current status
    // Copy of the current playlist
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService needs a worker thread name passed to its constructor; the status starts as
     * UNKNOWN until the first intent is handled.
     */
    public Radio177341_PlaylistManager()
    {
        super("Radio177341_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create an intent to load the given playlist
     *
     * @param context  A Context
     * @param filename Filename of the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent theIntent = new Intent(ACTION_LOAD, null, context, Radio177341_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        // Intents built here always skip the age check; only intents carrying no such extra get
        // the one-day default.
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return theIntent;
    }

    /**
     * Gets the status stored in the shared preferences
     *
     * @param context - A ContextWrapper
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // An absent key or missing preferences yields UNKNOWN; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistMgrSP = context.getSharedPreferences(PLAYLIST_MANAGER_SP, Context.MODE_PRIVATE);
        if ((playlistMgrSP != null) && playlistMgrSP.contains(MANAGER_STATUS_KEY))
        {
            theStatus = PlaylistStatus.valueOf(playlistMgrSP.getString(MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return (theStatus);
    }

    /**
     * Broadcast action prefix
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_SP + ".";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist - A Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Saves the given playlist with the given (local) filename
    private void savePlaylist(Playlist playlist, String savedFilename)
    {
        // A null or empty filename or a null playlist falls through to the ERROR_SAVING broadcast
        // below.
        boolean noFile = ((savedFilename == null) || ("".equals(savedFilename)));
        if ((playlist != null) && (!noFile))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through loadTask, so onDestroy() relies on the SAVING status, not on
            // the task type, to avoid cancelling a write.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null)
            {
                IOException failure = null;
                try
                {
                    loadTask.save(this, savedFilename);
                }
                catch (IOException e)
                {
                    failure = e;
                    e.printStackTrace();
                }

                // Status is stored before broadcasting, so a receiver that calls getStatus()
                // already sees SAVED or ERROR_SAVING.
                setStatus((failure == null) ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
                if (failure == null)
                {
                    broadcastPlaylistSaved(savedFilename);
                }
                else
                {
                    broadcastError(savedFilename, null);
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedFilename, null);
    }

    // Stores the current status in a private variable and in the shared preferences for use by other objects
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(MANAGER_STATUS_KEY, status);
    }

    // Utility method to put a status in the shared preferences
    private void putStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences playlistMgrSP = getSharedPreferences(PLAYLIST_MANAGER_SP, Context.MODE_PRIVATE);
        if (playlistMgrSP != null)
        {
            SharedPreferences.Editor editor = playlistMgrSP.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    // Makes the given playlist current and broadcasts that it was loaded from a local file
    private void broadcastPlaylistLoaded(Playlist playlist, String savedFilename)
    {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null)
        {
            // The static currentPlaylist is replaced only when a non-null playlist arrives; a null
            // playlist sends nothing at all.
            currentPlaylist = playlist;
            theIntent.putExtra(EXTRA_FILENAME, savedFilename);
            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(theIntent);
        }
    }

    // Broadcasts a message that a playlist was saved to a local file
    private void broadcastPlaylistSaved(String savedFilename)
    {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FILENAME, savedFilename);

        localBroadcastManager.sendBroadcast(theIntent);
    }

    // Broadcasts a message that a playlist was not loaded from a local file
    private void broadcastPlaylistNotLoaded(String filename, String playlistId)
    {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist(), such as STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        theIntent.putExtra(EXTRA_STATUS, status.name());
        theIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(theIntent);
    }

    // Broadcasts a message that an error occurred
    private void broadcastError(String filename, String playlistId)
    {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_ERROR);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            theIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(theIntent);
    }

    // Makes the expanded playlist current and broadcasts that it expanded successfully
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null)
        {
            currentPlaylist = playlist;
            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(theIntent);
        }
    }

    /**
     * Returns a reference to the currently loaded/expanded playlist
     * (can be null)
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Indicates whether we are currently expanding a playlist
     *
     * @return boolean True if expanding a playlist, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether we are currently loading/expanding a playlist
     *
     * @param context - A ContextWrapper
     * @return boolean True if loading/expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus theStatus = getStatus(context);
        return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether we are currently saving/expanding a playlist
     *
     * @return boolean True if saving/expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus theStatus = getStatus(context);
        return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the current load task if we are not saving and the task is still active
        if ((status != PlaylistStatus.SAVING) && (loadTask != null))
        {
            if ((loadTask.isRunning()) || (loadTask.isPending()))
            {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expandTask != null) && ((expandTask.isRunning()) || (expandTask.isPending())))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; zero or negative disables the age
                // check in loadPlaylist().
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING); // Fail the load
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading, since a cancel from onStartCommand() can
                // arrive while readFile() is running.
                if ((cancelled) ||
                    (loadTask != null) && (loadTask.isCancelled()) ||
                    (expandTask != null) && (expandTask.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        broadcastPlaylistNotLoaded(filename, null);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist playlistNew = null;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // A missing extra gives resource ID 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as present here; savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    boolean hasFilename = (!"".equals(filename));
                    boolean shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean shouldSaveExpanded = (hasFilename && (shouldSave));
                    // The cancelled flag never resets once set, so every later expand on this
                    // instance reports CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            expandTask.className = playlist.className;
                            if (expandTask != null)
                            {
                                expandTask.startTime = playlist.startTime;
                                expandTask.endTime = playlist.endTime;
                                expandTask.interval = playlist.interval;
                                expandTask.expandBy = playlist.expandBy;
                                final String[] trackFiles = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistNew = expandTask.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build() because cancel() may arrive from the main thread while
                    // tracks are being added.
                    if ((expandTask != null) && (expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlistNew != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, as does the broadcast below.
                        AudioService.onPlaylistExpanded(playlistNew);

                        if (playlistNew != null)
                        {
                            broadcastPlaylistExpanded(playlistNew);
                        }

                        // Save the expanded playlist to a file if requested
                        if (shouldSaveExpanded)
                        {
                            savePlaylist(playlistNew, filename);
                        }
                    }
                    else // (playlistNew == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
                else // (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread before the intent is queued, so a cancel takes effect
                // during the current task instead of waiting behind it in the queue.
                cancelled = true;
                if (loadTask != null)
                {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                // The cancel intent still reaches onHandleIntent through super, where it does
                // nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads the playlist from the given file and returns it.
    // Returns null if it is stale, an error has occurred or loading was cancelled.
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null)
        {
            try
            {
                // Time at which loading started
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                if ((loadTask.isCancelled()) || (loadTask.hasFailed()))
                {
                    // Cancellation is reported by the caller; a failure is recorded here
                    if (loadTask.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long ageInMillis = (currentTime - loadTask.timestamp);
                    // A negative age means a save time in the future and counts as stale unless
                    // the age check is disabled.
                    if ((maxAgeMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeMillis)))
                    {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

}
