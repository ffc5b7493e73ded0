/*
 * Runs one radio screen that shows a playlist in a RecyclerView and drives playback through a
 * bound AudioService and a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. The result comes back
 * through local broadcasts that replace the playlist field and hand it to the playback service.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Button presses and context-menu picks become start-service intents.
 * Playback broadcasts keep the title, time text, seek bar and play/pause buttons in step while the
 * service holds this screen's playlist.
 */
package com.elnovan.montreal;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.elnovan.montreal.AudioService.PlaybackState;
import com.elnovan.montreal.CacheItem.CacheState;
import com.elnovan.montreal.Playlist.AdvanceReason;
import com.elnovan.montreal.Playlist.PlaylistExpander;
import com.elnovan.montreal.Playlist.PlaylistSource;
import com.elnovan.montreal.Playlist.RepeatMode;
import com.elnovan.montreal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance is passed three times to the PlaylistAdapter constructor in
 * refreshPlaylistView. Through those arguments, row taps and row context menus reach onItemClick
 * and onCreateItemContextMenu, and the control buttons reach onClick once onCreate registers them.
 */
public class Radio177346 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * playback service's state, and returns a Boolean telling whether any entry changed. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist, cache service and playback service the task reads and
         * updates.
         */
        Radio177346 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to reconcile, so changed
            // stays false and the list is not redrawn.
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run. A QUEUED entry starts downloading further down only while
                // this is true.
                boolean mobileConnected = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    // The item to mirror is taken from the service only when the service holds a
                    // matching playlist; otherwise AudioItem.empty() is used, so isSameItem marks
                    // no row in this list as current.
                    boolean repeatingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = repeatingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once. The loop checks isCancelled before each item, so a
                    // cancel from onStop ends the scan between items rather than in the middle of
                    // one.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean current = item.isSameAs(currentAudioItem);
                            // Only items the cache service reports through isDownloaded get their
                            // entry fetched and checked. Other items go straight to the
                            // current-item step below.
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag only stands while the cached file is still
                                    // on disk. If it is gone, the flag is cleared so the row stops
                                    // showing a local copy.
                                    if (!(activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // A queued entry is handed to downloadFile only for a downloadable
                                // item that is not a live stream, so live stations never start a
                                // file download.
                                if (mobileConnected && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!repeatingThisPlaylist || !current)) {
                                    activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its state from the service. Playing
                            // gives STREAMING or PLAYING, depending on isStreaming, and paused
                            // gives PAUSED. In any other state the continue leaves the entry as it
                            // is and changed is not set for it. Example: a paused service on row 3
                            // sets row 3 to PAUSED.
                            if (repeatingThisPlaylist && current) {
                                CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file-existence reconciliation
                    // runs. No play state is mirrored and no queued download is started.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A downloaded item whose file is still present needs no
                                // change. The continue skips it so that changed stays false for
                                // it.
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object boolChanged) {
            Boolean changed = (Boolean) boolChanged;
            // The adapter is redrawn only when the task was not cancelled, something changed and
            // the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService and
     * unregistered in onStop. It only matches the action against the two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts. Every broadcast is dropped while the
     * service holds a different playlist, so playback started from another screen never moves this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf throws for a missing or unknown state name, so the service must
                // always send a valid PlaybackState name in this extra.
                String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // A new track is being prepared. The title takes the service's now-playing
                    // text, the pause button shows, blinking stops, and the seek bar and time text
                    // reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // On stop, the title is cleared unless it currently holds the no_track
                    // message. A "no track" notice therefore survives a stop, while a song title
                    // does not.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(com.elnovan.montreal.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time text through
                    // blinkTask; the other states stop the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra falls back to 0. The same value drives both the
                    // seek bar and the time text, and only the time text is updated when the seek
                    // bar has not been looked up.
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no_track message. A real text is
                // blanked while the service is stopped and the title is not already no_track.
                // Example: after a stop, a late "Song A" broadcast leaves the title empty.
                if (s == null || s.length() == 0)
                    s = getString(com.elnovan.montreal.R.string.no_track);
                else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.elnovan.montreal.R.string.no_track)))
                                    s = "";
                            }
                        }
                    }
                }
                setTrackTitle(s);
            } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message leaves the title
                // unchanged.
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager service's results. A loaded or expanded playlist replaces this
     * screen's playlist; a failed load falls back to expansion; an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service has no playlist or holds
                // the one this screen showed.
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Reloaded playlists take the repeat and shuffle modes last chosen on this screen.
                // Whatever mode was saved in the file is overwritten.
                RepeatMode oldRepeat = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode oldShuffle = getShuffleMode();

                // The manager hands the playlist over through a static getter, not an intent
                // extra. A null result leaves the screen as it was.
                Playlist p2 = Radio177346_PlaylistManager.getPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Runs before refreshPlaylistView so the current index and playback state are
                    // already moved over when the adapter draws the new rows.
                    transferPlaybackState(playlist);

                    refreshPlaylistView();
                    // Writes the playlist back through the manager's SAVE action, so the repeat
                    // and shuffle modes applied above are stored in the file.
                    savePlaylistToFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // updateNowPlayingUi never starts blinking, so a service that is already
                    // paused on this playlist has to restart it here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored file could not be used, so the playlist is rebuilt from resources.
                // The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // already asks the manager to save after expanding. The spinner is stopped even
                // when no playlist came back.
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode oldRepeat = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode oldShuffle = getShuffleMode();

                Playlist p2 = Radio177346_PlaylistManager.getPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    transferPlaybackState(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status name is parsed with valueOf. Only ERROR_EXPANDING stops the
                    // spinner; any other error status leaves it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Moves the current track and playback state of the service's playlist over to a reloaded playlist.
    private void transferPlaybackState(Playlist which) {
        // Does nothing until the playback service is bound and the reloaded playlist exists.
        if (audioService != null && which != null) {
            Playlist keeper = audioService.getPlaylist();
            if (keeper != null) {
                // When the service's playlist matches the current field, the index search is
                // skipped and only the state is copied. Otherwise the service's playlist must be
                // the same as the reloaded one, or the method returns and the service keeps its
                // own playlist untouched.
                if (!keeper.matches(playlist)) {
                    if (!keeper.isSameAs(which)) {
                        return;
                    }
                    int atPosition = keeper.getCurrentIndex();
                    // The service playlist's own index is trusted only if it points at the
                    // service's current item. Otherwise the item is searched in the reloaded list,
                    // first as an item and then by uri. Example: index 2 holds another track,
                    // indexOf gives -1, indexOfUri gives 5, and the current index becomes 5.
                    if (atPosition == -1 || !AudioItem.areSame(keeper.getItem(atPosition), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            atPosition = which.indexOf(audioServiceCurrentItem);
                            if (atPosition == -1) {
                                atPosition = which.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            atPosition = -1;
                        }
                    }
                    // A position that is still -1 or out of range leaves the reloaded playlist's
                    // current index as it was.
                    if (which.isValidIndex(atPosition)) {
                        which.setCurrentIndex(atPosition);
                    }
                }
                // Reached when the service's playlist matches the field or passed the check above.
                // The reloaded copy takes the service's state so the rows show the same play or
                // pause marker.
                which.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, when its playlist matches the field, or
            // after the index transfer; the early return skips it. The service then plays from the
            // reloaded object.
            audioService.setPlaylist(which);
            audioService.playerType = 3;
        }
    }

    /**
     * A value of -1 asks for the text colour of the toolbar theme. If the theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor becomes the theme's accent
     * colour, or primaryColor when there is no theme. The play, pause and stop icons are tinted
     * with SRC_IN, and the title and time texts take primaryColor.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, com.elnovan.montreal.R.attr.toolbar_theme);
            if (themeRes != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
                primaryColor = i;
            }
        } else {
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, com.elnovan.montreal.R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(com.elnovan.montreal.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(com.elnovan.montreal.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.elnovan.montreal.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(com.elnovan.montreal.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(com.elnovan.montreal.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(com.elnovan.montreal.R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private static boolean defaultEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private static AndromoActivity.ActivityThemeChecker themeHelper = new AndromoActivity.ActivityThemeChecker();
    private int toolbarColor;

    // current track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState stores it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These fields fill the sections of dialog 2. A null or empty value hides that section, its
     * heading and its divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared by
     * showTrackInfo or by cancelling, and saved under "GettingTrackInfo" so a recreated screen
     * resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A uri compared by isNewHtml. A live stream with this uri skips the network fetch and shows
     * empty info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be on screen. The OK button or a cancel clears it, and
     * onCreate uses it to load the playlist at once.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * The last title text passed to setTrackTitle. The receivers compare it with no_track, and it
     * is saved and restored so the title survives recreation.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up the station id. The share fallbacks use it for the station
     * name.
     */
    int stationId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A spinner request made before the options menu existed. onCreateOptionsMenu starts the
     * spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is only set for an expandable playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheHelper;
    private CacheSyncTask cacheSyncTask;
    /**
     * audioBound is set on connection and audioBinding when a bind is requested. onStart binds
     * only when both are false, which avoids a second bind while the first is pending. onStop
     * clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The sound type (1 to 3) and row of a context-menu sound request that is waiting for a
     * permission. A value of -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate the context-menu entries and actions: ringtone, notification and alarm are
     * off, and sharing is allowed. shareVisible decides whether the share action appears in the
     * options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private PlayerType playerMode = PlayerType.STREAM;

    private int lastRotation = -1;
    /**
     * The row index from the launching intent's "AutoPlayTrack" extra, or -1. Playing it takes
     * precedence over autoPlayOnStart, and it is cleared once it has been used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.elnovan.montreal.R.string.Radio177346_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int primaryTextColor) {
        // A swatch colour of -1 leaves the controls bar with its layout background. The text
        // colour is still applied, and applyToolbarColor falls back to the theme when that colour
        // is -1.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.elnovan.montreal.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored before any playlist
        // change.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A menu is only built for a valid row. Each entry uses its group id as the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.elnovan.montreal.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.elnovan.montreal.R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.elnovan.montreal.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.elnovan.montreal.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.elnovan.montreal.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.elnovan.montreal.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands this playlist to the service, then starts it at the playlist's current
            // index. The index is 0 when there is no playlist, and it is passed through unchanged
            // even when it is -1.
            if (v.getId() == com.elnovan.montreal.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio177346.this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                    intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio177346.this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio177346.this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio177346.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio177346.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, and the toast text
                // says which one is now active.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(com.elnovan.montreal.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.elnovan.montreal.R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == com.elnovan.montreal.R.id.indicator_repeat) {
                // The switch tests the saved repeat mode, so each press moves on to the next mode.
                switch (RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"))) {
                    // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A toast
                    // names the new mode each time.
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(com.elnovan.montreal.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.elnovan.montreal.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(com.elnovan.montreal.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setTrackTitle(String title) {
        // The text is stored even if the view is missing, so the receivers' no_track checks and
        // the saved state still see it. The view is looked up once and cached; onStop and
        // playTrackAt drop the cache.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.elnovan.montreal.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateItemContextMenu. A value of -1 means
        // no row, so super handles the item.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound entries need two permissions in turn. WRITE_SETTINGS is checked first: if
                // granted, setSoundWithPermission goes on to the storage permission; if not, a
                // dialog leads to the system settings page and onActivityResult resumes the
                // request.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String msg = formatNowPlaying(item2);
                                // The fallback names the station by stationId when the formatted
                                // text is empty.
                                if (msg.length() == 0) {
                                    msg = getString(com.elnovan.montreal.R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, com.elnovan.montreal.R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for id 3 reads it to start the fetch.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads an item and plays it when the download is done. The PLAY PendingIntent
                // carries the row, the playlist id, the manager prefix, the title and a nested
                // LOAD PendingIntent for the playlist file. IdGenerator gives each PendingIntent
                // its own request code, since PendingIntent equality ignores extras.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int id = IdGenerator.next();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177346_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio177346_PlaylistManager.createLoadIntent(this, "Radio177346_playlist.json");
                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, id, intent, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly; without it, a DOWNLOAD intent with AUTOPLAY set
                                    // starts the service and carries the same PendingIntent.
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pending);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.elnovan.montreal.R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay. Live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download only works while the cache service is bound; otherwise the
                // pick is consumed and nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the service's current item of this
                // same playlist. Autoplay is turned off first so the service does not move on by
                // itself.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio177346.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio177346.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the stored progress of the row to 0. For the current row of this
                // playlist, the service's playback is reset as well. The list redraws only if
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean showedIt = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            showedIt = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            showedIt = true;
                        }
                        if (showedIt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through a DELETE intent when the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its guard blocked the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setSoundWithPermission(int type, int position) {
        // The type and row are recorded before the check so the rationale dialog and
        // onRequestPermissionsResult can resume the same request.
        pendingRequestCode = type;
        pendingRequestIndex = position;
        boolean havePermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!havePermission) {
            // With a rationale, the request starts only after OK, using pendingRequestCode as the
            // request code. Cancel, negative or dismissal clears the pending values. Otherwise the
            // permission is requested at once with type as the code, so the codes 1 to 3 come back
            // in onRequestPermissionsResult.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(com.elnovan.montreal.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio177346.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted, menu types map to sound types 1 to 1, 2 to 2
            // and 3 to 4, and the pending request is cleared.
            switch (type) {
                case 1:
                    setSoundFromTrack(position, 1);
                    break;
                case 2:
                    setSoundFromTrack(position, 2);
                    break;
                case 3:
                    setSoundFromTrack(position, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The positive button opens the system write-settings page for this package with request code
     * 50. The pending type and row stay set so onActivityResult can resume them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestIndex = position;
        showPermissionDialog(getString(com.elnovan.montreal.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live item, and a
     * phone radio when the type is 1 (ringtone). The other types need no phone. Each failure shows
     * its own long toast, and success starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setSoundFromTrack(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.elnovan.montreal.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, com.elnovan.montreal.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.elnovan.montreal.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.elnovan.montreal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.elnovan.montreal.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the sound types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = com.elnovan.montreal.R.string.ringtone;
                break;
            case 2:
                id = com.elnovan.montreal.R.string.notification_sound;
                break;
            case 4:
                id = com.elnovan.montreal.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * The playlist skeleton is stored in the manager's static slot before startService, so the
     * manager can read it when the EXPAND intent arrives. The intent names the resource arrays and
     * asks the manager to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177346.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177346_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Radio177346/radio_playlist_629644_504518_177346";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = getClass().getName();
        Radio177346_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", com.elnovan.montreal.R.array.Radio177346_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", com.elnovan.montreal.R.array.Radio177346_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elnovan.montreal.R.array.Radio177346_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elnovan.montreal.R.array.Radio177346_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177346_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter; later calls only swap its playlist, which keeps the
        // list view's adapter instance.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.elnovan.montreal.R.layout.audio_list_row_radio177346));
        } else {
            PlaylistAdapter talker = (PlaylistAdapter) recyclerView.getAdapter();
            if (talker != null) {
                talker.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay fires only when the service is stopped or paused on another playlist.
                // An explicit track index beats start-of-screen autoplay. Both flags are cleared
                // even when nothing played, so autoplay is tried once. This only runs when the
                // service is already bound; onServiceConnected repeats the logic otherwise.
                if (autoPlayTrack >= 0) {
                    boolean playing = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean playing = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds the same
        // playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set before the item is read from the adapter. A null item, from
            // a missing adapter or a bad position, stops here with no service call.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio177346.this, audioService.getClass());
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes updateNowPlayingUi call setTrackTitle
                // again, so the new track's text replaces the old one.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind, and
                // onServiceConnected refreshes the UI when the binding completes.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False for a null or empty file name or when the cache service is not bound; otherwise
        // the cache service's path for the name is tested on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177346.PlaylistManager.action.SAVE", null, this, Radio177346_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177346_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent, so the manager
        // saves this object.
        Radio177346_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // If the menu item does not exist yet, the request is kept in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Visibility is forced back to VISIBLE because the blink runnable may have left the time
        // text hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.elnovan.montreal.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    void showTrackInfo(final AudioItem index, final TrackInfo2 description) {
        // Clearing pendingItem before the post makes a recreated screen stop resuming this fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, which was created with the activity. Without a
            // handler nothing is shown, and the progress dialog stays open.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String trackInfo;
                            // The status section is built only for a real info object. A non-zero
                            // status reads as online, followed by the listener counts and the
                            // bitrate. A song title is appended to the item title after two line
                            // separators. Artist, album and year are always cleared, so those
                            // sections stay hidden.
                            if (description != null && description != TrackInfo2.empty()) {
                                String crlf = System.getProperty("line.separator");
                                if (description.getSongTitle().length() > 0) {
                                    trackInfoTitle = index.title + crlf + crlf + description.getSongTitle();
                                } else {
                                    trackInfoTitle = index.title;
                                }
                                trackInfo = getString(description.status != 0 ?
                                        com.elnovan.montreal.R.string.metadata_status_online :
                                        com.elnovan.montreal.R.string.metadata_status_offline) + crlf +
                                        getString(com.elnovan.montreal.R.string.metadata_current_listeners, description.currentListeners, description.uniqueListeners) + crlf +
                                        getString(com.elnovan.montreal.R.string.metadata_peak_listeners, description.peakListeners) + crlf +
                                        getString(com.elnovan.montreal.R.string.metadata_max_listeners, description.maxListeners) + crlf +
                                        getString(com.elnovan.montreal.R.string.metadata_bitrate, description.bitrate);
                            } else {
                                trackInfoTitle = index.title;
                                trackInfo = "";
                            }
                            trackInfoShoutcast = trackInfo;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = index.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            // The progress dialog is removed first, then the info dialog opens;
                            // onPrepareDialog fills it from the fields set above.
                            showDialog(2);
                            isNewHtml(index.uri);
                        }
                    }
            );
        }
    }

    private boolean isNewHtml(String index) {
        // True for a non-null uri that differs from lastBadHtml. A null uri counts as not new, so
        // it shows empty info without a fetch.
        return index != null && !index.equals(lastBadHtml);
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved first visible row, or 0 when none was saved, is scrolled into view after
            // every playlist refresh.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. A value of -1, meaning no row is fully
            // visible, is stored as 0. The playlist's state name and current index are saved with
            // it, and commit writes them at once.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode keys REPEAT_MODE and PLAYLIST_MODE live in this named file, separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.elnovan.montreal.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.elnovan.montreal.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Each section of dialog 2 is shown only when its field is non-empty; otherwise its
        // heading, divider and text are all set to GONE. Empty titles show the track_has_no_title
        // text instead.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.elnovan.montreal.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.elnovan.montreal.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.elnovan.montreal.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.elnovan.montreal.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.elnovan.montreal.R.id.scrollview);
                        if (sv != null) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so it runs after the description is laid out; a
                                    // scroll made before layout could be clamped to the old
                                    // content height.
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            sv.post(r);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream info task unless their uri equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio177346TrackInfoCallback(this, item);

                    // Bundled assets are read from the asset folder. Other items are fetched
                    // remotely from their uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3". A null or empty folder uses the uri as it is.
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the pending fetch is cleared and a
                            // fallback task is posted in its place, so the progress dialog does
                            // not stay open waiting.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                TrackInfoFallbackTask r = new TrackInfoFallbackTask(this, item);
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after state was lost, an error task is posted
                // instead of starting a fetch.
                if (handler != null) {
                    TrackInfoErrorTask r = new TrackInfoErrorTask(this);
                    handler.post(r);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.elnovan.montreal.R.menu.radio_list_options_menu, menu);
        // When sharing is visible, the share item is always shown as an action with its icon.
        // Otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(com.elnovan.montreal.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.elnovan.montreal.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.elnovan.montreal.R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.elnovan.montreal.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.elnovan.montreal.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case com.elnovan.montreal.R.id.share: {
                String msg = "";
                // The service's now-playing text is used when it has a track. The no_track text
                // becomes empty, and any other text is wrapped in listening_to. A remote item's
                // uri is appended after a space. Example: "Listening to Song" plus uri U gives the
                // text followed by a space and U.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (text.equals(getString(com.elnovan.montreal.R.string.no_track))) {
                            text = "";
                        } else {
                            text = getString(com.elnovan.montreal.R.string.listening_to, text);
                        }
                    } else {
                        text = "";
                    }
                    msg = text;
                    AudioItem i2 = audioService.getCurrentItem();
                    if (i2 != null && i2.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += i2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(com.elnovan.montreal.R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
            }
            break;
            case com.elnovan.montreal.R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, com.elnovan.montreal.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.elnovan.montreal.R.id.refresh:
                // The scroll position is saved before expanding, so restoreListIndex scrolls back
                // to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle picks leave handled false, so they also reach
            // super.onOptionsItemSelected. The repeat picks need a playlist before they count as
            // handled.
            case com.elnovan.montreal.R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case com.elnovan.montreal.R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case com.elnovan.montreal.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.elnovan.montreal.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.elnovan.montreal.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.elnovan.montreal.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio177346.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts. Example: title "T", artist
     * "A", no album and year "Y" give "T (A, Y)"; with no parts it is just "T". Remote items add a
     * space and the uri. An item without a title uses its uri. The result is always wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean any = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                    any = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                    any = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                    any = true;
                }
                String title;
                if (any) {
                    title = item.title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                } else {
                    title = item.title;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(com.elnovan.montreal.R.string.listening_to, msg);
    }

    private void updateNowPlayingUi() {
        if (audioService != null) {
            // Nothing is updated while the service is unbound or plays another playlist, which
            // leaves another screen's playback off these controls.
            if (isPlayingThisPlaylist()) {

                if (audioService.hasTrack()) {
                    // The title is refreshed only when the cached view was dropped, as playTrackAt
                    // does; otherwise the broadcasts keep it up to date.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00. While playing, progressUpdater is scheduled
                    // after 1000 ms and then keeps rescheduling itself.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows. Exactly one of the two is visible, once both views are found.
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        ImageButton imageButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.play);
        }
        imageButton = playButton;
        if (imageButton != null) {
            if (showPause) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null) {
            if (showPause) {
                imageButton.setVisibility(View.VISIBLE);
            } else {
                imageButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // The mode goes to the service, to this playlist and to the REPEAT_MODE preference. The
        // menu paths pass null, so they change it without a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        // The mode is set on both this playlist and the service's playlist, which may be a
        // different object, and saved as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist myPlaylist = null;
        if (audioService != null) {
            myPlaylist = audioService.getPlaylist();
        }
        if (myPlaylist != null) {
            myPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private ShuffleMode getShuffleMode() {
        // The saved mode; without one, the playlist's or the service's.
        ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        // Without a saved mode the fallback order is this playlist, then the service, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.elnovan.montreal.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String text) {
        // An empty or null text shows nothing. The one Toast is created on first use and then only
        // gets new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio177346.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // themeHelper decides from the "material" theme name whether the parent screen can be
        // reached.
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.elnovan.montreal.R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings page. If the permission is now granted, a pending
        // sound request resumes at the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. Code 3 maps to sound type 4, and the
        // pending request is cleared for every code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.elnovan.montreal.R.string.Radio177346_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(com.elnovan.montreal.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.elnovan.montreal.R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.elnovan.montreal.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.elnovan.montreal.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Counts a pending info fetch as showing the dialog. In that case the playlist is
        // requested with a max age of 0 rather than one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at start happens only on a fresh launch that did not come from the
        // notification, so rotation or a notification tap never restarts playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is requested through LOAD and arrives
        // by broadcast. Otherwise the playlist is built here from the resource arrays and shown at
        // once. When the manager is busy, its result will arrive by broadcast, and the spinner
        // shows during an expansion.
        if (!Radio177346_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.elnovan.montreal.R.array.Radio177346_track_types, com.elnovan.montreal.R.array.Radio177346_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long hint = 24 * 60 * 60 * 1000; // 1 day
                if (this.showingTrackInfo || showingTrackInfo) {
                    hint = 0;
                }
                loadPlaylistIfStale(hint);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Radio177346/radio_playlist_629644_504518_177346";
                expander = expander.addTracks(this, com.elnovan.montreal.R.array.Radio177346_track_files, com.elnovan.montreal.R.array.Radio177346_track_titles, com.elnovan.montreal.R.array.Radio177346_track_descriptions, com.elnovan.montreal.R.array.Radio177346_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreated screen these flags were restored from the saved state, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.elnovan.montreal.R.array.Radio177346_track_types, com.elnovan.montreal.R.array.Radio177346_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177346_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.montreal.R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The initial colours come from the toolbar theme; onToolbarSwatchReady applies them again
        // with the swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.montreal.R.id.contentAdLayout));
    }

    /**
     * Blinking toggles the time text between visible and invisible on each tick of blinkTask.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted dialog work runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    private BlinkController blinkTask = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceRef. The UI updates at once, and blinking
            // restarts if the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist v = audioService.getPlaylist();
                // If the service holds the same playlist, its object is adopted so both share
                // index and state. An empty or missing service playlist is replaced by ours. A
                // different non-empty playlist is left in the service.
                if (v != null && v.size() != 0) {
                    boolean ret = playlist.isSameAs(v);
                    if (ret) {
                        playlist = v;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(v);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The same autoplay rule as refreshPlaylistView: an explicit track wins and
                // returns early, and both flags are cleared so autoplay runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection, the cache service is told which cache file to use and to load this
            // screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Radio177346_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the stored playlist file when it is older than maxAge. The
        // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.elnovan.montreal.Radio177346.PlaylistManager.action.LOAD", null, this, Radio177346_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177346_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can resume the fetch. The scroll position is
        // stored only while the info dialog shows; otherwise onCreate reads its default of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.elnovan.montreal.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed. An EXPANDED status expands
        // again, and a SAVED status reloads the file when it is older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under the audio flags, and the audio bind carries a
        // START intent.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when onStop has cleared it, so returning to the screen
        // never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177346.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // need to update now playing info
        updateNowPlayingUi();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio177346_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache connection is unbound together with the audio connection, and only when the
        // audio service is bound.
        if (audioBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. A
     * position of -1 shows 0:00 and goes to the seek bar, which clamps it to its minimum. Without
     * a seek bar only the time text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
