/*
 * Runs the list screen for one radio playlist: it shows the tracks in a RecyclerView, drives a
 * bound AudioService for play, pause, stop, previous and next, and binds an AudioCacheService for
 * downloads and cache status. The playlist either comes from resource arrays or, when expandable,
 * is loaded, expanded and saved as JSON through Radio177372_PlaylistManager, whose results arrive
 * as local broadcasts handled by PlaylistManagerReceiver. Whichever of the playlist and the player
 * service becomes ready second performs the one auto-play check, using autoPlayTrack and
 * autoPlayPending. Context-menu actions set ringtones after the write-settings and storage
 * permission steps, share text, manage cached downloads or open a track-info dialog filled by
 * background info tasks. onStart binds services and registers receivers, and onStop saves, unbinds
 * and unregisters, so the bound fields are only valid between the two.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio177372
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ActivityThemeChecker parentReachability = new AndromoActivity.ActivityThemeChecker();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between the cache service connecting and disconnecting; cacheService is the reference
     * to use while it holds.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Radio177372.CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate asks StationNames for it; it is only read to build the station name
     * used as share text when nothing better is found.
     */
    int stationId = -1;
    /**
     * -1 while no ringtone request is in progress; otherwise the context-menu group (1 ringtone, 2
     * notification, 3 alarm) that started it, reused as the permission request code so
     * onRequestPermissionsResult can tell them apart.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position chosen from the context menu, passed
     * through applyWithStoragePermission and requestWriteSettingsPermission; -1 when nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tint for the player controls and text; applyThemeColor replaces it from the toolbar
     * theme or the toolbar swatch.
     */
    private int themeColor = -536870913 /* 0xdfffffff */;
    private int accentColor = -536870913 /* 0xdfffffff */;
    private int toolbarColor;
    private String statusText;
    /**
     * Set by onServiceConnected and cleared by onStop or a disconnect; playTrack uses it to choose
     * between binding and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * before the connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies next to the time view; it flips on every blink so the time
     * text alternates between shown and hidden while paused.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 if absent; consumed once
     * by whichever of onServiceConnected or refreshList gets both a playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection; on connect it refreshes the controls, reconciles which playlist
     * object the service and the screen share, and runs the pending auto-play check.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, so the activity calls AudioService
            // methods directly instead of through intents where it can.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist handoff, so they reflect whatever the
            // service was already doing.
            syncPlaybackUi();

            // A service that is paused on this very playlist gets the blinking time display, the
            // same cue the Paused broadcast would give.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The handoff only runs once the playlist is known; otherwise PlaylistManagerReceiver
            // or refreshList repeats it later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Reads as stopped OR (paused AND playing another playlist); for example a service
                // paused on this same playlist gives false, so auto-play never restarts a track
                // the user paused here.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A specific track from the intent wins over the generic first-track auto-play;
                // both flags are cleared afterwards so the check runs only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it selects the shared cache index and makes sure this
     * screen's own cache file is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.ensureLoaded("Radio177372_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            // The metadata binding depends on the cache service, so it is dropped with it.
            metadataTask = null;
        }
    };

    /**
     * Item whose track-info dialog is being prepared; onPrepareDialog for dialog 3 reads it, and
     * it is saved in the instance state so a rotation can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running background info lookup; kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * These track-info strings fill dialog 2 in onPrepareDialog and survive recreation through
     * onSaveInstanceState; an empty or null string hides its whole section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Live-stream URL that earlier failed to give metadata; isNewUrl compares against it so such a
     * stream shows empty info instead of being queried again.
     */
    volatile String lastBadUrl;
    /**
     * Scroll offset of the track-info dialog's description, captured on save and reapplied after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is on screen; its OK button and cancel clear it, and onCreate uses it to
     * avoid a cached playlist load that could race a reopened dialog.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist resources need expansion by the playlist manager instead of being
     * read directly; it decides load, save and refresh behaviour in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that did not come from the notification; the first auto-play check
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    /**
     * This screen's playlist; may be replaced by the service's instance or by a freshly loaded one
     * from the playlist manager.
     */
    private Playlist playlist;
    private CacheBinding metadataTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blinks the elapsed-time text while playback is paused; started on Paused and stopped on
     * Preparing, Stopped and Playing, each stop also forcing the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Each run shows the text if it was hidden and hides it if it was shown.
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing and stops rescheduling itself
     * as soon as it is not, so no explicit cancel is needed on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 is the service's no-position value; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting on the view ties the next tick to that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds the listening-to sentence for an item: title, then the non-empty album, artist and
     * year in parentheses, then the URI for remote items; with no title the URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String np = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean first = true;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        first = false;
                    }

                    if (hasArtist) {
                        // The first flag places a comma before a part only when an earlier part
                        // was written.
                        if (!first) {
                            title = title + ", ";
                        }

                        title = title + artist;
                        first = false;
                    }

                    if (hasYear) {
                        if (!first) {
                            title = title + ", ";
                        }

                        title = title + year;
                    }

                    title = title + ")";
                }

                np = title;
                // Remote items get their URI after a space, giving for example "Song (A) "
                // followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    np = title + item.uri;
                }
            } else {
                // Without a title the URI is used on its own when it is non-empty; otherwise the
                // sentence is formatted with an empty string.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    np = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, so even an empty
        // item yields that string.
        return this.getString(R.string.listening_to, np);
    }

    /**
     * Second step of setting a sound: makes sure external storage can be written, asking with a
     * rationale dialog if the platform suggests one, then calls setRingtone straight away when
     * already granted. The request code (1, 2 or 3) and position are stored first so the dialog
     * and onRequestPermissionsResult can finish the work.
     */
    private void applyWithStoragePermission(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is the negative button and -1 the positive one; only the
                                // positive button goes on to the system permission prompt, every
                                // other outcome clears the pending request.
                                switch (which) {
                                    case -2:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio177372.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }

                            }
                        },
                        new Radio177372.ConfirmDialogCancelListener());
            } else {
                // No rationale needed, so the system prompt is shown at once; the answer arrives
                // in onRequestPermissionsResult with this same code.
                int permissionRequestCode = requestCode;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            // The request code maps to the RingtoneManager type: 1 ringtone stays 1, 2
            // notification stays 2, and 3 alarm becomes 4.
            switch (requestCode) {
                case 1:
                    this.setRingtone(ringtoneType, 1);
                    break;
                case 2:
                    this.setRingtone(ringtoneType, 2);
                    break;
                case 3:
                    this.setRingtone(ringtoneType, 4);
                    break;
                default:
                    break;
            }

            // The work is done, so the pending request is cleared to keep onActivityResult from
            // repeating it.
            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elnovan.montreal.Radio177372.PlaylistManager.action.LOAD", (Uri) null, this, Radio177372_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177372_playlist.json");
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Finishes a track-info lookup: clears the lookup state, then on the handler replaces the
     * progress dialog with the info dialog filled from the item and the optional stream metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The handler was built with the activity, so the dialog changes run on that thread no
            // matter which thread the lookup callback uses.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; removing it rather than dismissing it makes
                    // the next lookup go through onCreateDialog again.
                    removeDialog(3);
                    String eol;
                    // TrackInfo2.empty() is compared by identity as the no-metadata value, which
                    // leaves only the item title and an empty stream section.
                    if (info != null && info != TrackInfo2.empty()) {
                        eol = System.getProperty("line.separator");
                        // A song title from the stream is placed under the item title after a
                        // blank line, built from two platform line separators.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // The stream section lists, one per line: online or offline from status
                        // (any non-zero counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + eol)
                                + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + eol + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners})
                                + eol + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are emptied here, so their sections stay hidden in
                    // dialog 2 for this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track-info dialog; onPrepareDialog copies these fields into
                    // it.
                    showDialog(2);
                    String infUrl = item.uri;
                    isNewUrl(infUrl);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel alert whose two buttons share one listener, which tells them apart by the
     * button code; dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows play or pause, never both: pause only while playback is on and the service is playing
     * this playlist, so music from another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null URL that differs from lastBadUrl; for example a null lastBadUrl makes
     * every non-null URL new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = url != null && !url.equals(this.lastBadUrl);
        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service gives for that name.
     */
    private boolean fileExistsInCache(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of setting a sound when the app may not change system settings: explains the
     * need, then opens the system write-settings screen for this package; its result returns to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -1:
                                // The positive button leaves for system settings and keeps the
                                // pending request, since onActivityResult needs it to continue.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elnovan.montreal"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                },
                new Radio177372.ConfirmDialogCancelListener());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place: if the
     * service is busy with a playlist that is neither this one nor the same as the new one,
     * nothing changes; otherwise the current item's index is found in the new list and the
     * playback state copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // matches compares with the screen's current playlist; only when the service holds
                // a different one is the current index recomputed.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it is left alone.
                        return;
                    }

                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the item is looked up in the new list, first as an object
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, such as -1 when the item is gone, leaves
                    // the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's state so list rows show playing or paused
                // correctly after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new one is simply
            // handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the shown text instead of queueing;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // 0 is Toast.LENGTH_SHORT; the empty text is replaced before each show.
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Looks the time view up lazily because onStop nulls some view fields and the view may not be
     * inflated yet; nothing happens if it is still missing.
     */
    private void setTimeText(String message) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(message);
        }
    }

    /**
     * Sets the tint of the play, pause and stop buttons and the title and time text. A value of -1
     * means no colour was given, so the text colour of the toolbar theme attribute is used, and if
     * that attribute is missing the previous colour stays.
     */
    private void applyThemeColor(int themeColor) {
        int parentTheme;
        if (themeColor == -1) {
            parentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, parentTheme));
            }
        } else {
            this.themeColor = themeColor;
        }

        // The accent starts as the tint and is then derived from the toolbar theme when that
        // attribute resolves.
        this.accentColor = this.themeColor;
        parentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, parentTheme), this.themeColor);
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            // SRC_IN recolours the button icons' opaque pixels with the tint while keeping their
            // shapes.
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        image = (ImageView) this.findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Last step of setting a sound: checks storage, playlist and item, refuses live streams and
     * refuses the phone ringtone on devices without telephony, then hands the item and the
     * playlist folder to SetRingtoneService. The first argument is the playlist position, the
     * second the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Radio177372.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to install, so the user gets a toast naming the
                    // sound type instead.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The text is kept in statusText as well so it can be restored after recreation and compared
     * against the no-track text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Makes the index current locally, then asks the service to play that track with auto-play
     * off; if the service is not yet bound, the same intent is used to bind it so the controls
     * update on connect.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this is only safe after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter; a null item or a missing service means nothing
            // is sent.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action and class come from the running service, and the track index travels
            // as an extra.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing the cached title view makes syncPlaybackUi look it up again and write the
            // new now-playing text, which it does only when this field is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                // 1 is Context.BIND_AUTO_CREATE.
                int flags = 1;
                this.bindService(serviceIntent, this.playerConnection, flags);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * Names a RingtoneManager type for messages: 1 ringtone, 2 notification, 4 alarm; 3 and every
     * other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Gives "radio_event", the lower-cased activity type with "_event" appended.
     */
    private static String getEventName() {
        String activityType = "Radio";
        activityType = activityType.toLowerCase() + "_event";
        return activityType;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards, using a template carrying the id, modes and class name; PLAYLIST_EXPANDED or
     * ERROR comes back as a broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.elnovan.montreal.Radio177372.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio177372_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio177372/radio_playlist_629644_504518_177372";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant; "OFF" is used when none is stored.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        expander.className = this.getClass().getName();
        Playlist template = expander.build();
        // The template is handed over through a static before the service starts, so the manager
        // can read it when the intent arrives.
        Radio177372_PlaylistManager.setCurrentPlaylist(template);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177372_track_files);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177372_track_titles);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177372_track_descriptions);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177372_track_types);
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177372_playlist.json");
        serviceIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        // The refresh spinner runs until the expanded or error broadcast stops it.
        this.startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time, restores the
     * saved scroll position and, once the service is bound, runs the pending auto-play check.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // The adapter receives this activity as context and as both click and context-menu
        // listener, with the radio row layout.
        if (adapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177372));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        this.restoreScroll();
        if (playlist != null) {
            // Without the service the auto-play flags stay set, so onServiceConnected performs the
            // check later.
            if (audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Auto-play only when the service is stopped or paused on another playlist, so
                    // a user's pause here is not undone.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing was requested, so the flags are left unchanged.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * All audio settings such as PLAYLIST_MODE and REPEAT_MODE live in this one named preferences
     * file; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
        return prefs;
    }

    /**
     * The mode kept in the preferences; without one, that of the playlist, else of the service,
     * else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to both the screen's and the service's playlist objects, stores it so
     * getPlaylistMode prefers it from now on, and toasts the message if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by constant name; getPlaylistMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name as REPEAT_MODE
     * for the next read, and toasts the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState in the activity's own
     * preferences, defaulting to the top.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topPosition);
            }

        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current index, so restoreScroll can return to the same place.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            if (topPosition == -1) {
                topPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * True only when the service, the playlist and the service's playlist exist and the two
     * playlists are the same; most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps needed no runtime grant to change system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    /**
     * Reports telephony when the manager is missing or when the phone type is not 0,
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = "mounted".equals(state);
        return isMounted;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the progress view if the item exists and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Copies the service's state to the controls when it is playing this playlist: title if not
     * already shown, elapsed time, the once-a-second updater while playing, and the play/pause
     * buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached, which playTrack and
                // onStop force by clearing the field.
                if (this.titleView == null) {
                    this.setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Starts the polling loop; progressUpdater then keeps rescheduling itself while
                // playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static and asks it to save to the JSON
     * file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.montreal.Radio177372.PlaylistManager.action.SAVE", (Uri) null, this, Radio177372_PlaylistManager.class);
        intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177372_playlist.json");
        Radio177372_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Row taps play the tapped track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = Radio177372.getEventName();
        String activityName = this.getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action; each uses the row position as item id and the action as
     * group id so onContextItemSelected can decode both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog and is added only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 ringtone also needs telephony; groups 2 alarm-free notification, 3 alarm and
            // 4 share depend only on their flags.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio177372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio177372.parentReachability.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 returns from the system write-settings screen: if the grant is now present and a
     * request is pending, the storage step continues; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.applyWithStoragePermission(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators; transport actions go to
     * the service as intents, while previous and next only move the local cursor when the service
     * is busy elsewhere.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    String eventName = Radio177372.getEventName();
                    String activityName = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service moves; otherwise only the local
                // cursor moves and the rows are redrawn to show it.
                if (this.isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the effective mode from
                // getPlaylistMode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // value; the return and breaks all end the method.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The menu item id carries the playlist position and the group id selects the action. The
     * groups match those added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 as item id means no row position, so the item goes to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            boolean changed;
            String text;
            Intent intent;
            AudioItem item;
            PendingIntent autoplayIntent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            // The row position rides in the ringtoneType parameter and later
                            // reaches setRingtone as its position.
                            this.applyWithStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // Group 4 builds a plain-text SEND intent from the item's listening-to
                        // sentence, with the station name as fallback text.
                        intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null) {
                                text = this.formatNowPlaying(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                text = this.getString(R.string.error_could_not_get_selected_item);
                                // 1 is Toast.LENGTH_LONG.
                                Toast.makeText(this, text, 1).show();
                            }
                        } else {
                            text = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, 1).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a downloadable non-stream item and starts it when ready: the
                // play request and a playlist reload request are wrapped in PendingIntents for the
                // cache service to fire after the download.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            String uri = item.uri;
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents with the same code and equal intents would be shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            intent = new Intent("com.elnovan.montreal.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177372_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.elnovan.montreal.extra.TITLE", title);
                            }

                            // The load intent lets the audio service reload this playlist from its
                            // JSON file before playing the track.
                            Intent loadIntent = Radio177372_PlaylistManager.createLoadIntent(this, "Radio177372_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent starts the service with the same URI
                                // and auto-play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.montreal.extra.FROM_URI", uri);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(intent);
                                }

                                String eventName = Radio177372.getEventName();
                                String activityName = this.getActivityTitleForAnalytics();
                            } else {
                                text = this.getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, 1).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads a downloadable non-stream item without auto-play, through the
                // bound service or a DOWNLOAD intent.
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, only while the cache service is bound.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the chosen track.
                case 14:
                case 15:
                    this.playTrack(position);
                    String eventName = Radio177372.getEventName();
                    String activityName = this.getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses, but only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Group 17 stops under the same current-track condition as pause.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Group 18 restarts a track from the beginning: for the current track the service
                // playback is reset, and the saved cache progress is set to 0 for any track when
                // the cache service is bound; the rows are redrawn if anything changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            } else {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the radio controls, wires the buttons, prepares the list,
     * restores dialog and status state, sets the auto-play flags and starts or builds the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio177372_activity_title);
        // The controls come from a ViewStub swapped to the radio layout at runtime; the stub is
        // hidden if inflation gives no view.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get click listeners here.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is looked up once and kept across later calls.
        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track-info dialog fields, the pending lookup, the status text and the menu
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = this.pendingItem != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh launch; recreation and notification taps return to
        // the current state without starting playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made.
        if (!Radio177372_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177372_track_types, R.array.Radio177372_track_files);
            boolean fileTypes2;
            if (this.playlistExpandable) {
                this.needRefresh = true;
                fileTypes2 = false;
                // When a track-info dialog is shown or pending, the load passes a maximum age of 0
                // instead of one day.
                if (!this.showingTrackInfo && !hasTrackInfo) {
                    fileTypes2 = true;
                }

                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                this.loadPlaylist(fileTypes2 ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio177372/radio_playlist_629644_504518_177372";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio177372_track_files, R.array.Radio177372_track_titles,
                        R.array.Radio177372_track_descriptions, R.array.Radio177372_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // After a recreation the restored flags are kept; a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177372_track_types, R.array.Radio177372_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion already running resumes the refresh animation.
            if (Radio177372_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        int toolbarColor = -1;
        this.applyThemeColor(toolbarColor);
    }

    /**
     * Dialog 2 is the track-info alert, whose OK and cancel both clear showingTrackInfo; dialog 3
     * is the indeterminate progress shown while info loads, whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog dialog;
        Dialog dlg = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dlg = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a new one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Keeps share as an always-shown action when enabled and keeps refresh only when the playlist
     * can be refreshed, starting a deferred refresh animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup so it does not report into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here fall through to the superclass; the shuffle items leave handled
     * false, so they reach it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        String share;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                share = getString(R.string.no_current_track);
                Toast.makeText(this, share, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can restore it when
                // the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                share = "";
                // The service's now-playing text is preferred unless it is empty or equals the
                // no-track text; a remote item's URI is appended.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        share = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }

                        share = share + item.uri;
                    }
                } else if (playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    share = formatNowPlaying(item);
                }

                // Station name fallback so the shared text is never empty.
                if (share.length() == 0) {
                    share = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", share);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll and playback position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track fields, or for dialog 3 starts the lookup that suits the
     * pending item; each lookup ends in showTrackInfo through its callback.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            TextView titleText;
            // Each section below has a heading, a rule line and a text view, all shown when its
            // field is non-empty and all hidden otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View hr = this.trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                hr = this.trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                hr = this.trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = this.trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                hr = this.trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }

                    if (titleText != null) {
                        titleText.setText(this.trackDescription);
                        titleText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has been laid out, when
                        // the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // A null pending item, for example after the lookup was cleared, gives a toast
            // runnable instead of a lookup.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata unless the URL is the last one
                    // known to fail, in which case the dialog opens at once with empty info.
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        Radio177372LoadListener streamCallback = new Radio177372LoadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.loadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Radio177372InfoCallback callback = new Radio177372InfoCallback(this, item);
                    // Bundled assets are read from an AssetFileDescriptor, prefixed with the
                    // playlist folder when it is set; other items are read from their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.loadTask = task;

                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String fileName;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + url;
                            } else {
                                fileName = url;
                            }

                            AssetFileDescriptor fileDesc = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fileDesc});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio177372ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Radio177372ToastRunnable(this));
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: codes 1, 2 and 3 set the ringtone, notification or
     * alarm sound (types 1, 2, 4) at the pending position when the first result is 0,
     * PERMISSION_GRANTED; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        byte type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    type = 1;
                    this.setRingtone(this.pendingRingtoneType, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    type = 2;
                    this.setRingtone(this.pendingRingtoneType, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    type = 4;
                    this.setRingtone(this.pendingRingtoneType, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, granted or not.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad and reloads according to the
     * manager's last status: re-expand after an expansion, reload a saved file no older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup and menu state that onCreate restores; the description scroll
     * offset is read from the live dialog view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds the player and cache services once, registers the
     * three local receivers if absent, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindPending keeps a second onStart before the connection arrives from binding again.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.elnovan.montreal.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
            // The cache service is bound in the same step, so it is unbound with the player in
            // onStop.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is created only when its field is null, which onStop restores, so no
        // receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.montreal.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio177372.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio177372.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio177372.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the service state at once when the service is already connected.
        this.syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views, undoing
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio177372_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both connections are released only when the player is bound, matching how onStart binds
        // them together.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are looked up again next time, which also makes syncPlaybackUi rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background colour of -1 means none was found, so the controls keep their background; the
     * tint always goes to applyThemeColor, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout mcView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mcView != null) {
                mcView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(tintColor);
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the player state, and redraws the list when anything changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Radio177372 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for a completed pass that changed at least one entry.
            if (!this.isCancelled() && result) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        /**
         * Works on the owner's playlist and services; each loop checks isCancelled so onStop's
         * cancel ends the pass early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                // Queued downloads start only when NetworkState.isMobileConnected() is true.
                boolean acceptMobile = NetworkState.isMobileConnected();
                if (this.owner.audioService != null) {
                    boolean playing = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as current
                    // item so no row counts as current.
                    AudioItem current = playing ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                boolean fileAvailable;
                                if (cacheItem.downloaded) {
                                    // A cached entry stays available only while its file exists. A DOWNLOADED entry whose file is gone
                                    // is reset to NONE.
                                    fileAvailable = this.owner.fileExistsInCache(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        this.owner.cacheService.setItemDownloaded(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileAvailable = this.owner.fileExistsInCache(cacheItem.fileName);
                                    if (fileAvailable) {
                                        this.owner.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (acceptMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone otherwise.
                            if (playing && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    listChanged = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; a row whose file still
                    // exists, or which is not in a downloaded state, is skipped unchanged.
                    int count = this.owner.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (this.owner.fileExistsInCache(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.owner.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (this.owner.fileExistsInCache(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            return listChanged;
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the screen's one with
     * the stored modes applied and is passed to the service; a load failure starts an expansion;
     * expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playAfterSync;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: the service takes the new
                // playlist only if it had none or held the same one.
                playAfterSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio177372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once; the expanded path has its own save
                    // after expanding.
                    savePlaylist();
                    if (playAfterSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // A service paused on this playlist gets the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playAfterSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio177372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playAfterSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if (!"com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.elnovan.montreal.Radio177372.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a status name that is
                        // not a PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }

                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Mirrors service broadcasts into the title, time, seek bar, buttons and rows, but only while
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                String text;
                if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                    intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState constant name; valueOf throws for any
                    // other string.
                    switch (AudioService.PlaybackState.valueOf(text)) {
                        // Preparing shows the pause button early and resets the position display
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        // Stopped resets the controls and clears the title unless it already shows
                        // the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Playing resyncs the controls, which also restarts the once-a-second
                        // position updater.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows redraw after every state change so their playing or paused marks follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    // Position broadcasts move the seek bar, when there is one, and the time text
                    // to the new position.
                    if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                        int seekPosition;
                        if (seekBar != null) {
                            seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                            setTimeText(TimeFormatter.format(seekPosition));
                        }

                    } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes the no-track text; while stopped, any other text
                        // blanks the title unless it already reads no-track.
                        text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }

                        setTitleText(text);
                    } else if (!"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                            text = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                            if (text != null) {
                                setTitleText(text);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Dismissing a confirm dialog without a button clears the pending ringtone request, as the
     * negative button does.
     */
    private final class ConfirmDialogCancelListener
            implements DialogInterface.OnCancelListener {
        @Override
        public final void onCancel(DialogInterface dialog) {
            Radio177372.this.permissionRequestCode = -1;
            Radio177372.this.pendingRingtoneType = -1;
        }
    }
}
