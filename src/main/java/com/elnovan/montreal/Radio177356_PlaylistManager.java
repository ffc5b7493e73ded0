/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, driven by LOAD,
 * SAVE, EXPAND and CANCEL actions. Every step records a PlaylistStatus in a volatile field and
 * also in private SharedPreferences under "STATUS". The static helpers getStatus, isExpanding and
 * the others read that stored copy, so they work from any ContextWrapper without a service
 * instance. Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_EXPANDED and
 * PLAYLIST_SAVED on success, or ERROR and PLAYLIST_NOT_LOADED carrying the status name. SAVE and
 * EXPAND act on the static current playlist, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is handled in onStartCommand on the main thread, where it sets flags
 * that the worker checks after its blocking calls return.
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

public class Radio177356_PlaylistManager extends IntentService
{

	/**
	 * Replaced on every load and save. onStartCommand and onDestroy read it from the main thread
	 * to cancel work, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    

    
    /**
     * Static, so it outlives a single service instance. It is written by a successful LOAD, a
     * successful EXPAND and setCurrentPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * The last value passed to setStatus. It supplies the STATUS extra of error broadcasts and
     * lets onDestroy leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    public Radio177356_PlaylistManager() {
        super("Radio177356_PlaylistManager");
    }
    

    /**
     * Builds an explicit LOAD intent with a max age of 0. An intent that lacks that extra instead
     * gets the one-day default, 86400000 ms, in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
        final String filename) {
        
        final Intent intent = new Intent(
        		"com.elnovan.montreal.Radio177356.PlaylistManager.action.LOAD", null, context,
            Radio177356_PlaylistManager.class);

        //a max age of 0 disables the staleness check
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }
    

    /**
     * Returns null on cancel, failure, staleness or an exception; a status is recorded for every
     * failure except cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

    	Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader == null) {
            return playlist;
        }
            
        try {
            // Sampled before the blocking load, so a slow load does not add to the measured age.
            final long now = System.currentTimeMillis();
        	
    		playlistLoader.load(this, filename);

            // A cancelled load returns null without touching the status; onHandleIntent then
            // records CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            else {
            	// Example: maxAgeMillis is 86400000 and the loader's timestamp is 90000000 ms
            	// before now, so elapsed 90000000 exceeds the limit and the result is STALE. A
            	// timestamp later than now gives a negative age and counts as stale too.
            	long elapsedMillis = now - playlistLoader.timestamp;

        		if (maxAgeMillis > 0 && (elapsedMillis < 0
            			|| elapsedMillis > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;
               	}

            	playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                
                // AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // This narrower catch comes before IOException, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a constant
     * name would make valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    	final SharedPreferences sharedPreferences = contextWrapper.
            getSharedPreferences("com.elnovan.montreal.Radio177356.PlaylistManager",
                Context.MODE_PRIVATE);

        
        if (sharedPreferences != null &&
            sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.
                getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    

    /**
     * The LOAD, SAVE, EXPAND and CANCEL action strings and the broadcast actions all begin with
     * this prefix.
     */
    static public String getActionPrefix()
    {
        return "com.elnovan.montreal.Radio177356.PlaylistManager.";
    }
    
    /**
     * Sets the playlist that SAVE and EXPAND will use, without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    /**
     * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING with an
     * error broadcast, and so does an IOException. Only a completed save broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist,
        final String filename)
    {
        if (playlist != null && filename != null &&
            !"".equals(filename))
        {
            // Set again here because this method is also called after an expansion, when the
            // status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
        
            // Takes the place of any load's loader in the shared field, so a CANCEL arriving now
            // marks this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
        
            if (playlistLoader == null) {
                return;
            }
            
            try {
    		    playlistLoader.save(this, filename);
    		
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returns early so that the error path below runs only on failure.
                return;
		    }
		    catch (IOException e) {
        		e.printStackTrace();
		    }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made right
     * afterwards sees the new value.
     */
    private void saveStatus(final String key,
        final PlaylistStatus playlistStatus)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(
            "com.elnovan.montreal.Radio177356.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor sharedPreferencesEditor =
                sharedPreferences.edit();
        
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(key,
                    playlistStatus.name());
            
                sharedPreferencesEditor.commit();
            }
        }
    }
    

    /**
     * Every status change goes through here, which keeps the field and the stored copy in step.
     */
    private void setStatus(final PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        
        saveStatus("STATUS", status);
    }
    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Reads the stored status, not the instance field, so it can be called where no service
     * instance is at hand.
     */
    static boolean isLoadingOrExpanding(
        final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
    	
        return status == PlaylistStatus.LOADING||
            status == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    
    @Override public void onCreate()
    {
        super.onCreate();
        
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    /**
     * Cancels only work that is pending or running. The loader is skipped while the status is
     * SAVING, so an in-progress save runs on.
     */
    @Override public void onDestroy()
    {
        //cancel the loader
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null) {

            //already started loading?
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        		// The loader is cancelled by writing its state directly, while the expander
        		// exposes cancel().
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        //cancel the expander
        if (playlistExpander != null) {

           //already started expanding?
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    
    /**
     * Intents are handled one at a time on the IntentService worker thread, in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            //load playlist?
            if ("com.elnovan.montreal.Radio177356.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is recorded before the filename is checked, so observers see a load
                // begin even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename =
                    intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
                
                long maxAgeMillis = intent.getLongExtra(
                		"com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
                
                // A missing or empty filename is reported through the ERROR broadcast, not
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                    //something caused playlist not to load?
                    if (cancelled                    || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    //loading succeeded?
                    else if (playlist != null) {

                        if (playlist != null) {
                            final Intent intent2 = new Intent();

                            //set intent action
                            intent2.setAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is updated before broadcasting, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
                                            filename);
                            intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }

                    //loading failed?
                    else {
                        // loadPlaylist has already recorded NOT_FOUND, STALE or ERROR_LOADING, and
                        // that status goes out in the STATUS extra.
                        final Intent intent2 = new Intent();

                        intent2.setAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            
            //save playlist?
            else if ("com.elnovan.montreal.Radio177356.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the static current playlist; the intent supplies only the filename.
                savePlaylist(currentPlaylist, intent.
                    getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME"));
            }
                
            //expand playlist
            else if ("com.elnovan.montreal.Radio177356.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each of these four extras holds the ID of a string-array resource that is
                    // read further down.
                    final int fileIdsId = intent.getIntExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titleIdsId = intent.getIntExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionIdsId = intent.getIntExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypeIdsId = intent.getIntExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                        "com.elnovan.montreal.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test, because !"".equals(null) is true. Example:
                    // FILENAME is absent and SAVE_AFTER_EXPANDING is true, so the expansion
                    // succeeds and then savePlaylist rejects the null name and records
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding
                        = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // A CANCEL that arrived before expansion started stops the work here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                    	final Resources resources = getResources();
                    
                    	if (resources != null) {
                        	playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        	playlistExpander.className = playlist.className;
                	
                            if (playlistExpander != null) {
                                final String[] fileIds =
                                    resources.getStringArray(fileIdsId);

                                final String[] titleIds =
                                    resources.getStringArray(titleIdsId);

                                final String[] descriptionIds =
                                    resources.getStringArray(descriptionIdsId);

                                final String[] trackTypeIds =
                                    resources.getStringArray(trackTypeIdsId);

                                // Metadata is copied onto the expander before expand() and
                                // build(), so the expanded playlist keeps the author, image,
                                // description and website.
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.website = playlist.website;

                                expandedPlaylist = playlistExpander.expand(fileIds,
                                    titleIds, descriptionIds, trackTypeIds).build();
                            }
                    	}
                    }
                    
                    //something caused playlist not to expand?
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        // Order: EXPANDED is recorded, AudioService is told, the current playlist
                        // is swapped, the broadcast is sent, and the optional save runs last. The
                        // save's SAVED or ERROR_SAVING status therefore replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is given expandedPlaylist, not the playlist as it was
                        // before expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();

                            //set intent action
                            intent2.setAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when expansion returned null, including when getResources() gave
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //cancelling is handled in onStartCommand
            else if ("com.elnovan.montreal.Radio177356.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    
    
    /**
     * Runs on the main thread while a previous intent may still be inside onHandleIntent. This
     * lets CANCEL set the flags and cancel the loader and expander that the worker is waiting on.
     */
    @Override public int onStartCommand(final Intent intent, final int flags,
        final int startId)
    {
        if (intent != null && "com.elnovan.montreal.Radio177356.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
                
            //stop loader
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
                
            //stop expander
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            //destroy service
            stopSelf();
        }
        
        // The super call still queues CANCEL intents, and onHandleIntent ignores them in its empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     * The status name is always attached. The filename and playlist id are added only when
     * non-null, so receivers must cope with those extras being absent.
     */
    private void broadcastError(final String filename,
        final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }
}
