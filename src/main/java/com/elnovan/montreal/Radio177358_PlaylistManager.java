/*
 * Runs playlist loading, saving and expansion as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so other components can poll it through
 * getStoredStatus and the is...() helpers. A static currentPlaylist holds the result of the last
 * successful load or expansion, or whatever setCurrentPlaylist stored. SAVE and EXPAND read
 * currentPlaylist, so one of those must have happened first. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks before and after loading
 * or expanding.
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

public class Radio177358_PlaylistManager extends IntentService
{
    /**
     * Private preferences file in which setStatus stores the status under KEY_STATUS, and from
     * which getStoredStatus reads it through any context.
     */
    static final String SHARED_PREFS_FILE_NAME = "com.elnovan.montreal.Radio177358.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
    /**
     * Action and broadcast names are built from getPackagePrefix() during class initialisation, so
     * they all share one prefix, while the extra keys use a separate fixed prefix.
     */
    static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the four string arrays that EXPAND reads; a missing extra gives id 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set by ACTION_CANCEL in onStartCommand and not reset anywhere in this class, so later LOAD
     * and EXPAND intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also replaces it, so it may hold a save loader rather than a
     * load loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set; broadcastError and broadcastPlaylistNotLoaded send its name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by every instance in the process and by callers of the static accessors; it changes
     * only when a load or expansion is broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper sends through this instance, so these broadcasts stay inside the
        // app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't abort the loader while a playlist is being saved:
        if (status != PlaylistStatus.SAVING)
        {
            // cancel loader:
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, even during a save that follows an
        // expansion.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public Radio177358_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Radio177358_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent sends
            // 0 instead, which turns the age check off in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            Playlist playlist = null;
            // A null or empty filename is rejected before any loader is created, so the status
            // goes straight from LOADING to ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAge);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading because a cancel can arrive from the main thread while
            // loadPlaylist runs; a late cancel discards even a good result, and currentPlaylist
            // stays as it was because only broadcastPlaylistLoaded replaces it.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
                // In the failure paths of loadPlaylist the status is NOT_FOUND, STALE or
                // ERROR_LOADING, and this broadcast carries it as EXTRA_STATUS.
                broadcastPlaylistNotLoaded(filename);
            }

        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist reports
            // ERROR_SAVING when it is null or the filename is null or empty.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist srcPlaylist = currentPlaylist;
            if (srcPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so every error broadcast below can name the source playlist.
            final String savedPlaylistId = srcPlaylist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than empty; a null filename passes this
            // test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            // A cancel that came before this intent was handled ends the expansion before any
            // resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savedPlaylistId);
                return;
            }
            else
            {
                final int filesArrayResId = filesResId;
                final Resources res = getResources();

                if (res != null)
                {
                    // A new expander replaces the shared field before any work starts, so a cancel
                    // that arrives during expand() reaches this one.
                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                    expander.className = srcPlaylist.className;
                    if (expander != null)
                    {
                        final String[] files = res.getStringArray(filesArrayResId);
                        final String[] titles = res.getStringArray(titleResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The source playlist's base name, prefix, suffix and extra are copied
                        // onto the expander before expand() and build() run on the four arrays.
                        expander.baseName = srcPlaylist.baseName;
                        expander.prefix = srcPlaylist.prefix;
                        expander.suffix = srcPlaylist.suffix;
                        expander.extra = srcPlaylist.extra;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion discards any result, and currentPlaylist stays on the
            // source playlist because only broadcastPlaylistExpanded replaces it.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savedPlaylistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told first; broadcastPlaylistExpanded then stores the playlist
                // as current before sending, so receivers that call getCurrentPlaylist see the
                // expanded one.
                AudioService.onPlaylistExpanded(playlist);

                broadcastPlaylistExpanded(playlist);

                if (shouldSave)
                {
                    // The status then moves from EXPANDED to SAVING and ends as SAVED or
                    // ERROR_SAVING, after the expansion broadcast has already gone out.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                // Reached when getResources() returned null or the expander built no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, savedPlaylistId);
            }
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel acts
            // at once instead of waiting behind a LOAD or EXPAND already running on the worker
            // thread.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // cancel loader:
                if (loader != null)
                {
                    // Unlike onDestroy, this does not check the status, so a save loader held in
                    // the field is marked cancelled too.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file through a fresh loader held in the shared field, then applies the age check.
     * It returns null on any failure; the status is already set, except when the loader was
     * cancelled, which the caller reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age counts from the start of the
                // request and not from the end of the read.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed read records ERROR_LOADING. A cancelled read is reported by the caller.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;

                final long age = now - loader.timestamp;
                // A negative age means timestamp is in the future, and this is treated as stale
                // too. For example, maxAge 86,400,000 with an age of 90,000,000 gives STALE. A
                // maxAge of 0 or less turns the check off.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, and AudioService hears of the
                // playlist before the caller broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND and not ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Both catch paths reach this point and return the playlist, which is still null.
            setStatus(newStatus);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Needs a playlist and a filename that is not empty. On success the status ends as SAVED
        // and a broadcast carries the filename; otherwise the status is ERROR_SAVING and an error
        // is broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the EXPAND path reaches this method while the status is EXPANDED;
        // SAVING is the value onDestroy checks before it leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // The loader built around the playlist replaces the shared field, so cancel and onDestroy
        // act on this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set just before sending, so receivers reading getCurrentPlaylist
            // get the loaded playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why nothing loaded from this name, such as STALE or NOT_FOUND.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastError(final String filename, final String savedPlaylistId)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always sent; the filename and playlist id are added only when they
        // are not null.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (savedPlaylistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // Writing the status on every change lets other components read it through getStoredStatus
        // without any reference to this service.
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status)
    {
        final android.content.SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp == null) return;
        final android.content.SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit() writes synchronously on the calling thread, which is the worker thread for
        // every setStatus call here.
        editor.commit();
    }

    static PlaylistStatus getStoredStatus(final ContextWrapper context)
    {
        // With no stored key the result is UNKNOWN. A stored name must match a PlaylistStatus
        // constant, since valueOf throws IllegalArgumentException otherwise.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS))
        {
            final String name = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * These helpers report the last stored status, not whether the service is running now.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent for this service with ACTION_LOAD; a max age of 0 makes loadPlaylist
        // skip the staleness check, so a file of any age loads.
        final Intent result = new Intent(Radio177358_PlaylistManager.ACTION_LOAD, null, context, Radio177358_PlaylistManager.class);
        result.putExtra(Radio177358_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Radio177358_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that SAVE and EXPAND work from without going through a load.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Called while the static action and broadcast names are initialised, so it must not depend on
     * instance state.
     */
    public static String getPackagePrefix() {
        return "com.elnovan.montreal.Radio177358.PlaylistManager.";
    }

}
