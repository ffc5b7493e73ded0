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
 * An {@link IntentService} subclass for loading, saving and expanding Playlists.<br/>
 * The actions this service handles are:<br/><br/>
 * - LOAD: Load a playlist file into a {@link Playlist} object.<br/>
 * - EXPAND: Expand the loaded playlist with track metadata taken from string array resources
 * whose ids are passed to the service along with the intent.<br/>
 * - SAVE: Save the loaded {@link Playlist} to a playlist file.<br/>
 * - CANCEL: Stop a running load or expansion.
 * <p/>
 * Each of the actions starts this service with a new intent, with each intent carrying 
 * different parameters.
 * The current status is stored in shared preferences, and results are sent to the Activity
 * as local broadcasts.
 */ 

public class Radio177360_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    public static final String ACTION_LOAD      = "com.elnovan.montreal.Radio177360.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE      = "com.elnovan.montreal.Radio177360.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND    = "com.elnovan.montreal.Radio177360.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL    = "com.elnovan.montreal.Radio177360.PlaylistManager.action.CANCEL";

    // Broadcasts that this service can send:
    private static final String BROADCAST_ERROR              = "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED    = "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED     = "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.elnovan.montreal.Radio177360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /* BROADCAST_PLAYLIST_NOT_LOADED - sent when a load finishes without a playlist,
     * e.g. because the file was stale, missing or unreadable. The status is sent along with it.
     */

    // Names of "extra" data in the intents this service receives and broadcasts:
    public static final String EXTRA_PLAYLIST_ID                = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                     = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME                   = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID               = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * volatile because onStartCommand() runs on the main thread and writes cancellation state,
     * while onHandleIntent() reads these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the loaded playlist outlives this service instance and is visible to callers of
     * getLoadedPlaylist() after the service stops.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand(). Once set, every later LOAD or EXPAND on
     * this instance reports cancellation. A new service instance starts with it false.
     */
    private volatile boolean cancelled;

    public Radio177360_PlaylistManager() {
        super("Radio177360_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent1 = new Intent(Radio177360_PlaylistManager.ACTION_LOAD, null, context, Radio177360_PlaylistManager.class);

        intent1.putExtra(Radio177360_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist()
        intent1.putExtra(Radio177360_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent1;
    }

    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;
        // The status is also persisted so that readStatus() and the isXxx() helpers can see it
        // from other components, even when no service instance is running.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Saves a key/status in the app's shared preferences
     * @param key The key to be used
     * @param status A PlaylistStatus to be saved under the key
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPref = getSharedPreferences("com.elnovan.montreal.Radio177360.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so a readStatus() call made after
        // setStatus() returns sees the new value.
        editor.commit();
    }

    /**
     * Flag a failure to the UI by broadcasting status details
     * @param filename The name of the file that is being loaded, saved or expanded
     * @param playlistId The ID of the loaded playlist being altered.
     **/
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at the time of the call, which the caller has normally just
        // set to an ERROR_ or CANCELLED_ value.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Put the filename and/or the playlist ID in the intent if known
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast the successful save of a playlist.
     * @param filename The filename to which the playlist was saved
     **/
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save (persist - i.e. write to the playlist file) the playlist specified
     * @param playlist The playlist to be saved
     * @param filename The file to save it to
     */
    private void savePlaylist (Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename skips the save and is reported as
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                // Falls through to the ERROR_SAVING status and error broadcast below.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the load was cancelled or failed, or when the file is stale, missing or
     * unreadable. In the cancelled case the status is left unchanged (LOADING); a failed load
     * sets ERROR_LOADING. On success, it sets FRESH and passes the playlist to AudioService
     * before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist newPlayList = null;
        this.storage = new Playlist.PlaylistLoader();
        if (storage == null) return newPlayList;
        try {
            // The time is taken before the load, so the time spent loading does not count toward
            // the age.
            long currentTimeMilliseconds = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed()) return newPlayList;

            long age = currentTimeMilliseconds - storage.timestamp;
            // Only a positive max age enables the check. A negative age (saved time later than
            // now) also counts as stale. Example: with a max age of 86,400,000 ms, a file saved 25
            // h ago has an age of 90,000,000 ms and is STALE.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
            } else {

                // The playlist age check has passed

                newPlayList = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Tell the audio service the new, loaded playlist.

                AudioService.onPlaylistLoaded(newPlayList);
            }
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }  catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlayList;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.elnovan.montreal.Radio177360.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref == null) return returnedStatus;
        String statusText = sharedPref.contains("STATUS") ?
                sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
        // valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // name.
        returnedStatus = PlaylistStatus.valueOf(statusText);
        return returnedStatus;
    }

    public static String getKeyPrefix() {
        // The shared-preferences file name followed by a dot.
        return "com.elnovan.montreal.Radio177360.PlaylistManager.";
    }

    // Accessor methods for the Playlist Manager state:

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio177360_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These helpers reflect the last persisted status, not whether a service instance is actually
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled here, so the playlist file write is left to finish.
        if (status != PlaylistStatus.SAVING &&
            storage != null &&
            (storage.isPending() || storage.isRunning())){

            // The loader checks its state, so a load in progress stops. The expander is cancelled
            // the same way below.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // tell it to stop
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); // tell it to stop
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        final String action = intent.getAction();
        final Intent intent1;
        // IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if (ACTION_LOAD.equals(action)) {

            // LOAD
            // ----

            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Radio177360_PlaylistManager.EXTRA_FILENAME);
            // Without the extra, the max age defaults to 24 h = 24 * 3600 * 1000 = 86,400,000 ms.
            // createLoadIntent() passes 0 instead.
            final long maxAgeMilliseconds = intent.getLongExtra(Radio177360_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) (24 * 1000* 3600));

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after the load returns, because a CANCEL intent can
                // arrive on the main thread while the load is running.
                if (cancelled
                        || (storage != null
                            && storage.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // no playlist id
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {

                        // Create a broadcast intent with the loaded playlist's id and its filename

                        intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast, so receivers can call
                        // getLoadedPlaylist() and get this playlist.
                        Radio177360_PlaylistManager.loadedPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(Radio177360_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(intent1);
                    }
                } else {

                    // No playlist was loaded (stale, missing or unreadable file):
                    // broadcast the status and the filename

                    intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(Radio177360_PlaylistManager.EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent1);
                    return;
                }
            } else  {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // EXPAND
            // ------

            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpandedPlaylist = Radio177360_PlaylistManager.loadedPlaylist;    // get current (unexpanded)  playlist
            if (unexpandedPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String unexpandedPlaylistId = unexpandedPlaylist.id;
            // A missing resource-id extra gives 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(Radio177360_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Radio177360_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(Radio177360_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(Radio177360_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Radio177360_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename keeps the flag, and
            // savePlaylist() then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Radio177360_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else {

                android.content.res.Resources res = getResources();
                if (res != null) {

                    // Checks done, now expand ...

                    this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    this.expander.className = unexpandedPlaylist.className;

                    if (this.expander != null) {

                        String[] fileStrings = res.getStringArray(filesResId);
                        String[] titleStrings = res.getStringArray(titlesResId);
                        String[] descStrings = res.getStringArray(descsResId);
                        String[] typeStrings = res.getStringArray(typesResId);

                        // Initialise the expander from the loaded (unexpanded) playlist
                        this.expander.currentTrack = unexpandedPlaylist.currentTrack;
                        this.expander.tracksLoaded = unexpandedPlaylist.tracksLoaded;
                        this.expander.expanding = unexpandedPlaylist.expanding;
                        this.expander.errorCount = unexpandedPlaylist.errorCount;

                        // Now do the expansion

                        playlist = this.expander.expand(fileStrings,
                                titleStrings,
                                descStrings,
                                typeStrings).build();

                    }
                }
            }

            // Checks for cancel and null expanded errors done again after expansion.

            if (expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }

            if (playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // Tell the audio service that the loaded playlist was expanded

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {

                    // Create a broadcast intent with the expanded playlist's id

                    intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio177360_PlaylistManager.loadedPlaylist = playlist;
                    intent1.putExtra(Radio177360_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(intent1);
                }

                // Save the expanded playlist if the EXPAND intent asked for it

                if (saveAfterExpanding) savePlaylist(playlist, filename);
                return;
            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {

            // SAVE
            // ----

            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Radio177360_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever playlist is currently loaded, whether it is expanded or not.
            this.savePlaylist(Radio177360_PlaylistManager.loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // CANCEL is handled in onStartCommand()

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check intent is cancel and cancel it
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand() runs on the main thread before the CANCEL intent is queued, so this
            // flag reaches a load or expansion already running on the worker thread.
            cancelled = true;

            if(storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            // Stopping the service drops the intents still queued, and onDestroy() cancels the
            // loader and expander again.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
