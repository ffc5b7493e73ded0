/*
 * Runs the track-info background tasks against a local StationServer and records what their
 * callbacks deliver. StreamInfoTask turns a SHOUTcast status line into a TrackInfo2 or reports the
 * URL with a negative error code. AssetInfoTask and RemoteInfoTask read ID3 tags from an asset or
 * over HTTP into a TrackInfo. Every callback appends to one shared list, so each test checks both
 * the values and how many callbacks arrived, in what order. The static parsing helpers are also
 * checked directly, without a task.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.mpatric.mp3agic.ID3v24Tag;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Port 0 binds a free loopback port and baseUrl reports the one chosen, so tests never rely on
     * a fixed port.
     */
    private final StationServer server = new StationServer(0);
    private final List<Object> heard = new ArrayList<>();

    /**
     * The server field's initializer throws IOException, which Java allows only when each
     * constructor declares it.
     */
    public TrackInfoTaskTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Waits for a started task and returns what its callback heard on the main thread. */
    private List<Object> await(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits only for the background work, and the result callback is posted to the main
        // looper, which must be idled before the callback runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    private List<Object> streamInfo(String url) throws Exception {
        return await(new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo2 info) {
                heard.add(info);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        }).execute(url));
    }

    private final TrackInfoCallback tags = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            // A missing TrackInfo is recorded as null, otherwise as title, artist, album and year
            // joined with bars.
            heard.add(info == null ? null : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
        }
    };

    @Test
    public void liveStreamStatusIsParsed() throws Exception {
        TrackInfo2 info = (TrackInfo2) streamInfo(server.baseUrl() + "/stream").get(0);
        assertEquals(1, heard.size());
        assertEquals("1 12 40 100 9 128 Artist - Song, Live", info.status + " " + info.currentListeners + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
    }

    @Test
    public void offlineStreamHasNoSongTitle() throws Exception {
        server.status = StationServer.Status.OFFLINE;
        TrackInfo2 info = (TrackInfo2) streamInfo(server.baseUrl() + "/stream").get(0);
        // The off-air line ends with an empty title field, which yields an empty song title.
        assertEquals("0 0 40 ", info.status + " " + info.currentListeners + " " + info.peakListeners + " " + info.getSongTitle());
    }

    @Test
    public void malformedStatusPageIsBadHtml() throws Exception {
        server.status = StationServer.Status.MALFORMED;
        String url = server.baseUrl() + "/stream";
        // A page that does not parse reports the URL with -3 and then still delivers the shared
        // empty TrackInfo2 as a second callback.
        assertEquals(url + " -3", streamInfo(url).get(0));
        assertSame(TrackInfo2.empty(), heard.get(1));
    }

    @Test
    public void noServerIsError() throws Exception {
        String url = server.baseUrl() + "/stream";
        // The URL is built before stopping, so the task meets a closed port and reports -1, again
        // followed by the empty result.
        server.stop();
        assertEquals(url + " -1", streamInfo(url).get(0));
        assertSame(TrackInfo2.empty(), heard.get(1));
    }

    @Test
    public void assetFileTags() throws Exception {
        await(new AssetInfoTask(tags).execute(RuntimeEnvironment.getApplication().getAssets().openFd("tracks/tagged.mp3")));
        assertEquals("Morning Tone|Test Choir|Sample Album|2019", heard.get(0));
    }

    @Test
    public void remoteFileTags() throws Exception {
        await(new RemoteInfoTask(tags).execute(server.baseUrl() + "/trackinfo/tagged.mp3"));
        // The tagged file is read from stubs/server/tagged.mp3 relative to the working directory,
        // so this test passes only when run from the project root.
        assertEquals("Remote Tone|Stand-in Band|Loopback Sessions|2021", heard.get(0));
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        await(new AssetInfoTask(tags).execute(RuntimeEnvironment.getApplication().getAssets().openFd("tracks/untagged.mp3")));
        // A file without tags gives exactly one callback, and it carries null.
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }

    @Test
    public void statusLineRules() {
        // Tags dropped, entities decoded, fields trimmed; the title keeps its commas.
        TrackInfo2 info = StreamInfoTask.parse("<html><body> 3, 1,5,10,2,64,A &amp; B, Live\n</body></html>");
        // The field order is current listeners, status, peak, max, unique, bitrate, then title, so
        // here current is 3, status 1 and bitrate 64.
        assertEquals("3 1 64 A & B, Live", info.currentListeners + " " + info.status + " " + info.bitrate + " " + info.getSongTitle());
        // Six fields give an empty title, while five fields, or a count that is not a number, make
        // parse return null.
        assertEquals("", StreamInfoTask.parse("3,1,5,10,2,64").getSongTitle());
        assertNull(StreamInfoTask.parse("3,1,5,10,2"));
        assertNull(StreamInfoTask.parse("3,1,five,10,2,64,Song"));
    }

    @Test
    public void id3v24YearIsTheRecordingTimesYear() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setRecordingTime("2020-05-01");
        byte[] bytes = tag.toBytes();
        // For an ID3v2.4 tag the year comes from the recording time, so 2020-05-01 gives 2020.
        assertEquals("2020", TrackInfoTask.readTags(new ByteArrayInputStream(bytes), bytes.length).year);
    }
}
