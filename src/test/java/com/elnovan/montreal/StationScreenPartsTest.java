/*
 * Checks small pieces of the station screen under Robolectric: the millisecond-to-clock text of
 * TimeFormatter, the half-second ticking of BlinkController, the up button of AndromoActivity, and
 * which context-menu groups PlaylistAdapter puts on each row. The blink test moves the main
 * looper's clock by hand, so scheduled ticks run only when it idles the looper. The row test lays
 * out a real RecyclerView inside the activity. After each change to cache or playback state it
 * builds a row's context menu again, so the menu reflects the adapter's current data.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationScreenPartsTest {
    @Test
    public void formatsPositionsAsMinutesAndSeconds() {
        // Negative positions clamp to zero and partial seconds are dropped, so 999 ms is still
        // 0:00, while 61000 ms is 61 s, one minute and one second.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("10:00", TimeFormatter.format(600000));
        // An hour or more adds a leading hours field: 3723000 ms is 3723 s, that is 1 h 2 min 3 s.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinksTwiceASecondUntilStopped() {
        int[] ticks = {0};
        BlinkController blinker = new BlinkController(() -> ticks[0]++);
        // A second start must not add a second tick chain: one second of looper time gives exactly
        // 3 ticks, which fits one tick at start and one every 500 ms.
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
        // A repeated stop is harmless, and no tick arrives in the two seconds after it.
        blinker.stop();
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void upGoesToTheLauncher() {
        AndromoActivity activity = Robolectric.setupActivity(AndromoActivity.class);
        ActionBar bar = activity.getSupportActionBar();
        // The action bar must show the up arrow, and pressing it must start MainActivity and
        // finish this screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Rows 0 stream, 1 remote file, 2 asset; row 1 is current; the file's cache entry as given. */
    @Test
    public void rowMenuOffersTheActionsThatFitCacheAndPlaybackState() {
        AndromoActivity activity = Robolectric.setupActivity(AndromoActivity.class);
        Playlist playlist = new Playlist("id", "name", Arrays.asList(
                new AudioItem("http://s", "Live", "", AudioItem.TrackType.STREAM),
                new AudioItem("http://f.mp3", "File", "", AudioItem.TrackType.FILE),
                new AudioItem("a.mp3", "Asset", "", AudioItem.TrackType.ASSET)));
        // One entry, changed in place below, lets the same row be shown as not cached, downloading
        // and then downloaded without rebuilding the adapter.
        CacheItem cached = new CacheItem();
        List<Integer> clicks = new ArrayList<>();
        // The test's menu callback adds group 6 with the row position as item id, so every menu
        // below starts with 6 before the adapter's own groups.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add,
                (menu, position) -> menu.add(6, position, 0, "info"), playlist, R.layout.audio_list_row_radio177338) {
            @Override
            CacheItem getCacheItem(String uri) {
                // Only the remote file's URI maps to the shared entry, and every other row sees an
                // empty cache entry.
                return uri.equals("http://f.mp3") ? cached : CacheItem.empty();
            }
        };
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // Measuring and laying out creates the view holders that are looked up by position below.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        // A plain tap on row 2 reports only its position.
        assertEquals(Arrays.asList(2), clicks);

        // Row 1 is neither current nor cached here and gets 11, 12, 14 and 18, while downloading
        // it gets 13 in place of 11 and 12.
        assertEquals(Arrays.asList(6, 11, 12, 14, 18), groups(recycler, 1));
        cached.state = CacheItem.CacheState.DOWNLOADING;
        assertEquals(Arrays.asList(6, 13, 14, 18), groups(recycler, 1));
        cached.downloaded = true;
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // Once downloaded, current and paused, row 1 gets 19, 15, 17 and 18 in that order.
        assertEquals(Arrays.asList(6, 19, 15, 17, 18), groups(recycler, 1));
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // The current stream row, while playing, gets only 16 and 17, and the asset row only 14
        // and 18.
        assertEquals(Arrays.asList(6, 16, 17), groups(recycler, 0));
        assertEquals(Arrays.asList(6, 14, 18), groups(recycler, 2));
    }

    private static List<Integer> groups(RecyclerView recycler, int position) {
        // Builds the row's context menu afresh and returns its group ids in order, checking that
        // each item carries the row position as its id.
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
