/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and, through commit, to private shared preferences under STATUS, so readStatus
 * and the isX helpers can query progress from any component. A loaded or expanded playlist goes
 * into a static field shared across the process, and EXPAND reads its parent from that same field,
 * so it needs a prior load or setCurrentPlaylist call. CANCEL takes effect in onStartCommand on
 * the main thread, flagging the service and cancelling the active loader and expander, because its
 * queued copy does nothing in onHandleIntent.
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

public class Radio177361_PlaylistManager extends IntentService {
    /**
     * Mirrors the last status passed to setStatus, and the broadcasts copy its name into their
     * STATUS extra; it is volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Process-wide playlist, set by the loaded and expanded broadcasts and by setCurrentPlaylist;
     * EXPAND uses it as the parent and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * The active loader and expander live in fields so that onStartCommand and onDestroy, on the
     * main thread, can cancel work that onHandleIntent is running.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it is never cleared in this instance, so any later LOAD with a filename
     * ends as CANCELLED_LOADING and any later EXPAND with a parent ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;


    public Radio177361_PlaylistManager() {
        super("Radio177361_PlaylistManager");
    }

    /**
     * The max age of 0 makes onHandleIntent accept the stored playlist however old it is, instead
     * of the one-day default it applies when the extra is missing.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.elnovan.montreal.Radio177361.PlaylistManager.action.LOAD", null, context,
                Radio177361_PlaylistManager.class);

        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.elnovan.montreal.Radio177361.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS"))
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio177361_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than a field, so any component can see the
     * state the worker thread wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Prefix of every action and broadcast name in this class; the extra keys use a different
     * prefix without Radio177361.
     */
    public static String getActionPrefix() {
        return "com.elnovan.montreal.Radio177361.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load succeeded and its age passes maxAge. Otherwise it
     * returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or after a cancelled load,
     * leaving the status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        this.storage = new Playlist.PlaylistLoader();
        if (storage == null) return p;

        try {
            // The time is sampled before load runs, so a slow read does not add to the age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);

            if (!storage.isCancelled() && !storage.hasFailed()) {
                // With maxAge 86400000 and a file stamped 90000000 ms ago, age exceeds the limit
                // and the result is STALE; a negative age, meaning a timestamp in the future, is
                // also STALE.
                long age = now - storage.timestamp;

                // A non-positive max age accepts a playlist of any age
                if (!(maxAge > 0L) || ((maxAge > 0L) && (age >= 0L) && (age <= maxAge))) {
                    p = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!storage.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING with an
     * ERROR broadcast carrying the filename; only a completed save sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean broadcast = false;

        if (p != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                this.storage = new Playlist.PlaylistLoader(p);
                if (storage == null) return;

                try {
                    storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcast = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (broadcast) {
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the status is persisted synchronously, so the isX helpers
     * see it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the save loader is left to finish; in any other status, a pending or
        // running loader is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((storage != null) &&
                    (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, choosing the branch by action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177361.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, and it applies only when the extra is absent.
                final long maxAge = intent.getLongExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // A cancel overrides a result: a playlist that loadPlaylist returned is still
                    // dropped if the flag or either worker was cancelled in the meantime.
                    if (cancelled ||
                        ((storage != null) && storage.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            broadcastPlaylistLoaded(filename, p);
                        }
                    } else {
                        // Here p is null and the status is STALE, NOT_FOUND or ERROR_LOADING,
                        // which the broadcast carries so receivers can tell these apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.elnovan.montreal.Radio177361.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from four string-array resources named by id extras,
                // copying id, name, class name, description, category, image URL and genre from
                // the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parent = getCurrentPlaylist();
                Playlist p = null;

                if (parent != null) {
                    int filesId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesId = intent.getIntExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty; a null filename passes this test and then fails in savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // Checked before any resources are read, so a cancel that arrived earlier ends
                    // the request at once.
                    if (!cancelled) {
                        if (parent != null) {
                            Resources r = getResources();

                            if (r != null) {
                                // Stored in the field before expand runs, so a CANCEL arriving
                                // mid-expansion can reach it.
                                this.expander = new Playlist.PlaylistExpander(parent.id, parent.name);
                                this.expander.className = parent.className;

                                if (expander != null) {
                                    final String[] fileNames = r.getStringArray(filesId);
                                    final String[] segmentTitles = r.getStringArray(titlesId);
                                    final String[] groupTitles = r.getStringArray(descrsId);
                                    final String[] segmentTypes = r.getStringArray(trackTypesId);
                                    expander.description = parent.description;
                                    expander.category = parent.category;
                                    expander.imageUrl = parent.imageUrl;
                                    expander.genre = parent.genre;

                                    // All four arrays come from the same intent and are passed
                                    // together to expand.
                                    p = expander.expand(fileNames, segmentTitles, groupTitles, segmentTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                        return;
                    }

                    // A cancel during expand is checked before the result, so a playlist that was
                    // already built is discarded.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist before broadcastPlaylistExpanded
                            // replaces currentPlaylist; the optional save then runs on this same
                            // thread, overwriting EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            AudioService.onPlaylistExpanded(p);

                            if (p != null) {
                                broadcastPlaylistExpanded(p);
                            }

                            if (saveAfter) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parent.id);
                        }
                    }
                }  else {
                    // With no current playlist to expand from, the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.elnovan.montreal.Radio177361.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME");

                savePlaylist(p, filename);
            } else if ("com.elnovan.montreal.Radio177361.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177361.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag stops requests that check it later, while the loader state and the
                // expander cancel reach work already under way.
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super.onStartCommand below, which queues
                // it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * p becomes the current playlist before the broadcast is sent, so a receiver can fetch it
     * through getCurrentPlaylist using the id in the extras.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent i = new Intent();

        i.setAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = p;

        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", p.id);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();

        i.setAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers why no playlist came back.
        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent i = new Intent();

        i.setAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = p;

        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", p.id);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends ERROR with the current status name; filename and playlist id are added only when
     * non-null, so LOAD failures carry a filename and EXPAND failures usually carry a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction("com.elnovan.montreal.Radio177361.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.elnovan.montreal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Writes to the same preferences file that readStatus reads; commit blocks until the value is
     * stored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.elnovan.montreal.Radio177361.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
