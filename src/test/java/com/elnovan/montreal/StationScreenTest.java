/*
 * Runs the same set of user-level jobs against every station screen class, one parameter per
 * class, under Robolectric. setUp starts an HTTP server on a fixed port, creates one AudioService
 * and one AudioCacheService, and registers their binders so the screen's binds reach them. Each
 * test opens a station through the launcher list and drives it with clicks, menus and row context
 * menus. After each action, settle() pumps the main looper and runs every started service by hand.
 * Assertions then read rows, the playing track, toasts, dialogs and started intents. The field ran
 * collects the action of each service run, and tearDown closes the screen before stopping the
 * server.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StationServer;

/**
 * The jobs of each station screen, started from the launcher as a user starts them and read off
 * the screen. The test plays the system's part: it runs the services the screen starts, hands the
 * screen the bound services, and runs the loopers and background tasks. A station joins by adding
 * its class to stations(). Its track arrays name a live stream, a .pls link, a remote file and an
 * asset file, in that order, on the stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio177338.class},
                {Radio177339.class},
                {Radio177341.class},
                {Radio177342.class},
                {Radio177343.class},
                {Radio177344.class},
                {Radio177345.class},
                {Radio177346.class},
                {Radio177347.class},
                {Radio177349.class},
                {Radio177350.class},
                {Radio177351.class},
                {Radio177352.class},
                {Radio177353.class},
                {Radio177354.class},
                {Radio177355.class},
                {Radio177356.class},
                {Radio177357.class},
                {Radio177358.class},
                {Radio177359.class},
                {Radio177360.class},
                {Radio177361.class},
                {Radio177362.class},
                {Radio177363.class},
                {Radio177364.class},
                {Radio177365.class},
                {Radio177366.class},
                {Radio177367.class},
                {Radio177368.class},
                {Radio177369.class},
                {Radio177370.class},
                {Radio177371.class},
                {Radio177372.class},
        });
    }

    /** Rows of the expanded list: the live stream, the link's two streams, the remote file, the asset. */
    static final int LIVE = 0, FILE = 3, ASSET = 4;

    /**
     * The station activity class under test, supplied by the runner from stations().
     */
    final Class<? extends AndromoActivity> station;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of each non-bind service intent that settle ran, in order; an intent without an
     * action is recorded as the text "null" through String.valueOf.
     */
    final List<String> ran = new ArrayList<>();
    /**
     * Intents matched by filterEquals, so action, data, type, component and categories count but
     * extras do not; a started intent equal to either one is skipped by settle.
     */
    final Intent bindAudio = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
    final Intent bindCache = new Intent(app, AudioCacheService.class);
    StationServer server;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;

    public StationScreenTest(Class<? extends AndromoActivity> station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static LocalBroadcastManager singleton so each test gets one built on its own
        // application, not one kept from an earlier test with its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run inline on the calling thread, so background work such as the track-info
        // lookup has finished when the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 60000 ms duration and no preparation delay, so players
        // become ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Storage is reported as mounted so code that writes to external storage, such as cache
        // downloads and sound files, goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Retries every 200 ms; the check runs after each failure, so the last attempt is at wait
        // 60200, which rethrows the BindException after about a minute.
        for (int wait = 0; server == null; wait += 200) { // the tracks name this port; another run may hold it
            try {
                server = new StationServer(StationServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (wait > 60000) throw e;
                Thread.sleep(200);
            }
        }
        // Created once per test and reused by settle, so starts and binds reach the same instances
        // and the tests can read playing state from audio.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind matching the intent receives this binder, which is how the screen connects to
        // the shared service instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Closing first lets the screen's teardown, and the services it starts, run while the
        // server still answers.
        close();
        server.stop();
    }

    // ---- the system's part and reading the screen ----

    /** Opens the station from the launcher: a click on its row, then the activity that click starts. */
    void open() {
        // The row clicked is the index of the station's class name in R.array.station_classes, so
        // a station must be listed there to be opened.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String[] classes = main.getResources().getStringArray(R.array.station_classes);
        shadowOf((ListView) main.findViewById(R.id.stations)).performItemClick(Arrays.asList(classes).indexOf(station.getName()));
        // The intent the launcher actually started is passed on, so any extras it adds reach the
        // station.
        show(shadowOf(main).getNextStartedActivity());
    }

    /** Shows the station as the given intent starts it. */
    void show(Intent intent) {
        // At most one station activity is alive at a time; the previous one is torn down first.
        close();
        // setup() runs create, start, post-create and resume, and the settle that follows runs
        // whatever services those steps started.
        controller = Robolectric.buildActivity(station, intent).setup();
        screen = controller.get();
        settle();
    }

    void close() {
        if (controller != null) {
            // Lifecycle order pause, stop, destroy; settle afterwards runs any services the
            // teardown started.
            controller.pause().stop().destroy();
            controller = null;
            settle();
        }
    }

    /** Runs the main looper and every service started, until nothing is left to do. */
    void settle() {
        // Each pass idles the main looper, then takes one started intent; handling one at a time
        // lets work a service posts run before the next intent. The loop ends only when no started
        // intent is left after idling.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Binds arrive in the started-service queue too, and these two are already served by
            // setUp's registered binders.
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue; // the host records binds as starts
            }
            ran.add(String.valueOf(intent.getAction()));
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Services other than the two shared ones are built fresh for each intent.
                Service service = type == AudioService.class ? audio : type == AudioCacheService.class ? cache
                        : (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // IntentService handling is invoked directly through its protected onHandleIntent,
                // which runs it synchronously rather than on a worker thread.
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Other services get a plain start with flags 0 and start id 1.
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures become an AssertionError so the test fails at the step that
                // started the service.
                throw new AssertionError(e);
            }
        }
    }

    void later(long ms) {
        // Advances the main looper clock by ms, running posts that fall due within that time, then
        // settles. For example, three calls of 500 ms capture the paused-time blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null; only rows within the 5000-pixel
        // height get holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // A list with no adapter yet yields an empty row list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        return rows;
    }

    /** The rows the station's arrays give once the link is expanded into the stand-in's two streams. */
    List<String> expectedRows() {
        // Reads three parallel arrays named after the class's simple name, for example
        // Radio177338_track_titles.
        String name = station.getSimpleName();
        String[] titles = app.getResources().getStringArray(id(name + "_track_titles", "array"));
        String[] files = app.getResources().getStringArray(id(name + "_track_files", "array"));
        String[] types = app.getResources().getStringArray(id(name + "_track_types", "array"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Drops everything up to the last slash and a trailing .pls or .m3u, so a link ending
            // in "/playlist/jazz.pls" becomes "jazz", giving rows "jazz stream 1" and "jazz stream
            // 2". Other types use the title, so four tracks give the five rows that LIVE, FILE and
            // ASSET index.
            String link = files[i].replaceAll(".*/|\\.(pls|m3u)$", "");
            rows.addAll(types[i].equals("playlist") ? Arrays.asList(link + " stream 1", link + " stream 2") : Arrays.asList(titles[i]));
        }
        return rows;
    }

    int id(String name, String type) {
        // getIdentifier returns 0 for an unknown name, and the getStringArray call using it then
        // throws Resources.NotFoundException.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String shown(int id) {
        // Searches the whole window, not only the content view.
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        // Picks the options-menu item by id as a user would, then settles.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses the row and picks the entry of the given group from its context menu. */
    void rowMenu(int row, int group) {
        // createContextMenu makes the item view ask the activity, which registered it, to fill the
        // menu; the first item whose group matches is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + group + " on row " + row);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String sharedText() {
        // Takes the next started activity, so each call consumes one started intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog's title and stream lines, once the lookup that the menu started is done. */
    String trackInfo(int row) {
        // The menu entry starts the lookup inline, so the dialog is filled when rowMenu returns.
        rowMenu(row, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = text(dialog.getWindow().getDecorView(), R.id.title_text);
        TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
        // Parts are joined with " | " only when visible. For example, title "A", artist hidden and
        // stream text "x" then "y" on two lines gives "A | x/y".
        info += artist.getVisibility() == View.VISIBLE ? " | " + artist.getText() : "";
        TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
        info += stream.getVisibility() == View.VISIBLE ? " | " + stream.getText() : "";
        screen.removeDialog(2); // the host prepares a dialog only when it creates one
        return info.replace(System.getProperty("line.separator"), "/");
    }

    String playing() {
        // When not playing, the state's enum name is returned, which the tests compare with
        // "Paused" and "Stopped".
        return audio.isPlaying() ? audio.getCurrentItem().title : audio.getState().name();
    }

    // ---- the jobs ----

    @Test
    public void opensWithItsTitleAndListsItsPlaylistExpandedSavedAndLoadedNextTime() {
        // The first open expands the link through a service action ending in EXPAND. The second
        // open must show the same rows from the saved list without expanding, and the refresh menu
        // expands again.
        open();
        assertEquals(app.getString(id(station.getSimpleName() + "_activity_title", "string")), screen.getTitle().toString());
        assertEquals(expectedRows(), rows());
        assertTrue(ran.toString(), ran.stream().anyMatch(a -> a.endsWith("EXPAND")));

        ran.clear();
        open();
        assertEquals(expectedRows(), rows());
        assertFalse(ran.toString(), ran.stream().anyMatch(a -> a.endsWith("EXPAND")));

        menu(R.id.refresh);
        assertTrue(ran.toString(), ran.stream().anyMatch(a -> a.endsWith("EXPAND")));
        assertEquals(expectedRows(), rows());
    }

    @Test
    public void anEmptyPlaylistShowsTheErrorText() {
        ((HttpServer) ReflectionHelpers.getField(server, "server")).removeContext("/playlist/");
        open();
        assertEquals(new ArrayList<String>(), rows());
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void playsATappedRowAndTheControlsPlayPauseStopAndMove() {
        open();
        // Opening the screen starts the live stream without a tap.
        assertEquals(expectedRows().get(LIVE), playing());
        list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
        settle();
        assertEquals(expectedRows().get(FILE), playing());
        assertTrue(shown(R.id.track_title), shown(R.id.track_title).contains(expectedRows().get(FILE)));
        // The foreground notification's content intent must reopen this station, marked
        // fromNotification, and the reopened screen shows the same track.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(station.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        show(reopen);
        assertEquals(expectedRows().get(FILE), playing());
        assertTrue(shown(R.id.track_title), shown(R.id.track_title).contains(expectedRows().get(FILE)));

        click(R.id.pause);
        assertEquals("Paused", playing());
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            later(500);
            blinks.add(time.getVisibility());
        }
        // While paused, the current-time view toggles visibility every 500 ms, so consecutive
        // samples read visible, invisible, visible.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.VISIBLE), blinks);
        click(R.id.play);
        assertEquals(expectedRows().get(FILE), playing());

        click(R.id.next);
        assertEquals(expectedRows().get(ASSET), playing());
        click(R.id.prev);
        assertEquals(expectedRows().get(FILE), playing());
        click(R.id.stop);
        assertEquals("Stopped", playing());
        assertEquals("0:00", shown(R.id.time_current));

        click(R.id.play);
        later(3500);
        assertEquals("0:03", shown(R.id.time_current));
        // After 3500 ms of play the clock reads 0:03, and the seek bar must be within 1000 of
        // 3000.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 1000);

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptWhenTheScreenOpensAgain() {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The modes are held by the service's playlist and must survive the screen being opened
        // again.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamTheRemoteFileAndTheAssetFile() {
        open();
        // The live entry's dialog combines the title, the stream's current song and the status
        // page's listener and bitrate lines.
        assertEquals(expectedRows().get(LIVE) + "//Artist - Song, Live | Stream is online/Listeners: 12 (9 unique)/Peak listeners: 40/"
                + "Max listeners: 100/Bitrate: 128 kbps", trackInfo(LIVE));
        // A screen titles a file's dialog with the track's title or with the title tag of the file,
        // and shows the artist tag.
        String file = trackInfo(FILE), asset = trackInfo(ASSET);
        // Either title form is accepted, as the comment above explains.
        assertTrue(file, Arrays.asList(expectedRows().get(FILE) + " | Stand-in Band", "Remote Tone | Stand-in Band").contains(file));
        assertTrue(asset, Arrays.asList(expectedRows().get(ASSET) + " | Test Choir", "Morning Tone | Test Choir").contains(asset));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAloneAndIsNotAskedAgain() {
        open();
        // After one malformed status reply, a good reply is not fetched again, so the dialog still
        // shows the title alone.
        server.status = StationServer.Status.MALFORMED;
        assertEquals(expectedRows().get(LIVE), trackInfo(LIVE));
        server.status = StationServer.Status.ONLINE;
        assertEquals(expectedRows().get(LIVE), trackInfo(LIVE));
    }

    @Test
    public void sharesAndSetsTheFileAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        open();
        menu(R.id.share);
        assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, expectedRows().get(LIVE))));
        rowMenu(FILE, 4);
        assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, expectedRows().get(FILE))));

        // The app ships with the three sound entries switched off; the steps behind them run with them on.
        for (Field option : station.getDeclaredFields()) {
            // Matches boolean fields such as showRingtone, canSetAlarm or notification, with an
            // optional show or canSet prefix and an optional capitalised suffix, and switches them
            // on in this screen.
            if (option.getType() == boolean.class && option.getName().matches("(show|canSet)?([Rr]ingtone|[Nn]otification|[Aa]larm)([A-Z]\\w*)?")) {
                ReflectionHelpers.setField(screen, option.getName(), true);
            }
        }
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op refused, setting a sound must first confirm a dialog and
        // then open the system write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(ASSET, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op allowed leads to the storage permission request with
        // request code 1, which is then granted.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        rowMenu(ASSET, 2);
        rowMenu(ASSET, 3);
        // Each of the three sound entries must have set its default sound.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }

        rowMenu(LIVE, 3);
        // The live stream cannot become a sound, and the toast names the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void downloadsARemoteFileToTheCachePlaysItAndDeletesIt() {
        open();
        rowMenu(FILE, 11);
        assertEquals(expectedRows().get(FILE), playing());
        // The cache map gives the local path of the playing item's URI; the file must exist, and
        // playback must not be streaming.
        File file = new File(AudioCacheMap.findCachedFile(audio.getCurrentItem().uri));
        assertTrue(file.exists());
        assertFalse(audio.isStreaming());
        rowMenu(FILE, 19);
        assertFalse(file.exists());
    }

    @Test
    public void upReturnsToTheLauncherAndRotationKeepsThePlaylistAndThePlayingTrack() {
        open();
        list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
        settle();
        // recreate() rebuilds the activity as a rotation would, so the new instance must be
        // fetched and settled before its list and track title are read.
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(expectedRows(), rows());
        assertEquals(expectedRows().get(FILE), playing());
        assertTrue(shown(R.id.track_title).contains(expectedRows().get(FILE)));

        // The home item must lead back to the launcher screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
