/*
 * Runs the radio screen. It shows a playlist in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloads, and turns their local broadcasts into updates of the
 * play controls, track title and time text. A playlist is built straight from resource arrays, or,
 * when it can be expanded, is requested from Radio177341_PlaylistManager with load, expand or save
 * intents; the manager's answer broadcasts replace the playlist and hand it to the service.
 * onStart binds both services and registers three receivers, and onStop undoes each of these
 * steps. Row context menus start track info, sound setting and download actions, and shuffle and
 * repeat modes are kept in shared preferences.
 */
package com.elnovan.montreal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the listener for row clicks, for row context menus and for the control buttons;
 * refreshList passes this activity to PlaylistAdapter in both listener roles.
 */
public class Radio177341 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. onSaveInstanceState
     * saves it, onCreate puts it back, and the stop handling compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * to choose the action.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;

    /**
     * Sound kinds passed to SetRingtoneService as RINGTONE_TYPE and named by getRingtoneTypeName.
     * They are not the same as the PERMISSION_WRITE_* request codes: the alarm uses request code 3
     * but sound type 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private CacheBinding cacheBinderHolder;
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A sound request that is waiting on a permission: the PERMISSION_WRITE_* code and, in
     * pendingRingtoneType, the row position of the track. A value of -1 in either field means
     * nothing is pending, and every permission path puts both back to -1 when it ends or is
     * refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Station whose name fills the share text when no track can be described; onCreate looks it up
     * through StationNames only while the value is still -1.
     */
    int stationId = -1;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, set by applyToolbarColors; currentToolbarColor holds
     * the accent color derived from it through the toolbar theme.
     */
    private int currentColor = 0xdfffffff;
    private int currentToolbarColor = 0xdfffffff;
    /**
     * audioBound turns true only in the audio onServiceConnected, while audioBindRequested records
     * that a bind call has been made. onStart binds only when both are false, so a start that
     * arrives before the connection does not bind a second time.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; a disabled entry selected anyway does nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry stays in the toolbar as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the blink runnable gives the time text on its next tick; the value flips
     * after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; info results are posted through it so
     * the dialog changes run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is read in onSaveInstanceState, applied
     * after layout in onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set by applyTrackInfo and saved across recreation so the
     * dialog can be refilled without a new fetch; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, read
     * by onPrepareDialog to start the fetch, and cleared when results arrive or the fetch is
     * cancelled. It is saved in the instance state, so a recreated activity starts the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose last info fetch called onError; onPrepareDialog skips fetching that same
     * URL again and shows the item's own fields instead.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * decides whether onStop saves the playlist and whether onRestart reads it again.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of refreshList and
     * onServiceConnected first sees both a playlist and the service may then play track 0, and
     * clears the flag.
     */
    private boolean startupAutoPlay;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu expands
     * the refresh action once the item has been found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh entry stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null while the menu is not built or the entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
     * so that a restored dialog is filled again.
     */
    boolean showingTrackInfo;
    /**
     * Row to play from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
     * onServiceConnected consumes it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Shared checker that isParentReachable calls with the material theme name.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();
    private static boolean enabled = true;
    /**
     * Swatch color applied as the background of the music controls.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * HOUR is 60000 ms times 60, that is 3,600,000 ms, and DAY is 86,400,000 ms; DAY is the
     * maximum age handed to loadPlaylist on a normal start and on restart.
     */
    static final long HOUR = 60000L * 60;
    static final long DAY = HOUR * 24;

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for a track: title with artist, album and year
     * in parentheses, followed by the URL for remote tracks.
     */
    private String getListeningText(AudioItem track) {
        String msg = "";
        if (track != null) {
            String text = "";
            String artist = "";
            String album = "";
            String year = "";
            String url = "";

            // Without a title the text falls back to the track URI, or stays empty when there is
            // no URI either; artist, album and year are then not used.
            text = track.title;
            if (text == null || text.length() == 0) {
                url = track.uri;
                if (url != null && url.length() > 0) {
                    msg = track.uri;
                }
            }
            else {
                artist = track.artist;
                album = track.album;
                year = track.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Example: title Song with artist Band and album Live gives Song (Band, Live);
                // with only the album it gives Song (Live); with none of the three the title
                // stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                msg = text;

                if (track.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += track.uri;
                }
            }
        }

        // Every result, including an empty one, is wrapped in the listening_to format string.
        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu and keeps or drops the share and refresh entries. It also carries
     * out a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an always-visible action with the share icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so that showRefreshAction and hideRefreshAction can expand
        // or collapse it later. With progressPending set, an expansion that began in onCreate
        // before the menu was built takes effect now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            // Without the refresh entry refreshItem is cleared, so later show calls only record
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu picks; an entry not marked handled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share:
        {
            String listening = "";

            // When the service holds a track, the text comes from the service's now-playing text,
            // unless that is empty or equals no_track, and the URI is added for a remote track.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    listening = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem track = audioService.getCurrentItem();

                if (track != null && track.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's current item is described by
                // getListeningText.
                listening = getListeningText(playlist.getCurrentItem());
            }

            // With nothing to describe, the station name fills the listening_to text.
            String msg = listening.length() == 0
                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                    : listening;

            // Sends plain text through ACTION_SEND, so the user picks the app that shares it.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(i);
            handled = true;
            break;
        }
        case R.id.refresh:
        {
            // Refresh stores the list position and asks the playlist manager to expand the
            // playlist again; the result arrives as PLAYLIST_EXPANDED.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // The shuffle entries pass a null message, so no toast appears.
        case R.id.shuffle_mode_on:
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        // The repeat entries act only when a playlist exists and pass no message, so no toast
        // appears.
        case R.id.repeat_mode_single:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        // Stop is delivered to the service as an intent carrying its stop action rather than as a
        // direct call.
        case R.id.stop:
        {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches row context menu picks. The group id names the action and the item id is the row
     * position, as onCreateItemContextMenu set them. Handled groups return true; unknown groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuItem = item.getItemId();

        if (menuItem != -1) {
            Intent intent = null;
            int trackIndex = menuItem;

            int type = item.getGroupId();

            switch (type) {
            // Sharing builds the same listening text as the toolbar share, but for the chosen row,
            // and falls back to the station name.
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    AudioItem playItem = null;

                    if (playlist != null) {
                        playItem = playlist.getItem(menuItem);

                        if (playItem != null) {
                            String info = getListeningText(playItem);

                            if (info.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                info = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info only records the item and opens the progress dialog; onPrepareDialog then
            // starts the fetch for pendingItem.
            case MENU_SHOW_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

            // Each sound entry first needs the write-settings permission. With it,
            // setRingtoneWithPermission moves on to the storage permission step; without it, the
            // user is asked to open the system settings page and the request waits in the pending
            // fields.
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, trackIndex);
                    }
                }
                break;

            case 11:
                // download the track and play it when the download is complete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);

                    // Live streams and items that cannot be downloaded are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one for the same service, which Android would return
                        // with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries what the service needs to play this row later
                        // without the activity: the track index, player type 3, the playlist id,
                        // the manager's action prefix, the title, and a PendingIntent that reloads
                        // the playlist file.
                        Intent autoPlayPlaylistIntent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                null, this, AudioService.class);

                        autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", menuItem);
                        autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177341_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio177341_PlaylistManager.createLoadIntent(this, "Radio177341_playlist.json");

                        autoPlayPlaylistIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                autoPlayPlaylistIntent, 0);

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same autoplay PendingIntent starts it.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the pick does nothing.
            case 13:
                // cancel a download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // play the track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a pick on any other row is ignored; autoplay is switched off
            // before the intent is sent.
            case 16:
                // pause playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // stop playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // reset the playback progress of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the service's current track, playback restarts from the beginning and
                    // the cached progress is set to 0. For any other row only the cached progress
                    // is reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuItem), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuItem), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);

                    if (audioItem != null) {
                        // Deletion goes by intent while the cache service is unbound, and by
                        // direct call otherwise.
                        if (cacheService == null) {
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the list position and playlist index each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending info item, the last failing stream URL, the
     * dialog flag and texts, the refresh flags and the status text. The scroll offset is saved
     * only while the dialog is shown with its view, so otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 serves as the bind intent, and BIND_AUTO_CREATE
        // creates the services when needed. Both binds share the one guard.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent playIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers one of each; localBroadcastManager comes from onCreate.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Binding finishes asynchronously, so onServiceConnected repeats this refresh once the
        // service is connected.
        refreshPlayerState();
    }

    /**
     * Releases what onStart took. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels cache syncing, unbinds both services and unregisters the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound only after the audio one has connected; the flags are reset
        // so that the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so that later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears progressPending.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch before the activity goes away and drops the service reference.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 leaves the control bar background as it is. The text color is always passed
     * on, and -1 there makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * True only while external storage reports MEDIA_MOUNTED, the read-write mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * A stored value must be a ShuffleMode constant name, since valueOf throws for any other
     * string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        // The kept mode comes first; without one, the playlist's, then the service's, else
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Looks up the time view once and keeps it; does nothing when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service is playing a different playlist, so playing arrives true but
        // becomes false, and this screen shows the play button.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. The title is written only when the title view is not yet cached, which is the case
     * after playTrack or onStop clear it. A position of -1 shows 0:00, and a playing service
     * starts the once-a-second progressUpdater on the time view.
     */
    private void refreshPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each of the two managed dialogs once; onPrepareDialog fills them every time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                })
                .create();
        }
        case DIALOG_GETTING_TRACK_INFO:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so it is
            // built fresh next time; when no task is running, the cancel leaves the fields
            // untouched.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the sections
     * whose value is empty. For the progress dialog, starts the fetch for pendingItem: a stream
     * info task for live streams, an asset task for bundled files and a remote task otherwise,
     * each ending in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // section.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together; the same pattern repeats for album, year, station info
                // and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch station info only when the URL differs from the last one that
                // failed. Example: a fetch for a URL calls onError, lastBadHtml takes that URL,
                // and the next info request for it goes straight to showTrackInfo with empty
                // station info.
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 result) {
                                showTrackInfo(item, result, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // On error only the URL is recorded here.
                                lastBadHtml = url;
                            }
                        });
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty(), null);
                    return;
                }

                this.pendingItem = item;
                // Items that are not live streams get no station info; their file tags come back
                // through this callback as the tags argument.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, TrackInfo2.empty(), result);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        // Bundled assets are opened under the playlist folder when one is set, so
                        // folder f and uri a.mp3 open f/a.mp3; a null or empty folder opens the
                        // uri as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the info dialog still opens, built from
                        // the item's own fields.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    applyTrackInfo(Radio177341.this, item, TrackInfo2.empty(), null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler's next pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Brings the cache service's record for each playlist item in line with the files on disk and
     * with what the audio service is doing, off the UI thread, and redraws the list when anything
     * changed. The activity field must be set before execute, and both loops stop early once the
     * task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio177341 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // phone holds NetworkState.isMobileConnected(); QUEUED items are started only when
                // it is true.
                boolean phone = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is on another playlist, the current item is
                    // AudioItem.empty() and playlistIsLoaded stays false, so no row is marked as
                    // playing.
                    AudioItem currentItem = playlistIsLoaded ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    changed = false;

                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    // A kept file counts as present only while the file
                                    // exists; otherwise its downloaded flag is cleared.
                                    boolean exists =
                                            (isFileCached(activity, cacheItem.fileName));
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the disk: an existing file sets the flag, and an absent one
                                    // puts the state back to NONE. Either way the list is redrawn.
                                    boolean exists =
                                            (isFileCached(activity, cacheItem.fileName));
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only on a mobile connection and
                                // only when they are downloadable and not live.
                                if (phone && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current track becomes STOPPED.
                                    if (!playlistIsLoaded || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is then marked from the live service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves its mark unchanged.
                            if (playlistIsLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run and play states stay as
                    // they are.
                    int trackCount = activity.playlist.size();

                    changed = false;

                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean exists =
                                            (isFileCached(activity, cacheItem.fileName));
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(key, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists =
                                            (isFileCached(activity, cacheItem.fileName));
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into the Object result, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws only when the task ran to completion and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the service's local broadcasts into control updates; every broadcast is ignored while
     * the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

                // The STATE extra has to name an AudioService.PlaybackState constant, since
                // valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the new title and the pause button, keeps the time text visible
                // and resets progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    startBlinking(Radio177341.this);

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // On stop the progress returns to zero and the title is blanked, unless it already
                // shows no_track.
                case Stopped:
                    resetProgress(Radio177341.this);
                    updatePlayPauseButtons(false);
                    startBlinking(Radio177341.this);
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing rereads the position and restarts the progress updater through
                // refreshPlayerState.
                case Playing:
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    startBlinking(Radio177341.this);
                    break;

                // Only Paused calls stopBlinking, which starts the blink timer so the time text
                // flashes while paused; the other states call startBlinking, which stops it and
                // leaves the text shown.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlinking(Radio177341.this);
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so that each shows its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always rewrite the time
                // text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title does not already show no_track, so an old title
                // does not return after a stop.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String message =
                        intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and isSameAs matches them; most control
     * updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the current
     * one and goes to the service, a load that finds nothing leads to expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or had the same
                // playlist.
                boolean sync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The stored REPEAT_MODE defaults to OFF; any other stored value must be a
                // RepeatMode constant name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Loaded playlists take the kept repeat mode and the current shuffle mode,
                    // whatever was saved in the file.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio177341.this, playlist);

                    refreshList();
                    // The loaded playlist is written back straight away, so the saved file carries
                    // the kept repeat mode.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlinking(Radio177341.this);
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the playlist is expanded
                // from the resource arrays with SAVE_AFTER_EXPANDING set.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio177341_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Handled like a load but without saving, because the expand request already
                    // carries SAVE_AFTER_EXPANDING; the refresh animation stops whether or not a
                    // playlist came back.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio177341.this, playlist);

                    refreshList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.montreal.Radio177341.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; the status
                // extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    static boolean isFileCached(Radio177341 activity, String file) {
        return
            activity.cacheService != null &&
            file != null && file.length() > 0 &&
            new File(activity.cacheService.getFilePath(file)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Example: with lastBadHtml set to x, isHtmlChanged(x) is false and isHtmlChanged(y) is true;
     * a null argument gives false.
     */
    private boolean isHtmlChanged(String newHtml) {
        boolean changed = newHtml != null && !newHtml.equals(lastBadHtml);
        return changed;
    }

    /**
     * On connect, stores the service reference, refreshes the controls and reconciles playlists.
     * Then a row requested by the intent, or track 0 on startup autoplay, plays under the same
     * rule as in refreshList, and both requests are cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            refreshPlayerState();

            // A paused service starts the blink timer so the time text flashes.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinking(Radio177341.this);
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one replaces the local
                // object, so the activity and service share one instance; a different one is left
                // in place. An empty or absent one receives this playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // canAutoPlay is true when the service is stopped, or paused on another playlist;
                // a paused track of this playlist is not restarted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlaylist);
                if (pendingTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingTrackIndex);
                    }
                    pendingTrackIndex = -1;
                    startupAutoPlay = false;
                }
                else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current cache is selected before ensureLoaded reads this screen's cache file.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177341_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value; only the flag and the holder are cleared.
            cacheBound = false;
            cacheBinderHolder = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible; ticks do nothing before the
     * time view is looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called for the Preparing, Stopped and Playing states, so the time text stays steady whenever
     * playback is not paused.
     */
    static void startBlinking(Radio177341 activity) {
        if (activity.blinker != null) {
            // The timer stops only once the time view exists, and the view is shown so it is left
            // visible.
            if (activity.timeCurrentView != null) {
                activity.blinker.stop();
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blink timer; called when playback is paused, so the paused position flashes.
     */
    static void stopBlinking(Radio177341 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * Sets the seek bar to 0 and the time text to 0:00, looking up the seek bar first when needed.
     */
    static void resetProgress(Radio177341 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setTimeText("0:00");
    }

    /**
     * Treats the device as a phone when there is no telephony manager or its phone type is
     * anything other than NONE; a device reporting NONE cannot take a ringtone here.
     */
    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Polls the service position once a second while it plays, scheduling through the seek bar or,
     * without one, the time view. It stops rescheduling as soon as the service is not playing or
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Back from the system write-settings page. With the permission now granted, the waiting
     * request moves on to the storage permission step; without it the request is dropped. Every
     * result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API level M no runtime grant is needed to write system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Request codes for the storage permission, one per sound kind; the result handlers map 1, 2
     * and 3 to sound types 1, 2 and 4.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;
    /**
     * Request code that tags the result from the system write-settings page.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Stores the request and the row in the pending fields, then asks in a dialog. OK opens this
     * package's write-settings page; cancel, any other button or dismissing the dialog clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.elnovan.montreal"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Moves the playlist's current index to the track the service is playing and
     * hands the playlist to the service.
     */
    static void syncServicePlaylist(Radio177341 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service playlist matches the activity's current playlist the index is
                // left alone. Otherwise it must at least be the same playlist as the given one, or
                // the given playlist is not handed over at all.
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // make sure the index still points at the service's current track
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();

                        // The service's current item is looked up with indexOf and then with
                        // indexOfUri. A result of -1 fails isValidIndex, so the index stays as it
                        // was. Example: the service points at index 3, but its current item sits
                        // at 5 in the new list, so 5 becomes current.
                        if (item != null) {
                            int newIndex = playlist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(item.uri);
                            }
                            index = newIndex;
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Whenever the service has a playlist, the given playlist takes over the service's
                // playback state.
                playlist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
        // The task and pending item are cleared straight away, so a cancel arriving after this
        // does nothing; the switch from progress dialog to info dialog is posted to uiHandler.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Radio177341.this, item, result, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads. Station info counts only when result
     * is not null and is not the same object that TrackInfo2.empty() returns. Then the song title
     * is placed after the item title and a blank line, and a five-line block gives the online or
     * offline status, current and unique listeners, peak, maximum and bitrate.
     */
    static void applyTrackInfo(Radio177341 activity, AudioItem item, TrackInfo2 result, final TrackInfo tags) {
        String shoutcast;

        if (result != null && result != TrackInfo2.empty()) {
            String lineEnding = System.getProperty("line.separator");

            activity.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineEnding + lineEnding + result.getSongTitle()
                    : item.title;

            // A non-zero status picks the online string, zero the offline one.
            int statusRes = result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;

            shoutcast = new StringBuilder()
                    .append(activity.getString(statusRes)).append(lineEnding)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineEnding)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineEnding)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineEnding)
                    .append(activity.getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        }
        else {
            activity.trackInfoTitle = item.title;
            shoutcast = "";
        }

        activity.trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags, else are blanked and hidden in the dialog.
        activity.trackInfoArtist = tags != null ? tags.artist : "";
        activity.trackInfoAlbum = tags != null ? tags.album : "";
        activity.trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the item itself.
        activity.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second permission step. With storage write granted it sets the sound at once and clears the
     * pending fields. Otherwise it asks for the storage permission, after a rationale dialog when
     * Android says one is due, using the request code so that onRequestPermissionsResult knows the
     * sound kind.
     */
    private void setRingtoneWithPermission(int request, int trackIndex) {
        final int requestCode = request;
        final int fileIndex = trackIndex;
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = fileIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                // explain why the permission is needed before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio177341.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Radio177341.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 become sound types 1, 2 and 4; for example
            // PERMISSION_WRITE_ALARM, 3, sets an alarm sound of type 4.
            switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE: {
                setRingtone(fileIndex, RINGTONE_TYPE_RINGTONE);
                break;
            }
            case PERMISSION_WRITE_NOTIFICATION: {
                setRingtone(fileIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_WRITE_ALARM: {
                setRingtone(fileIndex, RINGTONE_TYPE_ALARM);
                break;
            }
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Finishes the waiting request once the storage permission is granted, using
     * pendingRingtoneType as the row position. The pending fields are cleared whatever the result,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE: {
                // the result arrays are empty if the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /** Request expansion of the playlist. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177341.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177341_PlaylistManager.class);

        // An empty playlist with this screen's id, the stored modes and this class name is placed
        // in the manager before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio177341/radio_playlist_629644_504518_177341";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();

        Radio177341_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource ids of four parallel track arrays and the file name,
        // and is told to save to that file after expanding.
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177341_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177341_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177341_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177341_track_types);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177341_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action stays expanded until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or
        // onStop collapses it.
        showRefreshAction();
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent starts, since the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177341.PlaylistManager.action.SAVE", null,
                this, Radio177341_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177341_playlist.json");

        Radio177341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends maxAge as MAX_AGE_MILLISECS with the playlist file name; PlaylistManagerReceiver
     * handles the manager's answer.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177341.PlaylistManager.action.LOAD", null,
                this, Radio177341_PlaylistManager.class);

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177341_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for a valid row: a track info entry when the item exists, then the enabled
     * sound entries and share. Each entry's group is its action and its item id the row, which
     * onContextItemSelected reads back. The ringtone entry also requires isPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the control bar and list, restores saved dialog and refresh state, reads autoplay
     * requests from the intent, and then either builds the playlist from resources or asks the
     * manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is set here because onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177341_activity_title);

        // The controls stub is replaced by radio_controls; an inflated id of -1 lets the inflated
        // layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the items do not resize the list view
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo ends up true when the info dialog was showing or a fetch was pending;
        // in that case the playlist is loaded below with a maximum age of 0 instead of DAY.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack names a row to play once both the service and the playlist are ready,
            // and fromNotification turns off startup autoplay of track 0.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will supply the playlist; a fresh launch still works out whether the list is
        // expandable.
        boolean initializing = Radio177341_PlaylistManager.isLoadingOrExpanding(this);
        if (!initializing) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177341_track_types, R.array.Radio177341_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DAY : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177341/radio_playlist_629644_504518_177341";

                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Radio177341_track_files,
                        R.array.Radio177341_track_titles,
                        R.array.Radio177341_track_descriptions,
                        R.array.Radio177341_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                resources.className = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177341_track_types, R.array.Radio177341_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio177341_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Applies the control color; -1 takes it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, currentColor keeps its previous value.
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                currentColor = color;
            }
        }
        else {
            currentColor = color;
        }

        currentToolbarColor = currentColor;

        // currentToolbarColor becomes the theme's accent color, with currentColor passed as the
        // fallback argument.
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            currentToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), currentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(currentColor);
        }

        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When an expandable playlist comes back to the foreground, the ad refreshes and the playlist
     * is read again: EXPANDED status expands once more, and SAVED status loads the file with DAY
     * as the maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177341_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY);
            }
        }
    }

    /**
     * The given item (audio file) will be set as the specified ringtone
     * @param item  The playlist array index
     * @param type  1 ringtone, 2 notification sound, 4 alarm sound
     */
    private void setRingtone(int item, int type) {
        // Checks, in order, that storage is mounted, a playlist exists, the row is valid, the item
        // is not a live stream, and, for the ringtone kind, that the device is a phone. Each
        // failure shows a toast. Example: type 4 on a live stream shows unable_to_set_live_stream
        // with the alarm_sound name.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneType);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();

                        return;
                    }

                    if (!isPhone() &&
                            type == RINGTONE_TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // SetRingtoneService does the actual setting, given the item, the playlist
                        // folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneType = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * onClick for the player controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;

            if (id == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service while it plays this playlist; otherwise they
                // only move the local current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (mode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the local and the service playlist and stores it under
     * PLAYLIST_MODE with a synchronous commit, so that getPlaylistMode and later playlist loads
     * use it; a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences props = getPrefs();
        if (props != null) {
            SharedPreferences.Editor editor = props.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode for the repeat mode, except that the service receives it through
     * setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences props = getPrefs();
        if (props != null) {
            SharedPreferences.Editor editor = props.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, so rapid toggles replace the shown text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Return name of audio type to use when setting ringtones.
     */
    private String getRingtoneTypeName(int type) {
        // Throws IllegalArgumentException for any type other than 1, 2 or 4.
        int key;

        switch (type) {
        case RINGTONE_TYPE_RINGTONE:
            key = R.string.ringtone;
            break;

        case RINGTONE_TYPE_NOTIFICATION:
            key = R.string.notification_sound;
            break;

        case RINGTONE_TYPE_ALARM:
            key = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(key);
    }

    /**
     * Starts the given row: marks it current, hands the playlist to the service and sends a play
     * intent with the index. Nothing plays when the adapter has no item at that position or the
     * service is not connected.
     */
    private void playTrack(int position) {
        // mark the selected track current right away so the list shows it
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerState write the new title.
            trackTitleView = null;

            // While not bound, the play intent is also used to bind, and refreshPlayerState then
            // runs from onServiceConnected.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerState();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, restores
     * the saved scroll position, and then settles a pending autoplay once the service is
     * connected.
     */
    private void refreshList() {
        int rowLayoutId = R.layout.audio_list_row_radio177341;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A track requested by the intent plays only if the service is stopped, or paused on a
            // different playlist; the request is cleared either way.
            if (pendingTrackIndex >= 0) {
                boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            }
            else {
                // Without a requested row and without startup autoplay nothing more happens, and
                // startupAutoPlay stays as it is.
                if (!startupAutoPlay) {
                    return;
                }

                boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(0);
                }
            }
            startupAutoPlay = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; list position and playlist
     * index go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = this.getSharedPreferences("com.elnovan.montreal.AudioActivity",
                Context.MODE_PRIVATE);

        return result;
    }

    /**
     * Scrolls to the saved first row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
        if (props != null) {
            int index = props.getInt(LAYOUT_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
            if (props != null) {
                SharedPreferences.Editor editor = props.edit();
                if (editor != null) {
                    // save which track is first so we can restore the list position
                    editor.putInt(LAYOUT_KEY, position);

                    // save where we are in the playlist
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys in this activity's own preferences file, written by saveListState.
     */
    private static final String TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LAYOUT_KEY = "listIndex";

    /**
     * Expands the refresh action when the item exists; otherwise sets progressPending so that
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action when present and always clears progressPending, so a later menu build
     * does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }
}
