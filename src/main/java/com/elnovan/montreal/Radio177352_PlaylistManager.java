/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps a volatile field and a shared-preferences entry in step, so other components can
 * poll progress through readStatus and the is* helpers. A load puts its result in the static
 * currentPlaylist. An expand request builds a new playlist from that stored one plus string-array
 * resources, replaces it, and can chain a save. A cancel is handled in onStartCommand on the main
 * thread, which sets the cancelled flag and cancels the live loader or expander so the worker
 * stops at its checkpoints.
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

public class Radio177352_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save, and read from the main thread by onDestroy and
	 * onStartCommand as well as from the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; the load and expand branches check it at their
	 * checkpoints.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue
	 * drains; expand and save read the playlist from here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; setStatus also persists it so readers outside the service
	 * see the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Actions handled by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.elnovan.montreal.Radio177352.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elnovan.montreal.Radio177352.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elnovan.montreal.Radio177352.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elnovan.montreal.Radio177352.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions sent to listeners; ERROR and PLAYLIST_NOT_LOADED carry the current
	 * status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * EXTRA_FILENAME is used both on incoming requests and on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.elnovan.montreal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elnovan.montreal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file read by readStatus and written by saveStatusPref; getPrefsName returns it
	 * with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.elnovan.montreal.Radio177352.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Radio177352_PlaylistManager() {
		super("Radio177352_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so any file that loads
	 * without failing or being cancelled is accepted.
	 */
	static final Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio177352_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Falls back to UNKNOWN when the preference is absent; the stored string must be a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static final PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Each is* helper reads the persisted status, so any component with a context can use it, not
	 * only the running service.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so broadcasts can only be sent after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is the one created by savePlaylist and is left alone;
		// otherwise a running or pending loader is marked cancelled, and a live expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING
				&& (loader != null && (loader.isRunning() || loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		// The cancel work already ran in onStartCommand, so the queued cancel intent has nothing
		// left to do.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
		else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default of 86400000 ms applies only when the extra is missing;
			// createLoadIntent always sets it to 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			Playlist playlist = null;
			
			// A missing or empty filename fails at once with ERROR_LOADING, before any file
			// access.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else
			{
				// After loading, three cancellation sources are checked: the service flag, the
				// loader's own state and an expander left from an earlier request. Any of them
				// gives CANCELLED_LOADING even if a playlist was read and loadPlaylist already set
				// FRESH.
				playlist = loadPlaylist(filename, maxAge);
				
				// If cancelled while loading, stop
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (loader != null && loader.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			
			// The playlist becomes the current one before the broadcast is sent, so receivers
			// calling getCurrentPlaylist see it.
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					bintent.putExtra(EXTRA_FILENAME, filename);
					bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(bintent);
				}
			}
			else
			{
				// A null result covers outcomes such as STALE, NOT_FOUND or ERROR_LOADING; the
				// status set inside loadPlaylist goes out in EXTRA_STATUS so receivers can tell
				// them apart.
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_STATUS, status.name());
				bintent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bintent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever an earlier load or expand left in currentPlaylist; with
			// nothing there it fails with ERROR_EXPANDING.
			Playlist playlist = getCurrentPlaylist();
			Playlist expanded = null;

			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// The four resource ids name string arrays that are passed to the expander in this
			// order: URLs, titles, descriptions, track types.
			int urlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs both the flag and a filename that is not empty. A null filename still
			// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (! "".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// If cancelled before expanding, stop
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources res = this.getResources();
				if (res != null)
				{
					// The expander starts from the current playlist's id, name, class name and
					// metadata, then receives the four arrays; build returns the resulting
					// Playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					expander.className = playlist.className;
					if (expander != null)
					{
						String[] fileUrls = res.getStringArray(urlsId);
						String[] titles = res.getStringArray(titlesId);
						String[] descs = res.getStringArray(descsId);
						String[] codes = res.getStringArray(typesId);
						expander.title = playlist.title;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.url = playlist.url;
						expanded = expander.expand(fileUrls, titles, descs, codes).build();
					}
				}
			}
			
			// If cancelled while expanding, stop
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Status turns EXPANDED and AudioService is notified before the broadcast and before
			// any save; a chained save then moves status on to SAVED or ERROR_SAVING.
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist.
				AudioService.onPlaylistExpanded(expanded);
				
				if (expanded != null)
				{
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(bintent);
				}

				if (saveAfterExpanding)
				{
					savePlaylist(expanded, filename);
				}
			}
			else
			{
				// expanded stays null when getResources returned null or build produced null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current, which may be the expanded one; a null playlist
			// yields ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the worker while it
		// is still busy with an earlier request; stopSelf then asks the service to stop, which
		// leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; each outcome is recorded through setStatus. For example, with maxAge 86400000
	 * and a timestamp 90000000 ms before start, age exceeds maxAge and STALE is set; a timestamp
	 * later than start gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = (start - loader.timestamp);
					
					if (maxAge > 0)
					{
						if (age < 0 || age > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}

					// AudioService is notified from the worker thread right after status becomes
					// FRESH.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe)
			{
				// FileNotFoundException is caught before the general IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * The fresh loader replaces the loader field, and since status is SAVING at that point
	 * onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	 
	/**
	 * The field is written first, then persisted with a synchronous commit, so readStatus in other
	 * components sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);		
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bintent);
	}

	/**
	 * Reads the status field, so callers set the error status before calling; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bintent);		
	}
	
	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, blocking the worker thread until the value is
				// stored.
				ed.commit();
			}
		}
	}
	
	/**
	 * Holds whatever the last successful load or expand produced; a successful expand replaces it
	 * with the expanded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio177352_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio177352_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}
}
