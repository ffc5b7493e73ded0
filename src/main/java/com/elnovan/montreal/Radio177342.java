/*
 * Shows a playlist of audio tracks, plays them through a bound playback service and keeps a cache
 * service's per-track records in step with the player. On create, the list is either built at once
 * from resource arrays or handed to Radio177342_PlaylistManager, which loads or expands it in the
 * background. The manager's broadcasts then deliver the finished list through its shared static
 * slot, and this activity adopts it, syncs it with the service and shows it. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable list,
 * unbinds and unregisters them, so player broadcasts only reach the controls in between. Buttons,
 * menus and the per-row context menu send play, pause, stop and download requests to the services
 * as intents, and run a two-dialog flow that fetches and shows track details.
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

public class Radio177342 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Group ids for context-menu entries. onContextItemSelected switches on the group, while the
     * entry's item id carries the playlist position the entry was built for.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_MARK_AS_FINISHED = 18;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_KEEP = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_DOWNLOAD_DELETE = 19;

    /**
     * Request codes also tell which sound a request is for. requestStorageForSound and
     * onRequestPermissionsResult map codes 1, 2 and 3 to setAsSound types 1, 2 and 4. The
     * write-settings code is only matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs. The progress dialog (3) is shown first, and preparing it
     * starts the lookup. The info dialog (2) is shown once results arrive.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * The one file name passed to the playlist manager for load, save and expand, so all three
     * work on the same stored list.
     */
    private static final String FILENAME = "Radio177342_playlist.json";

    /**
     * Id given to every playlist built in this class, whether built directly or seeded for
     * expansion.
     */
    private static final String KEY_PLAYLIST = "Radio177342/radio_playlist_629644_504518_177342";

    private static boolean enabled = true;

    /**
     * Shared checker that isParentReachable uses to test for the material theme.
     */
    private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();


    /**
     * Background pass that reconciles the cache service's records for this list with the files on
     * disk and with the player's current track, and redraws the list if any record changed. It
     * reads the activity's fields directly from the worker thread and checks isCancelled before
     * each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground dereferences
         * it without a check.
         */
        Radio177342 activity;

        /**
         * Returns true when at least one cache record was changed. With a known player it also
         * aligns PLAYING, STREAMING, PAUSED and STOPPED states with the player's current item.
         * Without one it only fixes the downloaded flags against file existence.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean updated = false;

            // Both the list and the cache service are required. Without them nothing is examined
            // and the pass reports no change.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // Network state is sampled once per pass, so every item in this pass is judged
                // against the same mobile answer, even if connectivity changes midway.
                boolean haveMobile = NetworkState.isMobileConnected();

                if ( activity.audioService != null )
                {
                    // When the player is not on this list, the empty item is compared instead. The
                    // later state rules also test isOwnPlaylist, so that comparison never decides
                    // anything by itself.
                    boolean isOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isOwnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The size is read once, items are fetched by index and null ones are skipped.
                    // The loop ends early if the task is cancelled.
                    for ( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isSameItem = (item.isSameAs(audioItem));

                            // is item cached?
                            if ( activity.cacheService.isDownloaded(uri) )
                            {
                                // does it still exist?
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept item stays downloaded only while its cache file still
                                // exists. Losing it clears the downloaded flag.
                                if ( cacheItem.downloaded )
                                {
                                    // Example: a record flagged downloaded whose file is gone from
                                    // the cache folder has its flag cleared, and the pass reports
                                    // an update so the row is redrawn.
                                    boolean updateForCache =
                                            (activity.cacheFileExists(cacheItem.fileName));
                                    if ( !updateForCache )
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A record in state DOWNLOADED without the flag is settled
                                    // either way. A missing file resets the state to NONE, and an
                                    // existing file sets the flag, so the pass always reports an
                                    // update here.
                                    boolean updateForState =
                                            (!activity.cacheFileExists(cacheItem.fileName));
                                    if ( updateForState )
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    updated = true;
                                }

                                // see if it is marked as queued, playing, or
                                // streaming and aligns with the player
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record starts downloading only while the mobile check
                                // above is true and the item is downloadable and not a live
                                // stream. Otherwise it stays queued.
                                if ( (haveMobile && state == CacheItem.CacheState.QUEUED) )
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ( (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isOwnPlaylist || !isSameItem) )
                                {
                                    // if not currently playing, set cache status to
                                    // stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // This runs for every item, cached or not, so the row of the player's
                            // current track takes the live state even when nothing was downloaded.
                            // A stopped player leaves that record untouched.
                            if ( isOwnPlaylist && isSameItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flag is reconciled, by the same two
                    // rules as above. Playback states are left as they are.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;

                            // is item cached?
                            if ( activity.cacheService.isDownloaded(uri) )
                            {
                                // does it still exist? if not update.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if ( cacheItem.downloaded )
                                {
                                    boolean updateForCache =
                                            (activity.cacheFileExists(cacheItem.fileName));
                                    if ( !updateForCache )
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean updateForState =
                                            (!activity.cacheFileExists(cacheItem.fileName));
                                    if ( updateForState )
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updated;
        }

        /**
         * Runs on the UI thread. A cancelled task or a pass with no changes leaves the list alone,
         * so a pass that finds everything in order causes no redraw.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            boolean updated = result;
            if ( !isCancelled() && updated )
            {
                // update the views
                if ( activity.playlistView != null )
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refresh entry found in onCreateOptionsMenu. It is null before the menu exists or when the
     * entry was removed, and then showRefreshAction records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;


    /**
     * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is true only for expandable lists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track list comes from expandable resources. It decides whether onStop saves the
     * list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Play the first track once both the service and the list are ready. It is true only for a
     * fresh launch that does not come from a notification, and is cleared once acted on.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    private CacheSyncTask cacheSyncTask;

    /**
     * Station id used in share text. It stays -1 until onCreate resolves it, and a reused object
     * keeps its earlier value.
     */
    int appStringId = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Hold a sound request across the permission prompts, and -1 in both means none is pending.
     * pendingSoundType actually holds the track index, which setAsSound receives as its first
     * argument.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The list this screen shows. It is replaced whole when the manager delivers a loaded or
     * expanded list, and after onServiceConnected adopts the service's list it can be the very
     * object the service plays.
     */
    private Playlist playlist;

    /**
     * Refreshed from the podcast preferences on every start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick mode changes replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts. applyThemeColor overwrites it whenever it finds a
     * swatch or theme text color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set from the binders when the connections come up and null until then, so uses check them
     * first. audioService is cleared again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceStarted marks a bind request already made, so onStart does not bind again before the
     * connection reports back. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private CacheBinding pendingLoader;


    /**
     * Switches for the context-menu actions. Here the three sound entries are off and sharing is
     * on, and both the menu builder and the selection handler test them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no-track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Flips on every blink tick. The time text is made visible when the flag was true before the
     * flip and invisible otherwise.
     */
    private boolean blinkState = false;

    /**
     * Created on the activity's thread, so work posted from lookup callbacks runs on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    private int toolbarColor;

    /**
     * Receivers are non-null only while registered. onStart creates and registers them, and onStop
     * unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private int displayRotation = -1;

    /**
     * Index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever of
     * onServiceConnected and updatePlaylistView first sees both a list and a service acts on it
     * and clears it.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback-service connection. On connect it stores the service, refreshes the controls, and
     * resumes blinking for a paused own list. It then gives the list to a service with none or
     * adopts the service's equal list, and finally performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // bound to AudioService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update button states and time/track views
            updateNowPlaying();

            Playlist playerPlaylist;
            if ( audioService != null && isOwnPlaylistPlaying() )
            {
                if ( audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    // start blinking time text since there is no polling in
                    // this state
                    if ( blinker != null )
                    {
                        blinker.start();
                    }
                }
            }

            if ( playlist != null && audioService != null )
            {
                playerPlaylist = audioService.getPlaylist();
                if ( playerPlaylist == null ||
                        playerPlaylist.size() == 0 )
                {
                    // no player playlist, so push ours to service
                    audioService.setPlaylist(playlist);
                    // Every hand-off of this list to the service in this class sets playerType to
                    // 3 and turns the service's own auto-play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                }
                else if ( playlist.isSameAs(playerPlaylist) )
                {
                    // The service already plays an equal list, so this screen takes the service's
                    // object, and both sides then share one current index and state. The adapter
                    // is pointed at it so rows reflect the player.
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                    if ( playlistAdapter != null )
                    {
                        playlistAdapter.setPlaylist(playerPlaylist);
                    }
                }

                // Auto-play is allowed when the player is stopped, or paused on some other list. A
                // paused own list stays paused. Example: with the service paused on another list
                // and autoPlayTrack 2, track 2 starts here, while the same pause on this list only
                // clears the request.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                // An explicit track index wins over start-up auto-play. Both requests are cleared
                // whether or not playback started, so each fires at most once.
                if ( autoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if ( autoPlayOnStart )
                {
                    if ( canAutoPlay )
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection. On connect it stores the service, selects the shared cache file
     * and makes sure this screen's own cache data is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // bound to AudioCacheService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177342_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Blink tick for the paused state. startBlinking and stopBlinking drive the controller, and
     * stopBlinking leaves the time text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                // toggle the time text to make it blink
                if ( blinkState )
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so polling ends by itself on pause or stop. With no seek bar it reschedules
     * through the time view, which setTimeText has looked up by then.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the time text shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up navigation to a parent is offered only when the shared checker reports the material
     * theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here. If access is now granted,
     * the stored sound request goes on to the storage check. If not, the request is dropped. Every
     * result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_FOR_WRITE_SETTINGS:
                if ( canWriteSettings() )
                {
                    // requestWriteSettingsForSound sets both values together, so a -1 in either
                    // means the request was already dropped.
                    if ( pendingRequestCode != -1 && pendingSoundType != -1 )
                    {
                        requestStorageForSound(pendingRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a known service and
     * reach it as intents. Previous and next drive the service only while it plays this list, and
     * otherwise just move this list's current index.
     */
    @Override
    public void onClick(View v)
    {
        if ( v == null )
        {
            return;
        }

        int id = v.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // Play first hands this list to the service and starts at its current index, or 0
                // without a list. After moving with previous or next while idle, play therefore
                // starts the chosen track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if ( playlist != null )
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.prev )
        {
            // The service is only told to skip when it plays this list, so these buttons never
            // change another list's track.
            if ( isOwnPlaylistPlaying() )
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                playlist.previous();

                // the change won't have went to the service, so need to update
                // adapter
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isOwnPlaylistPlaying() )
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // the change won't have went to the service yet, so need to update
                // adapter
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Shuffle flips between the two modes, and any mode other than sequential counts as
            // on. The new mode is saved and announced by toast.
            if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list it starts
            // from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The entry's item id is the row index and its group picks the action. Every known group
     * returns true, even when a guard skipped the action. Unknown groups and entries with item id
     * -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if ( index == -1 )
        {
            return super.onContextItemSelected(item);
        }

        String fromUri;
        int groupId = item.getGroupId();
        switch ( groupId )
        {
            // Sound entries need system-settings write access first. Without it, the user is taken
            // through the write-settings prompt and the request resumes in onActivityResult.
            case CONTEXT_GROUP_RINGTONE:
                if ( ringtoneAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStorageForSound(REQUEST_CODE_FOR_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsForSound(REQUEST_CODE_FOR_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStorageForSound(REQUEST_CODE_FOR_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsForSound(REQUEST_CODE_FOR_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStorageForSound(REQUEST_CODE_FOR_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsForSound(REQUEST_CODE_FOR_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
            {
                // Shares describeTrack's line for the chosen row as plain text to any app that
                // accepts it. A missing list or row only shows an error toast.
                if ( shareAllowed )
                {
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if ( item1 != null )
                        {
                            String title = describeTrack(item1);
                            if ( title.length() == 0 )
                            {
                                title =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, appStringId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( intent != null )
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Play and stream entries both start the chosen row through playTrack.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the chosen row is the current track of the list the service
            // plays. Other rows are ignored.
            case CONTEXT_GROUP_PAUSE:
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if ( isCurrent )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if ( isCurrent )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Mark-as-finished rewinds the player when the row is the current track. Either way it
            // zeroes that row's stored progress in the cache service, and the redraw only happens
            // when something was actually changed.
            case CONTEXT_GROUP_MARK_AS_FINISHED:
                if ( audioService != null && playlist != null )
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isPlaying && playlist.isCurrentIndex(index);
                    if ( isCurrent )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if ( cacheService != null )
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        handled = true;
                    }
                    else
                    {
                        if ( cacheService != null )
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                    }

                    if ( handled )
                    {
                        // the change won't have went to the service, so need to update
                        // adapter
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Track info starts by showing the progress dialog. onPrepareDialog for that dialog
            // reads pendingTrackItem and launches the lookup.
            case CONTEXT_GROUP_TRACK_INFO:
            {
                if ( playlist != null )
                {
                    AudioItem item1 = playlist.getItem(index);
                    if ( item1 != null )
                    {
                        pendingTrackItem = item1;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download and play: a play intent naming this track, list and manager prefix is
            // wrapped as a PendingIntent and given to the cache service, which receives it with
            // the autoplay argument set. Without a bound cache service, the same request goes out
            // as a DOWNLOAD intent. Live streams and non-downloadable items are skipped silently.
            case CONTEXT_GROUP_DOWNLOAD:
            {
                if ( playlist != null )
                {
                    AudioItem item1 = playlist.getItem(index);
                    if ( item1 != null )
                    {
                        if ( item1.isDownloadable() && !item1.type.isLiveStream() )
                        {
                            // A fresh request code keeps this PendingIntent apart from ones made
                            // for other tracks, because PendingIntents that differ only in extras
                            // are otherwise treated as the same and reused.
                            int requestCode = IdGenerator.next();

                            // intent for AudioCacheService to play when downloaded
                            fromUri = item1.uri;

                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            Intent intent = new Intent("com.elnovan.montreal.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

                            if ( playlist != null )
                            {
                                intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177342_PlaylistManager.getPrefix());

                            if ( title != null && !title.isEmpty() )
                            {
                                intent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }

                            // intent for loading the playlist data before playing
                            Intent loadIntent =
                                    Radio177342_PlaylistManager.createLoadIntent(this, FILENAME);
                            // The load PendingIntent also gets its own fresh request code, for the
                            // same reason.
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0);
                            // Placed inside the play intent, so whoever fires it also holds a way
                            // to run the load of FILENAME.
                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode,
                                            intent, 0);
                            if ( pendingIntent != null )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService.download(fromUri, false, true,
                                            pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Download only: stores the file without auto-play, through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_GROUP_DOWNLOAD_KEEP:
            {
                if ( playlist != null )
                {
                    AudioItem item1 = playlist.getItem(index);
                    if ( item1 != null )
                    {
                        if ( item1.isDownloadable() && !item1.type.isLiveStream() )
                        {
                            fromUri = item1.uri;

                            if ( cacheService != null )
                            {
                                cacheService.downloadFile(fromUri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", fromUri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it nothing happens.
            case CONTEXT_GROUP_DOWNLOAD_CANCEL:
            {
                if ( playlist != null && cacheService != null )
                {
                    AudioItem item1 = playlist.getItem(index);
                    if ( item1 != null )
                    {
                        fromUri = item1.uri;
                        cacheService.cancelDownload(fromUri);
                    }
                }
                break;
            }

            // Deletes the cached file, through the bound service or through a DELETE intent to the
            // cache service.
            case CONTEXT_GROUP_DOWNLOAD_DELETE:
            {
                if ( playlist != null )
                {
                    AudioItem item1 = playlist.getItem(index);
                    if ( item1 != null )
                    {
                        fromUri = item1.uri;

                        if ( cacheService != null )
                        {
                            cacheService.deleteCachedFile(fromUri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        handled = true;
        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch extras, and starts
     * getting the playlist. Expandable lists are loaded or expanded by the manager in the
     * background, and fixed lists are built at once from resource arrays. Service binding waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // restore some of our state whether recreating from incoming state
        // or from a previous reusable Activity object
        boolean showingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        setToolbarTitle(R.string.Radio177342_activity_title);

        // The controls layout is inflated into the stub. Passing -1, which is View.NO_ID, lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility(View.GONE);
            }
        }

        // ==== Hook up custom UI events ====

        // set up button handlers and save references to
        // widgets we need to update during playback
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null )
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null )
        {
            stopButton.setOnClickListener(this);
        }

        // setup list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once. A reused object keeps the id it already has.
        if ( appStringId == -1 )
        {
            appStringId = StationNames.getStationId(this);
        }

        // Restores the track-info texts, any lookup in progress, the title and the refresh flags
        // under the keys that onSaveInstanceState writes.
        if ( savedInstanceState != null )
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was under way. It is remembered so the playlist
            // load below skips the data-age limit.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null )
            {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState
                            .getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState
                            .getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the control strip is not blank until the
            // service reports.
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if ( intent != null )
        {
            // AutoPlayTrack asks for a particular index. A notification launch is recorded so that
            // start-up auto-play stays off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play happens only on a fresh start, never after recreation or from a
        // notification.
        autoPlayOnStart =
                (savedInstanceState == null && !fromNotification);

        // if we're not already expanding/saving/loading playlist
        if ( !Radio177342_PlaylistManager.isLoadingOrExpanding(this) )
        {
            // Only expandable lists go through the manager, and only they need the refresh entry.
            playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio177342_track_types,
                            R.array.Radio177342_track_files);
            if ( playlistIsExpandable )
            {
                // The age limit below is 1000*60*60*24 = 86,400,000 ms. It drops to 0 when the
                // restored state shows the info dialog open or a lookup pending.
                needRefreshAction = true;

                // for savedInstanceState, using 0 maxAgeInMillisecs, otherwise
                // using 24 hour limit for data age
                loadPlaylist((!showingTrackInfo && !wasGettingTrackInfo ? 1000L * 60 * 60 * 24 : 0L));
            }
            else
            {
                // A fixed list is built here with the saved shuffle mode and the saved repeat
                // mode, which falls back to OFF when none was saved. It is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = KEY_PLAYLIST;
                builder = builder.addTracks(this,
                        R.array.Radio177342_track_files,
                        R.array.Radio177342_track_titles,
                        R.array.Radio177342_track_descriptions,
                        R.array.Radio177342_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                builder.className = this.getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // While the manager is already busy, a fresh launch still works out the flags itself.
            // A recreated activity keeps the values it restored.
            if ( savedInstanceState == null )
            {
                needRefreshAction =
                        playlistIsExpandable = Playlist.isExpandable(
                                this, R.array.Radio177342_track_types,
                                R.array.Radio177342_track_files);
            }

            // An expansion in progress shows the refresh progress now, or once the menu exists.
            if ( Radio177342_PlaylistManager.isExpanding(this) )
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The running lookup. It is cleared when results arrive, when the progress dialog is
     * cancelled, and on destroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, cleared by
     * showTrackInfo or an asset failure, and saved across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the live stream whose last lookup failed. A later request for the same uri gets an
     * empty info dialog without a new lookup. It is volatile so a write from a callback thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * True while the info dialog should be up. It is saved across recreation and cleared by OK or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description. It is saved with the state, reapplied when
     * the dialog is prepared, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Creates each track-info dialog on its first showDialog. Content is filled in onPrepareDialog
     * on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch ( id )
        {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View v = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = v;

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next request
                // builds a fresh one. With no task running, the dialog only closes and
                // pendingTrackItem is kept.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes share, and keeps the refresh entry only when
     * needRefreshAction is set. A refresh request that came before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        if ( shareVisible )
        {
            item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Now that the entry exists, showRefreshAction expands it and resets
            // startProgressWhenReady to false.
            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the pending item and the service reference, then runs the
     * base teardown.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle entries change the mode but still report not handled, so
     * the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch ( item.getItemId() )
        {
            case R.id.refresh:
                // save list position before it's refreshed below
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The mode is applied to this list and the service's list and saved, with no toast.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat entries act only with a list loaded. Without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a service track, the share text is the listening-to line for its now-playing
            // text, followed by the uri for remote items. Otherwise it is the description of this
            // list's current item. An empty result falls back to the station name. Example:
            // now-playing text T on a remote item with uri U gives the line for T, a space, then
            // U.
            case R.id.share:
            {
                String message = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String name = audioService.getNowPlayingText();
                    // The no-track text is never shared as a title.
                    if ( name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)) )
                    {
                        message = getString(R.string.listening_to, name);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ( item1 != null && item1.isRemote() )
                    {
                        if ( message.length() > 0 )
                        {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if ( message.length() == 0 )
                {
                    message = getString(R.string.listening_to, StationNames.getName(this, appStringId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop reports handled even when no service is known.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track on every pause, so they outlive stop and
     * recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills its fields from the trackInfo values. For the progress dialog,
     * starts the lookup that fits the pending item: stream info for live streams, tags from an
     * asset descriptor for bundled files, and a remote read for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch ( id )
        {
            case DIALOG_ID_TRACK_INFO:
                // Each section's heading, divider and text are shown only for a non-empty value,
                // so missing tags leave no blank rows. The title falls back to a no-title string.
                if ( showingTrackInfo && this.trackInfoView != null )
                {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if ( title != null )
                    {
                        title.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    // The stream section holds the status, listener and bitrate lines built by
                    // showTrackInfo. For file tracks it is empty and stays hidden.
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // The pending item is the one chosen in the context menu or restored from saved
                // state.
                if ( pendingTrackItem != null )
                {
                    if ( pendingTrackItem.type.isLiveStream() )
                    {
                        // A stream whose previous lookup failed is not asked again. It gets an
                        // info dialog with the item's own fields at once.
                        if ( isNewHtml(pendingTrackItem.uri) )
                        {
                            final AudioItem item = pendingTrackItem;
                            this.pendingTrackItem = item;

                            StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener()
                            {
                                /**
                                 * Receive the stream info when it's ready
                                 */
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only the failing uri is recorded here. The next request for
                                    // that uri skips the network.
                                    lastBadHtml = url;
                                }

                            };

                            trackInfoTask = new StreamInfoTask(callback);

                            ((StreamInfoTask) trackInfoTask).execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingTrackItem, TrackInfo2.empty(), null);
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingTrackItem;
                        this.pendingTrackItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            /**
                             * Receive the track info when it's ready
                             */
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, TrackInfo2.empty(), info);
                            }

                        };

                        // Bundled files are opened from the assets under the list's folder, when
                        // it has one. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if ( item.isAsset() )
                        {
                            trackInfoTask = new AssetInfoTask(callback);

                            try
                            {
                                String filename = item.uri;
                                String subfolder = playlist != null ? playlist.folder : null;
                                if ( subfolder != null && !"".equals(subfolder) )
                                {
                                    filename = subfolder + '/' + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                ((AssetInfoTask) trackInfoTask)
                                        .execute(afd);
                            }
                            catch ( IOException e )
                            {
                                // If the asset cannot be opened, the lookup is dropped, and the
                                // dialog removal and an error toast are posted to run after the
                                // current dialog preparation.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if ( uiHandler != null )
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio177342.this,
                                                    R.string.error_could_not_read_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                }

                            }

                        }
                        else
                        {
                            trackInfoTask = new RemoteInfoTask(callback);

                            ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is removed and a no-info toast is
                    // shown, both posted to the UI handler.
                    if ( uiHandler != null )
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Radio177342.this,
                                        R.string.track_has_no_info,
                                        Toast.LENGTH_SHORT).show();
                            }

                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the sound request once storage access is granted. Codes 1, 2 and 3 map to sound
     * types 1, 2 and 4. A denial or empty result drops the request, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, 1);
                }
                break;
            case REQUEST_CODE_FOR_NOTIFICATION_SOUND:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, 2);
                }
                break;
            case REQUEST_CODE_FOR_ALARM_SOUND:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return to an expandable list, the manager's last status picks the next step. EXPANDED
     * runs expansion again, SAVED reloads with the 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistIsExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio177342_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state, the refresh flags and the title under the keys that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            // The scroll offset is captured only while the info dialog is up. Otherwise no offset
            // is written, and onCreate reads 0.
            if ( showingTrackInfo && this.trackInfoView != null )
            {
                View v = this.trackInfoView.findViewById(R.id.scrollview);
                if ( v != null )
                {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        outState
                .putString("TrackInfoTitle", trackInfoTitle);
        outState
                .putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers for player, sound-setting and
     * playlist-manager broadcasts. It then refreshes the controls, which only takes effect if the
     * service is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Skipped while a binding is up or already requested. onStop resets both flags.
        if ( !serviceBound && !serviceStarted )
        {
            serviceStarted = true;
            Intent intent =
                    new Intent("com.elnovan.montreal.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same pass, and its connection callback selects and
            // loads the cache data.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter filter =
                    new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter =
                    new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter =
                    new IntentFilter(
                            "com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the cache pass, unbinds, unregisters the receivers, drops cached views and closes the
     * refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of FILENAME from
        // overlapping.
        if ( playlistIsExpandable &&
                !Radio177342_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound )
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setTrackTitle and resetProgress look these views up again when they are next needed.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Applies a toolbar swatch to the controls: the swatch color becomes their background, and its
     * text color, or the theme's when that is -1, becomes their tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        // -1 means no swatch color is available
        if ( swatchRgb != -1 )
        {
            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null )
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the controls' tint. -1 reads the text color from the toolbar theme and keeps the
     * previous color if the theme attribute does not resolve, and any other value is used as is.
     * The play, pause and stop icons and the title and time texts are then tinted.
     */
    private void applyThemeColor(int swatchTextRgb)
    {
        if ( swatchTextRgb == -1 )
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if ( themeId != 0 )
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            themeColor = swatchTextRgb;
        }

        // The accent color starts as the text color and is replaced by the theme's accent when a
        // toolbar theme resolves.
        accentColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( themeId != 0 )
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeColor);
        }

            ImageView imageView = (ImageView) findViewById(R.id.play);
            if ( imageView != null )
            {
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = (ImageView) findViewById(R.id.pause);
            if ( imageView != null )
            {
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

        TextView plainTextView;

        plainTextView = (TextView) findViewById(R.id.track_title);
        if ( plainTextView != null )
        {
            plainTextView.setTextColor(themeColor);
        }
        plainTextView = (TextView) findViewById(R.id.time_current);
        if ( plainTextView != null )
        {
            plainTextView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null )
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a listening-to line. With a title, the non-empty artist, album and year follow in
     * parentheses, comma-separated, and remote items append their uri. Without a title the uri is
     * used alone, and with neither the line has an empty title. Example: title Song, artist A,
     * year 1999 and remote uri U give Song (A, 1999) U.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";
        if ( item != null &&
                item.title != null && item.title.length() > 0 )
        {
            title = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if ( hasArtist || hasAlbum || hasYear )
            {
                title += " (";
                if ( hasArtist )
                {
                    title += artist;
                    if ( hasAlbum )
                    {
                        title += ", " + album;
                    }
                    if ( hasYear )
                    {
                        title += ", " + year;
                    }
                }
                else if ( hasAlbum )
                {
                    title += album;
                    if ( hasYear )
                    {
                        title += ", " + year;
                    }
                }
                else if ( hasYear )
                {
                    title += year;
                }
                title += ")";
            }

            if ( item.isRemote() )
            {
                if ( title.length() > 0 )
                {
                    title += " ";
                }
                title += item.uri;
            }
        }
        else if ( item != null &&
                item.uri != null && item.uri.length() > 0 )
        {
            title = item.uri;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the current list, then from the
     * service, then defaults to sequential. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Hands expansion to the playlist manager. A list with this screen's id, source and modes, but
     * no tracks added here, goes into the manager's shared slot, and the intent names the resource
     * arrays to fill it from. The manager is asked to save afterwards, and refresh progress is
     * shown until the receiver sees EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent(
                        "com.elnovan.montreal.Radio177342.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Radio177342_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = KEY_PLAYLIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        builder.className = this.getClass().getName();
        // The seed list travels through the shared slot rather than the intent, so the slot is
        // filled before the service is started.
        Radio177342_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177342_track_files);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177342_track_titles);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177342_track_descriptions);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177342_track_types);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        this.showRefreshAction();
    }

    /**
     * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum constant names.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Collapses the refresh action view and drops any deferred refresh request.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service holds a list equal to this screen's by isSameAs, whatever the playback
     * state.
     */
    private boolean isOwnPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load FILENAME no older than the given age. PlaylistManagerReceiver
     * handles the loaded and not-loaded broadcasts, and expands the list in the not-loaded case.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent =
                new Intent("com.elnovan.montreal.Radio177342.PlaylistManager.action.LOAD", null,
                        this, Radio177342_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if ( state != null )
        {
            int firstItemVisible = state.getInt("listIndex", 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(firstItemVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index when a
     * list exists, in this activity's own preferences.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int firstItemVisible = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, for example on an empty list, so 0 is stored.
            if ( firstItemVisible == -1 )
            {
                firstItemVisible = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if ( state != null )
            {
                SharedPreferences.Editor e = state.edit();
                if ( e != null )
                {
                    e.putInt("listIndex", firstItemVisible);

                    if ( playlist != null )
                    {
                        e.putString("playerState",
                                playlist.playbackState
                                        .name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes at once, so the position is stored before onPause returns.
                    e.commit();
                }
            }
        }
    }

    /**
     * Puts the current list in the manager's shared slot and asks the manager to save it to
     * FILENAME. The slot is filled first because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent(
                        "com.elnovan.montreal.Radio177342.PlaylistManager.action.SAVE",
                        null, this,
                        Radio177342_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", FILENAME);
        Radio177342_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks external storage, a valid index and a non-live track, then hands the item and the
     * list's folder to SetRingtoneService. Each failed check shows a toast naming the problem.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = null;
                if ( playlist.isValidIndex(trackIndex) )
                {
                    item = playlist.getItem(trackIndex);
                }
                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                getSoundTypeName(soundType)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones (type 1) also need phone hardware. Notification and alarm
                        // sounds do not.
                        if ( hasTelephony() || soundType != 1 )
                        {
                            Intent intent =
                                    new Intent(this,
                                            SetRingtoneService.class);
                            intent.putExtra(
                                    "com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent
                                    .putExtra(
                                            "com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE",
                                            soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        if ( soundType != 4 )
        {
            switch ( soundType )
            {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Below API level M the system has no per-app settings-write check, so access counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Reports no phone only when a telephony manager exists and it says PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony;

        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null &&
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            hasTelephony = false;
        }
        else
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null uri that differs from the last failed one. A null uri counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if ( html != null &&
                !html.equals(lastBadHtml) )
        {
            isNew = true;
        }

        return isNew;
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise it checks the service's
     * full path on disk.
     */
    private boolean cacheFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Records the request, then makes sure external-storage write access is held. With access, the
     * sound is set at once and the pending pair cleared. Without it, the system prompt is shown,
     * preceded by an explanation dialog when the system advises one, and the answer returns to
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStorageForSound(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is read here because this callback runs
                                        // after requestStorageForSound has returned.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio177342.this,
                                                        new String[]
                                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        }
        else
        {
            // With access already held, the request code picks the sound type: 1, 2 and 3 become
            // 1, 2 and 4.
            switch ( requestCode )
            {
                case REQUEST_CODE_FOR_RINGTONE:
                    setAsSound(pendingSoundType, 1);
                    break;
                case REQUEST_CODE_FOR_NOTIFICATION_SOUND:
                    setAsSound(pendingSoundType, 2);
                    break;
                case REQUEST_CODE_FOR_ALARM_SOUND:
                    setAsSound(pendingSoundType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this package.
     * onActivityResult picks the stored request up when the user returns, and declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsForSound(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // go to app settings
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri
                                        .parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_FOR_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Applies the mode to this list and to the service's list, which can be the same object. The
     * name is then saved, so lists built later start with it. The toast is skipped when null or
     * empty, which is what the menu entries pass.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist pl = null;
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }

        pl = (audioService != null ? audioService.getPlaylist() : null);
        if ( pl != null )
        {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }

    /**
     * Tells the service, sets this list's mode, and saves the name that onCreate, expandPlaylist
     * and the receiver read back as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }

    /**
     * Looks the time view up on first use and keeps it. The call is ignored if the layout has no
     * such view.
     */
    private void setTimeText(String info)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(info);
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it is still saved and
     * restored with the state.
     */
    private void setTrackTitle(String info)
    {
        statusText = info;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(info);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     * Back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it marks the request so
     * onCreateOptionsMenu can repeat it.
     */
    private void showRefreshAction()
    {
        boolean needsRefresh = false;
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            needsRefresh = true;
        }
        startProgressWhenReady = needsRefresh;
    }

    /**
     * Reuses one toast and swaps its text. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the task state right away, since it may be called off the UI thread, and posts the UI
     * work to the handler. A file's tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 i2, final TrackInfo tags)
    {
        // Cleared before posting, so a second request made before the post runs starts from a
        // clean state.
        this.trackInfoTask = null;
        pendingTrackItem = null;

        if ( uiHandler != null )
        {
            final TrackInfo2 info = i2;
            final AudioItem item1 = item;
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // An info object other than the empty one means a stream lookup answered. Its
                    // song title goes under the track title after a blank line, and the stream
                    // section lists status, listeners, peak, maximum and bitrate, one per line.
                    // Example: title T and song S give T, two line breaks, then S.
                    if ( info != null &&
                            info != TrackInfo2.empty() )
                    {
                        String newline =
                                System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle =
                                    item1.title +
                                            newline +
                                            newline +
                                            info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item1.title;
                        }

                        // A nonzero status counts as online.
                        String status =
                                getString((info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline));

                        trackInfoShoutcast =
                                status +
                                        newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        newline +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item1.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the file tags when given, and are empty
                    // strings otherwise. The description always comes from the item.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item1.description;

                    // Each new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewHtml(item1.uri);
                }
            });
        }
    }

    /**
     * Hands a newly delivered list to the service while keeping its place. If the service's list
     * matches the playlist field (which the receivers have already set to newList), it only copies
     * the playback state and hands the list over. If it does not match and is not the same list as
     * newList either, nothing happens at all.
     */
    private void syncPlaylist(Playlist newList)
    {
        if ( audioService != null && newList != null )
        {
            Playlist currentList = audioService.getPlaylist();
            if ( currentList != null )
            {

                // Otherwise the current index is carried over into the new list.
                if ( !currentList.matches(playlist) )
                {
                    if ( !currentList.isSameAs(newList) )
                    {
                        return;
                    }

                    // find currently playing index, then update the new
                    // playlist with it
                    int startIndex = currentList.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // playing item. Otherwise the playing item is searched in the new list, first
                    // as an item, then by uri. Example: old index 4 now holds another track while
                    // the playing one sits at 6 in the new list, so 6 becomes current.
                    if ( startIndex == -1 || !AudioItem.areSame(currentList.getItem(startIndex), audioService.getCurrentItem()) )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            startIndex = newList.indexOf(item);
                            if ( startIndex == -1 )
                            {
                                startIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            startIndex = -1;
                        }
                    }

                    // A search that fails gives -1, which fails this check, so the new list keeps
                    // its own index.
                    if ( newList.isValidIndex(startIndex) )
                    {
                        newList.setCurrentIndex(startIndex);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newList.playbackState = audioService.getState();
            }

            // update the new playlist
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up, and leaves the time text visible when
     * it stops.
     */
    private void stopBlinking()
    {
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null )
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Makes index current in this list. If the adapter has an item there and a service is known,
     * it hands the list to the service and sends a play intent for that index.
     */
    private void playTrack(int index)
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The adapter check keeps a tap on a row that is not there from reaching the service.
        if ( (adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying write the new now-playing
            // text, since it only sets the title while this field is null.
            trackTitleView = null;
            // If the binding has dropped, it binds again with the same intent and lets
            // onServiceConnected refresh the controls.
            if ( !serviceBound )
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Acts only when the service plays this screen's list. It shows the position or 0:00, sets the
     * title only when the title view has not been looked up yet, starts one-second polling while
     * playing, and sets the play and pause buttons.
     */
    private void updateNowPlaying()
    {
        if ( audioService != null && isOwnPlaylistPlaying() )
        {
            // A player with no track just shows 0:00. The buttons are still set below.
            if ( !audioService.hasTrack() )
            {
                setTimeText("0:00");
            }
            else
            {
                if ( trackTitleView == null )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if ( position != -1 )
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Polling starts only once the time view exists, because it is posted through that
                // view.
                if ( audioService.isPlaying() && currentTimeView != null )
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * At most one of play and pause is visible. Pause shows only while playing this screen's list,
     * and play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( isPlaying && isOwnPlaylistPlaying() )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( isPlaying && isOwnPlaylistPlaying() )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use or points it at the new list, then restores the saved
     * scroll position. After that it performs a pending auto-play once both list and service
     * exist, by the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void updatePlaylistView()
    {
        if ( playlistView == null )
        {
            return;
        }

        if ( playlistView.getAdapter() == null )
        {
            // create the adapter
            playlistView
                    .setAdapter(new PlaylistAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_radio177342));
        }
        else
        {
            // adapter already set up, so just tell it there's new data to
            // be displayed
            PlaylistAdapter liveAdapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if ( liveAdapter != null )
            {
                liveAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // auto-play if requested and the player is stopped or paused on another playlist
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                // isPlaying here means only that the service holds this list, not that audio is
                // playing.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean isPreparing = audioService.isStopped();

                // auto-play called for, so start playing, if not already
                if ( isPreparing || (audioService.isPaused() && !isPlaying) )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no start-up auto-play pending there is nothing more to do.
                if ( !autoPlayOnStart )
                {
                    return;
                }

                // normal start, so play the first track, if not already
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean isPreparing = audioService.isStopped();
                if ( isPreparing || (audioService.isPaused() && !isPlaying) )
                {
                    playTrack(0);
                }
            }
            // Start-up auto-play is cleared only once a service was there to act on it. Without
            // one, onServiceConnected handles it later.
            autoPlayOnStart = false;
        }
    }

    /**
     * Negative positions mean no row and are ignored. A tap plays the row.
     */
    @Override
    public void onItemClick(int position)
    {
        if ( position < 0 )
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu, where each entry's item id is the row position that
     * onContextItemSelected reads back. Invalid positions get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ( playlist == null || !playlist.isValidIndex(position) )
        {
            return;
        }

        AudioItem item = null;

        item = playlist.getItem(position);
        if ( item != null )
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            // hopefully won't see this, a title would be set to bring up
            // context menu
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone hardware, which setAsSound checks again.
        if ( ringtoneAllowed && hasTelephony() )
        {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if ( notificationAllowed )
        {
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if ( alarmAllowed )
        {
            menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if ( shareAllowed )
        {
            menu.add(CONTEXT_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list is taken from the
     * manager's shared slot, given the saved repeat and shuffle modes, synced with the service and
     * shown. A missing saved list triggers expansion, and an expansion error closes the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ( "com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // only push to the service if it has no playlist or already has ours
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) )
                {
                    updateService = false;
                }
                // The modes come from preferences rather than from the stored list, so the user's
                // latest choice wins. The updateService test above ran before playlist is
                // replaced, so "ours" there means the list shown until now.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio177342_PlaylistManager.getSharedPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if ( updateService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed, and blinking resumed if paused, because the
                    // service may already be playing this list.
                    updateNowPlaying();
                    if ( audioService != null && isOwnPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ( "com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No usable stored list, so one is built from the resources.
                expandPlaylist();
                return;
            }
            if ( "com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) )
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio177342_PlaylistManager.getSharedPlaylist();
                if ( expanded != null )
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    if ( updateService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion has finished, so the progress indicator is closed whether or not a
                // list came back.
                hideRefreshAction();
                return;
            }
            // Only the ERROR broadcast carries a status to act on. SAVED needs nothing here.
            if ( !"com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.montreal.Radio177342.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusName = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if ( statusName != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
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
     * Mirrors player broadcasts in the controls. All of them are ignored while the service plays
     * some other list or no service is known.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !isOwnPlaylistPlaying() )
            {
                return;
            }
            if ( "com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no state.
                switch ( AudioService.PlaybackState.valueOf(stateName) )
                {
                    // Preparing shows the new title and the pause button early, stops any blinking
                    // and rewinds the time display.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopping rewinds the progress and blanks the title, unless the title already
                    // shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null
                                && !statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the position and starts polling through updateNowPlaying.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Polling stops by itself once the player is not playing, so blinking is what
                    // marks the paused time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when one exists and always update the time text.
            if ( "com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ( "com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A text that arrives while the player
                // is stopped is blanked when the title currently shows some other non-null text.
                if ( text != null && text.length() != 0 )
                {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)) )
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR is acted on here. Its message replaces the title, and TRACK_CHANGED needs
            // nothing.
            if ( !"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.montreal.broadcast.ERROR".equals(action) )
            {
                String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                if ( message != null )
                {
                    setTrackTitle(message);
                }
            }
        }
    }

}
