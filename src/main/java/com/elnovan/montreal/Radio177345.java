/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound audio
 * service. The playlist is either built directly from resource arrays or obtained from a playlist
 * manager service, which loads a saved JSON file or expands the arrays and answers with local
 * broadcasts. Broadcasts from the audio service drive the title, time text, seek bar, blinking
 * pause indicator and play/pause buttons. onStart binds the services and registers the receivers,
 * and onStop undoes both, so service references and receivers are only live between those two
 * calls. Context menu entries lead to track-info dialogs, sharing, cache downloads and setting a
 * track as a system sound; setting a sound first passes through the write-settings and storage
 * permission flows.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. Button presses, row taps and row menus therefore all arrive in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio177345 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

    /**
     * Keys for the instance-state Bundle. Each one is written in onSaveInstanceState and read back
     * in onCreate, so the track-info dialog, the title text and the refresh-menu state survive
     * recreation, for example after a rotation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * These keys go into the activity's own getPreferences store rather than the Bundle, and
     * savePlaylistState writes them on every pause. In this class only LIST_INDEX_KEY is read
     * back, by restoreScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to recognise the
     * return from that screen and then resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The WAIT dialog is an
     * indeterminate progress dialog whose preparation starts the metadata fetch; the fetch then
     * removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * These values are both stored in permissionRequestCode and passed as the requestPermissions
     * code. onRequestPermissionsResult and setSoundWithPermission use them to tell which sound
     * type the user asked for.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE. getSoundTypeName maps each one to a
     * display string and throws for any other value.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Context menu ids are used as item group ids, while the item id carries the playlist
     * position. onContextItemSelected switches on the group and reads the position from the item
     * id. onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_CACHE_ITEM_NOW = 11;
    private static final int MENU_ID_CACHE_ITEM_LATER = 12;
    private static final int MENU_ID_CANCEL_CACHE_ITEM = 13;
    private static final int MENU_ID_PLAY_NOW = 14;
    private static final int MENU_ID_PLAY_TRACK = 15;
    private static final int MENU_ID_PAUSE_TRACK = 16;
    private static final int MENU_ID_STOP_TRACK = 17;
    private static final int MENU_ID_MARK_TRACK_AS_READ = 18;
    private static final int MENU_ID_DELETE_CACHE_ITEM = 19;

    private static boolean showControls = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the "material" theme check passes
     * for this activity.
     */
    private static AndromoActivity.ActivityThemeChecker activityThemeChecker
        = new ActivityThemeChecker();

    /**
     * Set by AudioServiceConnection and cleared in onDestroy. Broadcasts, clicks and auto-play can
     * all run before binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the next
     * use finds them again with findViewById.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A value of -1 means not yet resolved; onCreate fills it in from StationNames. The share
     * paths use it for the station-name fallback text.
     */
    int stationNameResId = -1;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the Bundle and compared
     * against the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Holds a sound request while the user visits the settings screen or a permission dialog. The
     * request code is one of the PERMISSION_REQUEST values and the subcode is the playlist
     * position; -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionSubcode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    /**
     * Carries all receiver registrations in this class, so only broadcasts sent inside this app
     * process reach these receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in onCreateDialog. onPrepareDialog fills it in, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. All of it is saved in the Bundle so onPrepareDialog can
     * rebuild the same dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending or about to start. It is saved as a Parcelable,
     * so a restored activity counts the fetch as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata request failed; hasNewHtml compares against it so the same
     * stream is not queried again. Declared volatile so that a write from one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. In that case the playlist
     * goes through the manager service (load, save, expand) instead of being built directly in
     * onCreate, and onRestart and onStop also act on it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both the playlist and the
     * service present.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    /**
     * Set when the system retains a non-configuration instance and cleared on every pause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when the refresh entry was removed.
     * startRefreshProgress records the request in startProgressWhenReady until the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * textColor and tintColor start at the same fixed value; applyToolbarTheme, called at the end
     * of onCreate, replaces both.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, so a
     * saved state does not reopen a dismissed dialog.
     */
    boolean showingTrackInfo;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * Together they stop onStart from binding twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and their handlers. Nothing in this class
     * reassigns them, so the three sound entries stay off while both share entries stay on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blinking time display; each blink tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Set by AudioCacheServiceConnection. The download and delete handlers fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private CacheBinding cacheConnection;

    /**
     * The screen's playlist. When the service already holds an equal playlist, onServiceConnected
     * replaces this with the service's instance, so both sides share one object.
     */
    private Playlist playlist;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Taken from the "AutoPlayTrack" launch extra; -1 means none. It takes precedence over
     * autoPlayPending and is cleared once it has been consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Registered in onStart for the five audio broadcast actions and unregistered in onStop. Every
     * broadcast is ignored unless isPlaybackActive, so events about a playlist other than this
     * screen's leave the controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
                return;

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // Enum valueOf needs the extra to name an existing PlaybackState constant; a
                // missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                RecyclerView.Adapter adapter;

                switch (state)
                {
                    // Preparing shows the service's now-playing text, shows the controls as
                    // active, and resets the seek bar and time text to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // The blinker can stop in its invisible phase, so the time view is forced
                        // visible after stopping it. The same pattern is used for Stopped and
                        // Playing.
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player keeps the no_track message but drops any stale track
                        // name. Example: "Song A" becomes an empty title, while the no_track text
                        // stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // On pause, the blinker is started so the time display flashes until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                // Rows are redrawn after every state change so their playing/paused indicators
                // follow the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the same SEEK_POSITION for the time text. The seek bar is
                // moved only when it has been found, because it is nulled in onStop.
                if (seekBar != null)
                {
                    int currentPos = intent.getIntExtra(
                            "com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    int currentPos = intent.getIntExtra(
                            "com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPos));
                }
            }

            else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no_track string. A text that arrives while
                // the service is stopped becomes empty unless the title already shows no_track,
                // mirroring the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }

            else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.elnovan.montreal.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the audio service's playback state. It returns a Boolean that tells onPostExecute
     * whether any record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * sync() reads the playlist and both services through this reference.
         */
        Radio177345 activity;

        boolean sync()
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Without a playlist and a bound cache service nothing is checked, and the result
            // stays false, so the list is not redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Queued downloads are started only when mobile data is connected.
                boolean autoDownload = NetworkState.isMobileConnected();

                if (activity.audioService != null)
                {
                    // playbackActive means the service is playing this playlist. Otherwise the
                    // items are compared against AudioItem.empty(), and the playback update
                    // further down is guarded by playbackActive in any case.
                    boolean playbackActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playbackActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();

                    // isCancelled is checked on every iteration, so the cancel(true) in onStop
                    // ends a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String audioPath = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentItem);

                            // Only items for which isDownloaded returns true have their cache
                            // record reconciled.
                            if (activity.audioCacheService.isDownloaded(audioPath))
                            {
                                // Keep track of whether we've updated the data, to
                                // avoid updating the view unnecessarily
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);

                                // Two cases repair the record. A record marked downloaded whose
                                // file is gone is unmarked. A DOWNLOADED state without the flag is
                                // marked downloaded if its file exists, or reset to NONE if it
                                // does not. Each change sets result so the list is redrawn.
                                if (cacheItem.downloaded)
                                {
                                    // An entry flagged available is cleared when its file has
                                    // disappeared.
                                    if (!(activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        result = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(audioPath, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // The state is read from the record fetched above, before any
                                // status change made in this iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only for downloadable items that are not
                                // live streams, and only while NetworkState reports a mobile
                                // connection.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playbackActive
                                        || !isCurrentAudioItem)
                                    {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service. A stopped service leaves the record as it was.
                            if (playbackActive && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // We're not connected to the audio service, so only set the
                    // available/na status

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String audioPath = item.uri;

                            if (activity.audioCacheService.isDownloaded(audioPath))
                            {
                                // Keep track of whether we've updated the data, to
                                // avoid updating the view unnecessarily
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);

                                if (cacheItem.downloaded)
                                {
                                    if (!(activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        result = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(audioPath, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        /**
         * Runs sync() off the UI thread. Its boolean result is boxed into the Object that
         * onPostExecute receives.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Check each playlist item against the cache and update its state

            return sync();
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The list is redrawn only when sync reported a change, the task
         * was not cancelled and the view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean syncSucceeded = (Boolean)result;

            if (!isCancelled() && syncSucceeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the cache service through the binder's serviceRef and selects the cache files this
     * screen uses.
     */
    public class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;

            // The current cache is selected first, then ensureLoaded is asked to load this
            // screen's own cache file.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177345_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheConnection = null;
        }
    }

    /**
     * Receives the audio service, brings the display up to date, reconciles the two playlists and
     * performs any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The display is updated first; if this playlist is paused in the service, the
            // blinking pause indicator is restarted, because the receiver only starts it when a
            // Paused broadcast arrives.
            updateNowPlaying();
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, takes this screen's playlist
                // with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                else
                {
                    // When both playlists are the same, the screen adopts the service's instance
                    // and points the adapter at it, so index and state changes made by the service
                    // show up in the list directly. A different playlist in the service is left
                    // alone.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The two playlists are the same, so switch to the
                        // service playlist

                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist, so a paused track from this playlist is not restarted. An
                // explicit track index wins over a plain auto-play of track 0, and both requests
                // are cleared even when playing is not allowed, so each one is tried only once.
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent);
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    }

    private AudioServiceConnection serviceConnection = new AudioServiceConnection();
    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Tick action for BlinkController. Each run shows or hides the time view according to
     * blinkVisible and then flips it, so successive runs make the time flash while playback is
     * paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; once it stops playing, the chain ends. A position of -1 shows as 0:00. It posts
     * itself on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                        setTimeText(TimeFormatter.format(currentPos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for the playlist manager's broadcasts. It installs loaded or expanded
     * playlists, asks for an expansion when no saved playlist could be loaded, and stops the
     * refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying;
                // The repeat mode comes from this screen's preferences, with "OFF" as the default;
                // valueOf throws if the stored name is not a RepeatMode constant.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
                // The shuffle and repeat modes are the ones last chosen on this screen.
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();

                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds one matching the current playlist.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the loaded playlist
                Playlist loadedPlaylist = Radio177345_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The shuffle and repeat modes from this screen's preferences override
                    // whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The order matters: the service first gets the new playlist with the playing
                    // position carried over, then the adapter is refreshed, which may trigger a
                    // pending auto-play, and finally the playlist is written back through the
                    // manager.
                    syncServicePlaylist(playlist);

                    // Update the existing list adapter; if we have one

                    refreshPlaylistAdapter();
                    savePlaylist();

                    // If we're playing, update the service to use
                    // the new playlist

                    if (isPlaying) {
                        // The service is switched to the new playlist only when it held none or
                        // the same one before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // As in onServiceConnected, a paused playlist restarts the blinking indicator.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            else if ("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist wasn't loaded from a file, so expand it from the raw resources

                expandPlaylist();
            }

            else if ("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying;
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();

                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the loaded playlist
                Playlist loadedPlaylist = Radio177345_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the existing list adapter; if we have one

                    refreshPlaylistAdapter();

                    // If we're playing, update the service to use
                    // the new playlist

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }

            else if ("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field; it holds the manager's PlaylistStatus
                // name. Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses
                // are ignored.
                String statusText = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, then obtains the
     * playlist in one of three ways: wait for a manager that is already busy, ask the manager to
     * load an expandable playlist, or build a fixed playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177345_activity_title);

        // The control bar is inflated from a ViewStub. With NO_ID as the inflated id, the inflated
        // root keeps the id its own layout gives it, which onToolbarSwatchReady later looks up as
        // music_controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is used without null checks throughout the class, so the layout must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is resolved only once; -1 marks it as not yet set.
        if (stationNameResId == -1)
            stationNameResId = StationNames.getStationId(this);

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // A track-info dialog that was showing, or a fetch that was in progress, makes
            // trackInfoPending true. That in turn changes the maximum playlist age requested
            // below.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored title is shown right away, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        else
            trackInfoPending = false;

        boolean dontPlayAudio = false;
        Intent intent = getIntent();
        if (intent != null) {
            // "fromNotification" suppresses auto-play. A restored activity also never auto-plays,
            // because autoPlayPending needs savedInstanceState to be null.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            dontPlayAudio = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !dontPlayAudio;

        // If the manager is already loading or expanding, no second request is sent and its
        // broadcast is awaited instead. The expandable flag is computed only on a fresh start,
        // since otherwise it was restored, and the spinner is shown only while an expansion runs.
        if (Radio177345_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177345_track_types, R.array.Radio177345_track_files);

            if (Radio177345_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177345_track_types, R.array.Radio177345_track_files);
            // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
            // ms, which is 24 hours. The age drops to 0 when the track-info dialog is showing or a
            // fetch is pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L);
            }

            else
            {
                // A fixed playlist is built here from the files, titles, descriptions and types
                // arrays and goes to the adapter without involving the manager. The id and class
                // name match the ones used by expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177345/radio_playlist_629644_504518_177345";
                expander = expander.addTracks(this,
                        R.array.Radio177345_track_files, R.array.Radio177345_track_titles,
                        R.array.Radio177345_track_descriptions, R.array.Radio177345_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // Let the volume controls affect the media stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation current at creation time.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 means no colour was extracted, so only the text tint is reapplied and the
     * control bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            LinearLayout llMusicControls;
            toolbarColor = swatchColor;
            llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null)
                llMusicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearLayout;

        linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Builds the options menu. The share entry is pinned to the action bar with an icon when
     * enabled and removed otherwise. The refresh entry is kept only for expandable playlists, and
     * a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two track-info dialogs on first use; onPrepareDialog fills them in each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Both the OK button and cancelling clear showingTrackInfo, so a later save does not
            // bring the dialog back.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_INFO_WAIT:
            {
                // Cancelling the wait dialog cancels the fetch and forgets the item. It also
                // removes the dialog, so the next showDialog creates a fresh one instead of
                // reusing the cancelled instance.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO it copies the stored fields into the view;
     * for the WAIT dialog it starts the fetch that produces those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View titleView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description follow one pattern: a non-empty
                // value shows its heading, divider and text, and an empty or null value hides all
                // three.
                titleView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleView != null)
                        titleView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleView != null)
                        titleView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleView != null)
                        titleView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleView != null)
                        titleView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so that it runs
                        // after the dialog has been laid out; scrolling before layout has no
                        // content height to scroll into.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (titleView != null)
                        titleView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_TRACK_INFO_WAIT)
        {
            final AudioItem audioItem = trackInfoItem;

            // With no item, nothing is fetched and the wait dialog is removed by the post at the
            // end.
            if (audioItem != null)
            {
                // For live streams, stream statistics are fetched unless this URL failed last
                // time; a URL that failed before goes straight to a dialog with empty info.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener()
                        {
                            @Override
                            public void onError(String url, int code)
                            {
                                // A failure records the URL, so the next request for that
                                // stream skips the network call.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info)
                            {
                                showTrackInfoDialog(audioItem, info);
                            }
                        });
                        // Stored so that cancelling the wait dialog can cancel this task.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                        return;
                    }

                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    return;
                }

                // Files share one tag callback. It closes the wait dialog, fills the fields and
                // opens DIALOG_TRACK_INFO, and a missing tag title falls back to the playlist
                // title.
                trackInfoItem = audioItem;
                TrackInfoCallback tagListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo tags)
                    {
                        // A null tag result is handled like a result whose fields are all null, so
                        // the dialog still opens with the playlist's title and description.
                        TrackInfo info = tags != null ? tags : new TrackInfo(null, null, null, null);
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // Files have no stream statistics, so the shoutcast section is emptied and
                        // therefore hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset paths are prefixed with the playlist folder when it is set. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                // opens "a.mp3".
                if (audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    trackInfoTask = task;

                    try {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is treated as remote, and its tags are read from the URI.
                RemoteInfoTask task = new RemoteInfoTask(tagListener);
                trackInfoTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }

            // The removal is posted rather than run directly because this code is still inside the
            // dialog's own preparation.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
        }
    }

    /**
     * Handles the toolbar actions: refresh, share, stop, the current-track entry, and the shuffle
     * and repeat modes. Unhandled ids and some mode cases go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
				// The scroll position is saved before the refresh, because the adapter restores it
				// from preferences when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

                break;

            case R.id.share:
            {
                // The share text is chosen in order: the service's now-playing text (skipped when
                // it equals no_track) followed by the URI of a remote item; otherwise the
                // playlist's current item; otherwise "listening to" with the station name.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                        StationNames.getName(this, stationNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping goes through a service intent built from the service's own stop
                    // action rather than a direct method call.
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                // The new shuffle mode is applied and saved, then the superclass still handles the
                // item and supplies the return value.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_all:
                // A repeat mode is applied only when a playlist exists; otherwise the superclass
                // handles the item.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the pending sound request is
     * resumed with its stored type and position; otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionSubcode != -1)
                        setSoundWithPermission(permissionRequestCode, permissionSubcode);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionSubcode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the PERMISSION_REQUEST value chosen earlier. A grant sets the stored
     * position as that sound, and a denial does nothing. The pending request is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionSubcode, TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionSubcode, TYPE_NOTIFICATION_SOUND);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionSubcode, TYPE_ALARM_SOUND);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionSubcode = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog contents and flags that onCreate reads back. The pending fetch item is
     * stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Only expandable playlists act on restart. The manager's stored status picks the step:
     * EXPANDED expands again from resources, and SAVED reloads the JSON with the 24-hour maximum
     * age.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio177345_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        // The list position and playback state are persisted on every pause, so they are current
        // whenever the screen is left.
        savePlaylistState();

        configChanging = false;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services once, registers the three receivers that are not yet
     * registered, and refreshes the now-playing display from whatever state the fields already
     * hold.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        preferredStreamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before the bind calls, so a second onStart before the
            // connection arrives does not bind again. Both services are bound in the same guard,
            // and only the audio connection sets serviceBound.
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177345.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateNowPlaying();
    }

    /**
     * Asks the manager service to write the playlist to its JSON file. The playlist travels in a
     * static field, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.elnovan.montreal.Radio177345.PlaylistManager.action.SAVE", null, this, Radio177345_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177345_playlist.json");

        // The playlist is passed to the manager by static variable
        Radio177345_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters all receivers, drops cached views and stops
     * the spinner, in effect reversing onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio177345_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            // Both connections are unbound together, matching the paired bindService calls in
            // onStart.
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any running metadata fetch so it does not report back to a destroyed activity, then
     * drops the service reference.
     */
    @Override public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177345_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return activityThemeChecker.check(this, "material");
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Supplies the layout that the superclass inflates.
     */
    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Makes the given position current, looks the item up through the adapter (adapter positions
     * are playlist positions), gives the service this playlist and sends it a play intent with
     * TRACK_INDEX. Nothing is sent if the item or the service is missing.
     */
    private void playTrack(int position)
    {
        AudioItem audioItem;

        // Set the new value in the playlist

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the audio item

        audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
            audioItem = (AudioItem)playlistAdapter.getItem(position);

        if (audioItem != null && audioService != null)
        {
            // Start the audio service and play the indicated track

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing trackTitleView makes the next updateNowPlaying set the title again, since
            // it only sets the title while that field is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent.
            // onServiceConnected then refreshes the display, so this method returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Preference file shared under a fixed name; it holds REPEAT_MODE and PLAYLIST_MODE. It is
     * separate from the getPreferences store used for the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service exists, this screen has a playlist and the service is playing
     * that same playlist. The receivers and buttons use it to ignore other playlists.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON; the extra carries the given age in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long minimumListAgeMillis)
    {
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177345.PlaylistManager.action.LOAD",
                null, this, Radio177345_PlaylistManager.class);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177345_playlist.json");
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumListAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Hands a new playlist to the service while keeping track of what is playing. If the service
     * has no playlist, the new one is simply set. If the service's copy matches this screen's
     * playlist, only the playback state is copied. If the service is playing an unrelated
     * playlist, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceCopy = audioService.getPlaylist();

            if (serviceCopy != null)
            {
                if (!serviceCopy.matches(playlist))
                {
                    if (!serviceCopy.isSameAs(newPlaylist))
                        return;

                    // The service's index is reused when the item at that index is the item being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by URI. Example: playing item X at index 3, with X at index
                    // 5 in the reordered list, sets index 5.
                    int playingIndex = serviceCopy.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(serviceCopy.getItem(playingIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            playingIndex = -1;
                    }

                    // Set the playing index on the new playlist without
                    // starting the track
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }

                // Update the player state to match
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise the name is resolved
     * through the cache service's getFilePath and checked on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's state and current index. commit writes synchronously, so the values are on disk
     * before the activity is paused.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending auto-play follows the same rules as in onServiceConnected:
     * allowed when the service is stopped or paused on another playlist, tried once, with an
     * explicit index before track 0.
     */
    private void refreshPlaylistAdapter()
    {
        boolean playingCurrent;

        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio177345);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState; without a saved value it scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int firstVisibleIndex = settings.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }

    /**
     * Brings title, time and buttons up to date only while the service is playing this playlist.
     * When it is playing, one progressRunnable is posted to keep the time moving.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPos = audioService.getPosition();
                if (currentPos != -1)
                    setTimeText(TimeFormatter.format(currentPos));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A true argument shows pause and hides play, but only while isPlaybackActive. Every other
     * case shows play and hides pause. Playing and Preparing pass true, Paused and Stopped pass
     * false, and updateNowPlaying passes isPlaying().
     */
    private void updatePlayPauseButtons(boolean paused)
    {
        boolean playVisible = paused && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Updates statusText even when the title view cannot be found, so the saved title stays
     * current.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the main-thread handler, so
     * it runs on the UI thread whichever thread called back.
     */
    private void showTrackInfoDialog(AudioItem item, TrackInfo2 ti)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            final TrackInfo2 info = ti;
            final AudioItem audioItem = item;
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    String statusModifier;
                    // An info object identical to TrackInfo2.empty() counts as having no data,
                    // which leaves the title plain and the statistics section empty.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio X" with song "Tune" gives "Radio X", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio X".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Builds the statistics block: online or offline depending on a non-zero
                        // status, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        statusModifier = getString((info.status != 0)
                                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        statusModifier = "";
                    }
                    trackInfoShoutcast = statusModifier;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL that failed last, so only other stream URLs trigger a
     * network request.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Formats a track for sharing. Album, artist and year that are present are added in brackets,
     * and remote items get their URI appended. Example: "Song" with album "A" and year "1999",
     * remote at "u", gives "Song (A, 1999) u". An empty title uses the URI alone. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title;
        String album;
        String artist;
        String year;
        String nowPlayingText = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    String newTitle = title;
                    newTitle += " (";
                    if (haveAlbum)
                    {
                        newTitle += album;
                        if (haveArtist)
                            newTitle += ", " + artist;
                        if (haveYear)
                            newTitle += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        newTitle += artist;
                        if (haveYear)
                            newTitle += ", " + year;
                    }
                    else if (haveYear)
                        newTitle += year;
                    newTitle += ")";
                    title = newTitle;
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. Before the menu
     * exists, only startProgressWhenReady is set, and onCreateOptionsMenu acts on it later.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed is not
     * started afterwards.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, then saves it
     * under PLAYLIST_MODE, which currentShuffleMode checks first. The toast is shown only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify the user of the new shuffle mode

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode through the service, then to the local playlist, and saves it under
     * REPEAT_MODE; every RepeatMode.valueOf in this class reads that key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify the user of the new repeat mode

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Maps a TYPE_ value to its display string; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case TYPE_ALARM_SOUND:
                id = R.string.alarm_sound;
                break;

            case TYPE_NOTIFICATION_SOUND:
                id = R.string.notification_sound;
                break;

            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and phone service for ringtones. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (isStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService()
                            && type == TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request before asking the user about the system write-settings screen;
     * declining or cancelling clears it again.
     */
    private void requestWriteSettingsPermission(int type, int subcode)
    {
        permissionRequestCode = type;
        permissionSubcode = subcode;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionSubcode = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this app's package. The result comes
                        // back through onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionSubcode = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionSubcode = -1;
            }
        });
    }

    /**
     * Stores the request, then checks the storage permission. Missing permission leads to a
     * rationale dialog or a direct request, and the result arrives in onRequestPermissionsResult.
     * If the permission is already granted, the sound is set at once and the pending request
     * cleared.
     */
    private void setSoundWithPermission(int type, int subcode)
    {
        // Before we can check permissions, we need to decide if we should
        // notify the user with additional information

        permissionRequestCode = type;
        permissionSubcode = subcode;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionSubcode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio177345.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionSubcode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionSubcode = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted

            switch (type)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(subcode, TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(subcode, TYPE_NOTIFICATION_SOUND);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsSound(subcode, TYPE_ALARM_SOUND);
                    break;
            }

            permissionRequestCode = -1;
            permissionSubcode = -1;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets textColor from the toolbar theme when tint is -1, otherwise from tint. tintColor then
     * becomes the theme's accent colour, or textColor when no theme attribute resolves. Play,
     * pause and stop are tinted, and the title and time text coloured, with textColor.
     */
    private void applyToolbarTheme(int tint)
    {
        int themeId;

        if (tint == -1)
        {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }

        else
            textColor = tint;

        tintColor = textColor;

        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds an empty template playlist with the same id, source, modes and class name used in
     * onCreate and passes it to the manager through the static field. The intent carries the four
     * resource array ids, the JSON file name and a request to save after expanding. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177345.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177345_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177345/radio_playlist_629644_504518_177345";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177345_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177345_track_files);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177345_track_titles);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177345_track_descriptions);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177345_track_types);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177345_playlist.json");
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Example: with no saved PLAYLIST_MODE and no playlist, a bound service's mode is used; with
     * neither, SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        // The saved mode; without one, the playlist's or the service's.
        Playlist.ShuffleMode shuffleMode = getActivityPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getActivityPreferences().getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the message shown instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * False only when the telephony manager reports PHONE_TYPE_NONE; when no manager is available
     * the device is assumed to have phone service.
     */
    private boolean hasPhoneService()
    {
        boolean result;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            result = true;

        return result;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
     * and next use the service only while it plays this playlist, and otherwise just move the
     * local playlist index and redraw. Shuffle and repeat cycle their saved modes.
     */
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // The play intent starts at the playlist's current index, or at 0 when
                        // there is no playlist.
                        serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlaybackActive())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        // Without active playback, only the highlighted row moves; nothing starts
                        // playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlaybackActive())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                {
                    // The toggle reads the effective mode from currentShuffleMode, so a mode that
                    // was never saved still flips correctly.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                    // The saved mode is read, and the next mode in the cycle is chosen.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));

                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as the adapter's "no position", are ignored; any other tap plays
     * that row.
     */
    @Override
    public void onItemClick(int i)
    {
        if (i < 0)
            return;

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its MENU_ID as group and the row position as item id, which is how
     * onContextItemSelected finds the track again. The track-info entry is added only when the row
     * has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(i))
        {
            item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(MENU_ID_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_ID_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_ID_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(MENU_ID_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no row position, so it goes to the superclass; otherwise the group
     * selects the action and the item id the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int id = item.getItemId();
        RecyclerView.Adapter adapter;

        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Only records the item and shows the wait dialog; onPrepareDialog starts the actual
            // fetch.
            case MENU_ID_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;

            // The three sound entries first ensure the app may write system settings, then go
            // through the storage-permission check in setSoundWithPermission.
            case MENU_ID_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                }
                break;

            case MENU_ID_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                }
                break;

            case MENU_ID_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                }
                break;

            case MENU_ID_SHARE:
            {
                intent = null;
                if (shareContextEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // The share text for a row comes from buildNowPlayingText, with the
                            // station name used when it is empty.
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Downloads the track now and plays it when done. A PendingIntent for the audio
            // service carries the track index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist. Separate IdGenerator request codes
            // keep the two PendingIntents distinct. The download goes directly to the cache
            // service when bound, otherwise through a DOWNLOAD intent.
            case MENU_ID_CACHE_ITEM_NOW:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent contentIntent = new Intent(
                            "com.elnovan.montreal.audio.action.PLAY", null,
                            this, AudioService.class);
                        contentIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", id);
                        contentIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            contentIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                        contentIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177345_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty())
                            contentIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                        Intent loadIntent = Radio177345_PlaylistManager.createLoadIntent(this, "Radio177345_playlist.json");
                        contentIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent download = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                download.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues the download without auto-play, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_ID_CACHE_ITEM_LATER:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else
                        {
                            Intent download = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // Cancelling requires a bound cache service; without one the entry does nothing.
            case MENU_ID_CANCEL_CACHE_ITEM:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes the cached file through the bound service or, without one, through a DELETE
            // intent.
            case MENU_ID_DELETE_CACHE_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent delete = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            case MENU_ID_PLAY_NOW:
            case MENU_ID_PLAY_TRACK:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case MENU_ID_PAUSE_TRACK:
            {
                boolean matchesCurrent = audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                if (matchesCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case MENU_ID_STOP_TRACK:
            {
                boolean matchesCurrent = audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                if (matchesCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Resets the row's saved progress to 0 in the cache service. When the row is the
            // current track of the service's playlist, playback is reset as well. The list is
            // redrawn only if something changed.
            case MENU_ID_MARK_TRACK_AS_READ:
            {
                boolean updatedAdapter;

                if (audioService == null || playlist == null)
                    break;

                updatedAdapter = false;
                boolean matchesCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (matchesCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    updatedAdapter = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    updatedAdapter = true;
                }

                if (updatedAdapter)
                {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

}
