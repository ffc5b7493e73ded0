/*
 * Runs the Radio177338 playlist manager's load, expand and cancel jobs by calling onHandleIntent
 * directly, recording the local broadcasts each job sends and the status the manager stores
 * afterwards. The run helper flattens one job into a string such as "PLAYLIST_EXPANDED
 * PLAYLIST_SAVED => SAVED": broadcast names with any status extra, then the stored status.
 * Expansion needs a shell playlist handed over first and a StationServer on port 8765 serving the
 * playlist link; without the server it fails. Load then reads back the file that expansion saved.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.StationServer;

/** The jobs of a playlist manager, run as the system runs them, with their broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action and broadcast name; run strips it, plus "broadcast.", from received
     * names.
     */
    static final String MANAGER = "com.elnovan.montreal.Radio177338.PlaylistManager.";
    static final String EXTRA = "com.elnovan.montreal.PlaylistManager.extra.";
    static final String FILE = "Radio177338_playlist.json";
    /**
     * Folder/name form; the first test expects it split into folder Radio177338 and the rest as
     * name.
     */
    static final String ID = "Radio177338/radio_playlist_629644_504518_177338";
    /**
     * Must agree with the port of the StationServer in the first test, since the expected URIs are
     * built from it.
     */
    static final String HOST = "http://127.0.0.1:8765/";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    Radio177338_PlaylistManager manager;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the receiver is registered, so no broadcast from the manager is missed.
        manager = Robolectric.buildService(Radio177338_PlaylistManager.class).create().get();
    }

    Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Radio177338_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs the job and returns the names of the broadcasts it sent, each with its status extra. */
    String run(Intent intent) {
        // Clearing first leaves only this job's broadcasts in the result.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper and reach the receiver only when it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (Intent b : broadcasts) {
            // Keeps the name after "broadcast." and appends "/" plus the STATUS extra when
            // present, e.g. ERROR/ERROR_EXPANDING.
            sent.append(b.getAction().substring(MANAGER.length() + "broadcast.".length()))
                    .append(b.hasExtra(EXTRA + "STATUS") ? "/" + b.getStringExtra(EXTRA + "STATUS") : "").append(' ');
        }
        return sent.toString().trim() + " => " + Radio177338_PlaylistManager.readStatus(app);
    }

    Intent load() {
        // Files older than one day (86400000 ms) count as stale.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    Intent expand() {
        // Saves after expanding and names the resource arrays listing the station's track files,
        // titles, descriptions and types.
        return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio177338_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio177338_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio177338_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio177338_track_types);
    }

    /** The empty list that the station hands over before it asks for expansion. */
    void handOverShell() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = ID;
        shell.title = "Radio 338";
        // Only an id and a title are set, so the shell has no tracks until expansion.
        Radio177338_PlaylistManager.setLoadedPlaylist(shell.build());
    }

    static String[] uris(Playlist playlist) {
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = playlist.getUri(i);
        }
        return uris;
    }

    @Test
    public void expandsTheStationsPlsLinkIntoItsStreamsThenSavesAndLoadsTheList() throws Exception {
        handOverShell();
        // The notification asks for the third track while the list is rebuilt.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Asks the player for index 2 of the still empty list, as the notification would.
        player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, ID), 0, 1);
        StationServer server = new StationServer(8765);
        try {
            // The server is stopped in finally so the port is freed even when the assertion fails.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED => SAVED", run(expand()));
        } finally {
            server.stop();
        }
        Playlist expanded = Radio177338_PlaylistManager.getLoadedPlaylist();
        // The waiting player is expected to switch to the five-track expanded list at the index it
        // asked for.
        assertEquals(5, player.get().getPlaylist().size());
        assertEquals(2, player.get().getPlaylist().getCurrentIndex());
        player.destroy();
        // The playlist link expands into three streams, followed by a file from the server and an
        // asset name kept as given.
        String[] expected = {HOST + "stream/radio177338-live", HOST + "stream/radio177338-1", HOST + "stream/radio177338-2",
                HOST + "files/radio177338.mp3", "radio177338.mp3"};
        assertArrayEquals(expected, uris(expanded));
        assertEquals("radio177338 stream 2", expanded.getItem(2).title);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
        assertEquals("Radio177338", expanded.folder);
        assertEquals("radio_playlist_629644_504518_177338", expanded.name);

        // Clearing the held list makes the load come from the saved file.
        Radio177338_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED => FRESH", run(load()));
        Playlist loaded = Radio177338_PlaylistManager.getLoadedPlaylist();
        assertArrayEquals(expected, uris(loaded));
        // The loaded list matches the expanded one, keeps the shell's title and restores the ASSET
        // type of the last track.
        assertTrue(loaded.isSameAs(expanded));
        assertEquals("Radio 338", loaded.title);
        assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(4).type);
    }

    @Test
    public void anUnreachablePlaylistLinkFailsTheExpansion() {
        handOverShell();
        // No server is listening, so fetching the link fails, ERROR carries ERROR_EXPANDING, and
        // no file is saved.
        assertEquals("ERROR/ERROR_EXPANDING => ERROR_EXPANDING", run(expand()));
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(!new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadReportsAStaleMissingOrMalformedFile() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND => NOT_FOUND", run(load()));
        Playlist.PlaylistExpander fixed = new Playlist.PlaylistExpander(app);
        fixed.id = ID;
        new Playlist.PlaylistLoader(fixed.build()).save(app, FILE);
        // Backdating two days puts the file past the one-day limit, giving STALE; a max age of 0
        // is then expected to accept the same file as FRESH.
        assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED/STALE => STALE", run(load()));
        assertEquals("PLAYLIST_LOADED => FRESH", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        // Overwrites the saved file with text that is not a playlist, so the next load reports
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING => ERROR_LOADING", run(load()));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionThatFollow() {
        // CANCEL goes through onStartCommand and is expected to cancel both the load and the
        // expansion run after it.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals("ERROR/CANCELLED_LOADING => CANCELLED_LOADING", run(load()));
        handOverShell();
        assertEquals("ERROR/CANCELLED_EXPANDING => CANCELLED_EXPANDING", run(expand()));
    }
}
