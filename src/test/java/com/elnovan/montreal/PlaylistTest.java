/*
 * Checks Playlist.parsePlaylist on .pls and .m3u text, the expansion of an m3u link served by a
 * local StationServer, and how advance and previous move under each repeat and shuffle mode. The
 * parsed helper flattens items to "uri (title, description)", so each parse is compared as one
 * string.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnovan.montreal.Playlist.AdvanceReason;
import com.elnovan.montreal.Playlist.RepeatMode;
import com.elnovan.montreal.Playlist.ShuffleMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StationServer;

/** Reading .pls and .m3u playlists, and how a playlist moves from track to track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static String parsed(String text) {
        StringBuilder s = new StringBuilder();
        // "Entry" and "About" are the fallback title and description for items that have none.
        for (AudioItem item : Playlist.parsePlaylist(text, "Entry", "About")) {
            s.append(item.uri).append(" (").append(item.title).append(", ").append(item.description).append(") ");
        }
        return s.toString().trim();
    }

    @Test
    public void readsPlsAndM3uAndNothingFromAMalformedText() {
        // Keys tolerate spaces around the equals sign; File2 has no Title2, so it takes the
        // fallback Entry.
        assertEquals("http://a/1 (One, About) https://a/2 (Entry, About)",
                parsed("[Playlist]\r\nNumberOfEntries=2\r\nFile1=http://a/1\r\nTitle1=One\r\nFile2 = https://a/2\r\nLength2=-1\r\n"));
        // An #EXTINF title names the URL after it; blank lines and # comments are skipped.
        assertEquals("http://a/1 (One, About) http://a/2 (Entry, About)",
                parsed("#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n\n# comment\nhttp://a/2\n"));
        // Text in neither format, a .pls with titles but no File entries, and an .m3u whose lines
        // are not URLs each yield no items.
        assertEquals("", parsed("<html><body>File1=http://a/1</body></html>"));
        assertEquals("", parsed("[playlist]\nNumberOfEntries=1\nTitle1=One\n"));
        assertEquals("", parsed("#EXTM3U\nsong.mp3\nC:\\music\\song.mp3\n"));
    }

    @Test
    public void expandsAnM3uLinkServedByTheStation() throws Exception {
        StationServer server = new StationServer(0);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Station/list", "list");
            // The m3u link becomes two stream items titled from the server, and a.mp3 stays one
            // asset with an empty title, three items in all.
            Playlist playlist = expander.expand(new String[] {server.baseUrl() + "/playlist/s.m3u", "a.mp3"},
                    new String[] {"Streams"}, new String[0], new String[] {"playlist", "asset"}).build();
            assertEquals(3, playlist.size());
            assertEquals(server.baseUrl() + "/stream/s-2", playlist.getUri(1));
            assertEquals("s stream 2", playlist.getItem(1).title);
            assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(2).type);
            assertEquals("", playlist.getItem(2).title);
        } finally {
            server.stop();
        }
    }

    /**
     * Stream items u0, u1, ... with titles t0, t1, ..., positioned at index 0.
     */
    static Playlist playlist(int size, ShuffleMode shuffle, RepeatMode repeat) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("u" + i, "t" + i, "", AudioItem.TrackType.STREAM));
        }
        Playlist playlist = new Playlist("id", "name", items);
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void advancesToTheEndOrWrapsByTheRepeatMode() {
        Playlist off = playlist(2, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        // Two tracks, repeat off: completion moves 0 to 1, then a manual advance from the last
        // track fails and leaves 1.
        assertTrue(off.advance(AdvanceReason.COMPLETED));
        assertFalse(off.advance(AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(2, ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats on completion, and two manual advances end back at 0.
        assertTrue(one.advance(AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        one.advance(AdvanceReason.MANUAL);
        one.advance(AdvanceReason.MANUAL);
        assertEquals(0, one.getCurrentIndex());

        Playlist all = playlist(2, ShuffleMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 1, and completion from 1 gives 0.
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());
        assertTrue(all.advance(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeEndingOrStartingAgain() {
        Playlist off = playlist(5, ShuffleMode.SHUFFLE, RepeatMode.OFF);
        Set<Integer> played = new HashSet<Integer>();
        played.add(0);
        // Each shuffled index must be new; the loop ends when advance returns false, after all
        // five tracks.
        while (off.advance(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(off.getCurrentIndex()));
        }
        assertEquals(5, played.size());

        Playlist all = playlist(5, ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        for (int i = 0; i < 4; i++) {
            all.advance(AdvanceReason.COMPLETED);
        }
        int last = all.getCurrentIndex();
        // After the fifth track ALL_TRACKS starts a new round, whose first pick differs from the
        // track just played.
        assertTrue(all.advance(AdvanceReason.COMPLETED));
        assertTrue(all.getCurrentIndex() != last);
    }
}
