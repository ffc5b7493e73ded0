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
 * An {@link IntentService} subclass for handling Playlist operations in a background thread.
 * <p>
 * The LOAD operation loads a playlist file, the EXPAND operation expands the last-loaded
 * playlist with string-array resources named in the intent, and the SAVE operation saves the
 * current playlist to the file system.
 * <p>
 * The CANCEL operation (sent with startService()) cancels the current operation.
 * <p>
 * When done:
 * <ul>
 * <li>The current playlist is kept in a class static member variable.</li>
 * <li>A Local Broadcast (NOT a regular Broadcast) reports either success or the error.</li>
 * </ul>
 */

public class Radio177345_PlaylistManager extends IntentService {
    /**
     * Created in onCreate(), so every broadcast helper assumes onCreate() has already run.
     */
    private LocalBroadcastManager broadcastManager;

    // Actions handled by this service...
    public static final String ACTION_LOAD = "com.elnovan.montreal.Radio177345.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177345.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elnovan.montreal.Radio177345.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177345.PlaylistManager.action.CANCEL";

    // ...which send these messages back upon completion via LocalBroadcast Broadcasts...
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.ERROR";

    // ...which contain these extras.
    private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and touch these
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Default maximum age of a playlist file on disk when loading
    public static final long ONE_DAY_MILLISEC = 86400000L;

    // Status is maintained in a member variable...
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ...and is ALSO written into Shared Preferences so other classes can examine it too.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String statusValue = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    // If the service has been cancelled, this flag will be set so the service can exit...
    private volatile boolean cancelled;

    // The last loaded or expanded playlist
    private static Playlist currentPlaylist;

    /** Shared Preferences name */
    private static final String PREFERENCE_PREFIX = "com.elnovan.montreal.Radio177345.PlaylistManager";
    /**
     * The trailing dot is added here only; the preference file itself is opened with
     * PREFERENCE_PREFIX without the dot.
     */
    public static String getPreferencePrefix() { return PREFERENCE_PREFIX + "."; }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public Radio177345_PlaylistManager() {
        super("Radio177345_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file whatever its age.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        // Age 0 turns the staleness check off in loadPlaylist(), so a file of any age is loaded.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // The time is taken before the file is opened, so slow opening does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load( this, filename);

                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {

                    // Negative age means the file timestamp is in the future; with a positive
                    // limit such a file counts as STALE, just like an old one. For example, a
                    // limit of 86400000 and an age of 90000000 gives STALE.
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillisec > 0) && (age < 0 || age > maxAgeMillisec)) {
                        // A stale file returns null, which the caller reports as
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH after load() returns, even if load() gives null;
                        // the caller then sends NOT_LOADED with status FRESH.
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService of the loaded playlist.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Null if the loader was cancelled or failed, the file was stale, or an exception was
            // caught.
            return p;
        }
        return null;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or empty filename skips saving and falls through to the ERROR_SAVING
        // broadcast.
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save( this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Send local broadcast so caller is notified that playlist has been saved...
                broadcastPlaylistSaved(filename);
                // Returning here skips the error broadcast below, which only failures should
                // reach.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Invalid arguments or an I/O error end up here...

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private void
    broadcastError(String filename, String playlistId) {
        // Tell the client that the operation failed...
        Intent intent = new Intent();

        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The extra is the status at the time of sending, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Internal broadcast...
        broadcastManager.sendBroadcast(intent);
    }

    private void
    broadcastPlaylistSaved(String filename) {
        // Tell the client that the list was saved...
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes synchronously, so the value is already stored when readStatus()
                // runs in another component.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Status is maintained in a local member variable AND in shared preferences...
        writeStatus("STATUS", status);
    }

    // Returns true if currently expanding...
    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the stored preference, not the member, so they work without a service
        // instance, though a status left by a killed service stays in place.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    // Returns true if either loading OR expanding...
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                (status == PlaylistStatus.EXPANDING));
    }

    // Returns true if either saving OR expanding...
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished loader unless a save is in progress.

        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel an unfinished expander as well.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Performs the following operations:
     *
     * ACTION_LOAD: Loads the playlist file named in the intent.
     * ACTION_EXPAND: Expands the last-loaded playlist (if there is one) using the string-array
     *                resources named in the intent, optionally saving the result.
     * ACTION_SAVE: Saves the current playlist to the file named in the intent.
     * If the intent does not match any of the supported actions, does nothing.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISEC); // 1 day by default

                // An empty or missing filename gives ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {

                    Playlist p = loadPlaylist(filename, maxAgeMillisec);

                    // A cancel that arrives during the load discards its result, even if loading
                    // succeeded.
                    if (!cancelled &&
                            (playlistLoader == null ||
                                    !playlistLoader.isCancelled()) &&
                            (playlistExpander == null ||
                                    !playlistExpander.isCancelled())) {

                        if (p != null) {
                            // Send local broadcast so caller is notified that playlist has been
                            // loaded...
                            if (p != null) {
                                Intent localBroadcast = new Intent();

                                localBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced only on success; failed or
                                // cancelled loads keep the previous one.
                                currentPlaylist = p;
                                localBroadcast.putExtra(EXTRA_FILENAME, filename);
                                localBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(localBroadcast);
                            }
                        }
                        else {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status set in loadPlaylist (STALE, NOT_FOUND,
                            // ERROR_LOADING) so receivers can tell why.
                            errorBroadcast.putExtra(EXTRA_STATUS, status.name());
                            errorBroadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast( errorBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only after a successful LOAD or setCurrentPlaylist() has provided a
                // playlist.
                Playlist original = currentPlaylist;
                if (original != null) {
                    // Keep the id for the broadcasts sent on cancellation or failure...

                    final String plName = original.id;

                    // A resource id of 0 makes getStringArray throw Resources.NotFoundException,
                    // so the caller must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still allows saving here; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveFlag = (("".equals(filename) ) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null; // this will be the new playlist if the expand works...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    original.id,
                                    original.name);
                            playlistExpander.className = original.className;

                            if (playlistExpander != null) {
                                String[] tmpFiles =
                                        res.getStringArray(filesResId);
                                String[] tmpTitles =
                                        res.getStringArray(titlesResId);
                                String[] tmpDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] tmpTrackTypes =
                                        res.getStringArray(trackTypesResId);

                                // Carry the original playlist's settings over.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copied before expand() so the new playlist keeps the original's
                                // type, source, mode and flags.
                                expander.type = original.type;
                                expander.source = original.source;
                                expander.mode = original.mode;
                                expander.flags = original.flags;

                                playlist = expander.expand(
                                        tmpFiles, tmpTitles, tmpDescriptions, tmpTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a playlist produced after the cancel is
                    // discarded and the current playlist is left as it was.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, plName);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService of the expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        // Send local broadcast so caller is notified that playlist has been
                        // expanded...
                        if (playlist != null) {
                            Intent localBroadcast = new Intent();

                            localBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the current one before it is saved, so
                            // a later SAVE also writes it.
                            currentPlaylist = playlist;
                            localBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localBroadcast);
                        }

                        if (saveFlag) {
                            // Save the expanded playlist as requested.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set before savePlaylist so onDestroy already sees SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int
    onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Runs on the main thread before the intent is queued, so it can reach a load or
                // expansion already running on the worker thread.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() triggers onDestroy, which also cancels the loader unless a save is
                // running; intents still queued are not handled.
                stopSelf();
            }
        }

        // Still passes ACTION_CANCEL to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
