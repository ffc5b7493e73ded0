/*
 * Drives AudioService under Robolectric along the paths a station uses: a binder to reach the
 * instance, start-command intents for play, pause, stop, next and previous, and local broadcasts
 * that a receiver records. setUp registers the recorder before the service is created, so every
 * state, position, text, track and error broadcast lands in one list, which each test filters by
 * action through extras. The main looper is advanced by hand, so fake playback time passes only
 * inside idle calls.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a station drives it: the binder, the action intents and the local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every fake media source reports this duration, so idling TRACK_MS after a track starts runs
     * it to completion and triggers the repeat or advance logic.
     */
    static final int TRACK_MS = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; it is never cleared, so assertions compare
     * against the whole history since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * Sets className to MainActivity, the activity the notification's content intent is expected
     * to open.
     */
    static Playlist playlist(String id, AudioItem... items) {
        Playlist playlist = new Playlist(id, "list", Arrays.asList(items));
        playlist.className = MainActivity.class.getName();
        return playlist;
    }

    /**
     * Runs the main looper's queued and delayed work for this much simulated time; MediaPlayer
     * callbacks, position ticks and local broadcasts arrive only through this.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        // Each data source reports a 3000 ms duration and a 100 ms preparation delay, so playback
        // begins 100 ms after a play command.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        for (String action : new String[] {AudioService.POSITION_CHANGED, AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.TRACK_CHANGED, AudioService.ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent("com.elnovan.montreal.audio.action.START", null, app, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Takes the instance that the binder exposes, as a bound client would reach it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        AudioItem b = new AudioItem("http://127.0.0.1/b.mp3", "Song", "", AudioItem.TrackType.FILE);
        // The year makes the now-playing text "Song (1999)" in the first test.
        b.year = "1999";
        playlist = playlist("Radio1/list", new AudioItem("http://127.0.0.1/a", "", "", AudioItem.TrackType.STREAM), b,
                new AudioItem("http://127.0.0.1/c.mp3", "Tune", "", AudioItem.TrackType.FILE));
        // Three tracks: index 0 is a stream with an empty title, and indices 1 and 2 are files;
        // the shuffle sums below rely on this count.
        service.setPlaylist(playlist);
        service.playerType = 3;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Delivers an action intent as the system would start the service, then idles 200 ms so the
     * 100 ms preparation finishes and the resulting broadcasts are recorded. A negative index
     * omits both the track index and the player type.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        }
        service.onStartCommand(intent, 0, 1);
        idle(200);
    }

    /**
     * Returns one value per recorded broadcast with this action, in order: the extra as a string,
     * so positions read as "1000", or null when the broadcast lacks it.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                values.add(intent.hasExtra(extra) ? String.valueOf(intent.getExtras().get(extra)) : null);
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesAndStopsWithStateAndPositionBroadcasts() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals("Song (1999)", service.getNowPlayingText());
        assertEquals(Arrays.asList(service.getNowPlayingText()), extras(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        idle(2000);
        // Positions are broadcast when playback starts and then each second; playback has run 2100
        // ms (100 in send plus 2000), giving ticks at 0, 1000 and 2000.
        assertEquals(Arrays.asList("0", "1000", "2000"), extras(AudioService.POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        idle(2000);
        // Playback ran 2100 ms before the pause; the 2200 ms spent paused (200 in send plus 2000)
        // adds nothing.
        assertEquals(2100, service.getPosition());
        send(service.getPlayAction(), 1);
        // Playing the same index resumes from 2100 instead of restarting, and the 200 ms idle
        // inside send brings it to 2300.
        assertEquals(2300, service.getPosition());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        // Once stopped there is no track, so the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras(AudioService.STATE_CHANGED, AudioService.EXTRA_STATE));

        String url = playlist.getUri(0);
        // Makes setting this URL as a data source throw, so playing index 0 fails before
        // preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play " + url), extras(AudioService.ERROR, AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // From index 1 the first previous reaches 0 and the second is expected to stay at 0.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Only the number of TRACK_CHANGED broadcasts is used here, not the extra's value.
        int tracks = extras(AudioService.TRACK_CHANGED, AudioService.EXTRA_STATE).size();
        // A full track length completes track 0; under ONE_TRACK the same index restarts and one
        // more TRACK_CHANGED is sent.
        idle(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(tracks + 1, extras(AudioService.TRACK_CHANGED, AudioService.EXTRA_STATE).size());
        // A manual next still moves on under ONE_TRACK; only completion repeats.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Completing the last track, index 2, wraps to 0 under ALL_TRACKS, and previous from 0
        // wraps back to 2.
        idle(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, completing index 2 stops the service instead of wrapping.
        idle(TRACK_MS);
        assertTrue(service.isStopped());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        int second = playlist.getCurrentIndex();
        send(service.getNextAction(), -1);
        // Index 0 plus the two shuffled picks sum to 0 + 1 + 2 = 3 only if each of the three
        // tracks was visited once.
        assertEquals(3, 0 + second + playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        // 3 - second is the third track visited; with repeat off the fourth next is expected to
        // stay there. For example second = 2 gives third = 1.
        assertEquals(3 - second, playlist.getCurrentIndex());
    }

    @Test
    public void notificationShowsTheTrackAndReopensTheStation() {
        send(service.getPlayAction(), 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getNowPlayingText(), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The content PendingIntent's saved intent shows where a tap goes: the playlist's
        // className, flagged fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        send(service.getStopAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentWaitsForItsPlaylistToBeLoaded() {
        Intent load = new Intent("load", null, app, AudioService.class);
        // Play request for a playlist id the service does not hold; the pending intent is what the
        // service fires to have it loaded.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio2/list")
                .putExtra(AudioService.EXTRA_TITLE, "Other")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        Playlist other = playlist("Radio2/list", playlist.getItem(0), playlist.getItem(1));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // Instead of playing, the service started the load intent and announced the requested
        // title as "Listening to Other" while it waits.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals(Arrays.asList("Listening to Other"), extras(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));

        // With autoplay off, the loaded playlist is not adopted and the original instance stays.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(other);
        idle(200);
        assertSame(playlist, service.getPlaylist());

        service.onStartCommand(play, 0, 2);
        // The Radio3 list's id does not match the requested Radio2/list, so it is expected to be
        // ignored; the matching load is adopted and started at index 1.
        AudioService.onPlaylistExpanded(playlist("Radio3/list"));
        AudioService.onPlaylistLoaded(other);
        idle(200);
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
