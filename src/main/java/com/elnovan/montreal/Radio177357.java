/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, hands playback to a bound
 * AudioService and tracks downloads through a bound AudioCacheService. Requests go out to the
 * audio, cache, ringtone and playlist-manager services as startService intents, and results come
 * back as local broadcasts to the inner receivers, which update the title, time label, seek bar,
 * play and pause buttons and list rows. When the service holds the same playlist as the activity,
 * the two often share one Playlist object, so shuffle and repeat changes are written to both and
 * also stored in shared preferences. onStart binds the services and registers the receivers,
 * onStop undoes both, and a pending auto-play runs in refreshList or in the audio connection
 * callback, whichever first has both a playlist and a service. Ringtone, notification and alarm
 * requests pass a write-settings check and then a storage-permission check, and the pending
 * request is kept in two fields while the dialogs are open.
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

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so row and button events all arrive in this class.
 */
public class Radio177357
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * reads them, and onSaveInstanceState stores them so the dialog can be refilled after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is looking up. It is non-null while a lookup
     * is pending, and it is saved and restored so that a recreated activity still treats the
     * lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * Background lookup that is running now. It is cancelled when the progress dialog is cancelled
     * and when the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value last passed to StreamInfoTask's onError. hasNewHtml refuses a stream lookup for a URI
     * equal to it. Being volatile, a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The pending sound request is kept across the settings and permission dialogs as a request
     * code (1 ringtone, 2 notification, 3 alarm) plus a playlist position. -1 means nothing is
     * pending, and each path that ends a request resets both fields.
     */
    private int permissionRequestCode = -1;
    private int permissionTargetType = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor;
    /**
     * -1 means not yet set. onCreate fills it from StationNames.getStationId, and the share code
     * passes it to StationNames.getName when the share text would otherwise be empty.
     */
    int accentColor = -1;
    /**
     * Foreground colors for the control icons and labels. applyToolbarColors replaces these
     * starting values.
     */
    private int toolbarColor = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * serviceBinding is true from a bindService call until onStop, and serviceBound only once the
     * audio connection reports connected. onStart checks both so it does not bind twice while a
     * bind is still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Switches for the item context menu and its actions. With the values set here only sharing is
     * offered, and the ringtone, notification and alarm entries stay out of the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Root view of the inflated track-info layout, created in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is reset to 0 for each new dialog and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when this
     * is set.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * playlistExpandable: the track list comes from resource arrays that the playlist manager
     * expands and saves to a file. autoPlayPending: track 0 should start once a playlist and the
     * service are both available.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * The refresh action item. It stays null until the options menu is created, or when the menu
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress keeps a request to show refresh progress that arrived before the menu item
     * existed, so onCreateOptionsMenu can honor it later. needRefreshAction decides whether the
     * refresh entry stays in the menu.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private CacheBinding pendingLoad;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra, or -1 for none. Whichever of refreshList and
     * onServiceConnected first has both a playlist and a service uses it, then sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this class, because the field is static.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * Returns the class names listed in the activity_000_classes string array, as the base
     * activity asks for them.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes this activity and the "material" key to the shared checker to decide whether a parent
     * screen can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Fixed answers to the base activity's configuration hooks: a toolbar is used, this is not a
     * detail screen, and the base class does not handle custom window colors.
     */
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

    /**
     * Overridden with an empty body and no super call, so whatever the base class does here is
     * skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the text used for sharing an item. With a title, whichever of album, artist and year
     * are non-empty are added in that order inside parentheses. For example, title "Song", album
     * "LP", artist "" and year "1999" give "Song (LP, 1999)". Without a title the URI is used on
     * its own, and a null item leaves the text empty. The result is always placed into the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        int hasAlbum = 0;
        int hasShoutcast = 0;
        int hasArtist = 0;
        String ssTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                if (shoutcast != null && shoutcast.length() > 0) {
                    hasShoutcast = 1;
                }
                // Parentheses are added only when at least one detail is present, so a title with
                // no album, artist or year stays as it is.
                if (hasAlbum != 0 || hasArtist != 0 || hasShoutcast != 0) {
                    String details = trackTitle + " (";
                    if (hasAlbum != 0) {
                        details = details + album;
                        if (hasArtist != 0) {
                            details = details + ", " + artist;
                        }
                        if (hasShoutcast != 0) {
                            details = details + ", " + shoutcast;
                        }
                    } else if (hasArtist != 0) {
                        details = details + artist;
                        if (hasShoutcast != 0) {
                            details = details + ", " + shoutcast;
                        }
                    } else if (hasShoutcast != 0) {
                        details = details + shoutcast;
                    }
                    trackTitle = details + ")";
                }
                ssTitle = trackTitle;
                // For a remote item the URI follows the title after one space, so the shared text
                // holds the address as well.
                if (item.isRemote()) {
                    if (ssTitle.length() > 0) {
                        ssTitle = ssTitle + " ";
                    }
                    ssTitle = ssTitle + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    ssTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, ssTitle);
    }

    /**
     * Called by the base activity with the toolbar swatch color. -1 means no swatch, and then the
     * controls background is left as it is. The second color is always passed on to
     * applyToolbarColors, where -1 picks the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int icsBlueColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(icsBlueColor);
    }

    /**
     * Picks the foreground color for play, pause, stop and the two text labels. A given color is
     * used as is. -1 reads the text color of the theme named by the toolbar_theme attribute, and
     * keeps the previous value when that attribute resolves to 0. toolbarThemeColor starts as the
     * same color and then takes the theme's accent color, with the chosen color as fallback. Views
     * missing from the current layout are skipped.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        this.toolbarThemeColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.toolbarColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the color only over the icon's opaque pixels, so the icon keeps its
            // shape and takes the new tint.
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Storage step of a sound request. The code and position are stored first because the answer
     * comes back asynchronously in onRequestPermissionsResult. Without WRITE_EXTERNAL_STORAGE it
     * shows a rationale dialog or asks the system directly. With the permission it sets the sound
     * at once and clears the pending state. Request codes 1, 2 and 3 become sound types 1, 2 and
     * 4, the only values getRingtoneTypeName accepts.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTargetType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog attaches this listener to both buttons, so which tells them
                // apart: -1 (BUTTON_POSITIVE) goes on to the system request, and -2
                // (BUTTON_NEGATIVE) drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio177357.this.permissionRequestCode = -1;
                                Radio177357.this.permissionTargetType = -1;
                                return;
                            case -1:
                                // Uses the stored code, which equals the requestCode argument
                                // stored above, because the anonymous listener cannot read the
                                // method's parameter without it being final.
                                ActivityCompat.requestPermissions(Radio177357.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio177357.this.permissionRequestCode);
                                return;
                            default:
                                Radio177357.this.permissionRequestCode = -1;
                                Radio177357.this.permissionTargetType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Closing the dialog with back or a touch outside it drops the request as
                    // well, so no stale code or position stays behind.
                    public void onCancel(DialogInterface dialog) {
                        Radio177357.this.permissionRequestCode = -1;
                        Radio177357.this.permissionTargetType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Reached only when the permission is already granted. Any code other than 1, 2 or 3 sets
        // nothing, and the pending state is still cleared after the switch.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTargetType = -1;
    }

    /**
     * Ends a storage request started by requestStoragePermissionAndSet. The position comes from
     * permissionTargetType, not from the result. An empty grantResults array counts as a denial.
     * Codes other than 1 to 3 go to the base class. The pending fields are cleared in every case,
     * including codes this class did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTargetType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTargetType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTargetType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTargetType = -1;
    }

    /**
     * Settings step, used when the app may not change system settings. It stores the request, and
     * on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the grant on return and moves on to the storage step. The pending
     * fields are not saved in onSaveInstanceState, so they last only while this activity instance
     * does.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTargetType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio177357.this.permissionRequestCode = -1;
                        Radio177357.this.permissionTargetType = -1;
                        return;
                    case -1:
                        // The package URI limits the settings screen to this app's own
                        // write-settings switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elnovan.montreal"));
                        Radio177357.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio177357.this.permissionRequestCode = -1;
                        Radio177357.this.permissionTargetType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Radio177357.this.permissionRequestCode = -1;
                Radio177357.this.permissionTargetType = -1;
            }
        });
    }

    /**
     * Below API 23 no runtime grant is needed, so true is returned. The short-circuit || also
     * keeps Settings.System.canWrite, which exists only from API 23, from being called on older
     * systems.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. resultCode is ignored and
     * the grant is checked again directly. If it is granted and a request is still pending, the
     * storage step runs next. Otherwise the request is dropped. Every result, code 50 included, is
     * also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.permissionTargetType == -1)) {
                    requestStoragePermissionAndSet(this.permissionRequestCode, this.permissionTargetType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTargetType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context-menu items carry the playlist position as the item id and the action as the group
     * id, as set up in onCreateItemContextMenu. An id of -1 goes to the base class. A handled
     * group returns true even when a check fails and nothing happens, while unknown groups fall
     * through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String ssTitle;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            int menuType = item.getGroupId();
            switch (menuType) {
                // Groups 1 to 3 (ringtone, notification, alarm) run only when their switch is on.
                // They go through the settings step when writing is not yet allowed, then the
                // storage step with the same code and position.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                        break;
                    }
                    break;
                // Shares the item's text as a plain-text SEND intent, falling back to the station
                // name when the text is empty. A missing playlist or item shows a toast and starts
                // nothing.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                ssTitle = getNowPlayingText(item2);
                                if (ssTitle.length() == 0) {
                                    ssTitle = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", ssTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
                // lookup for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if (infoItem != null) {
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Cancelling a download works only while the cache service is bound. Otherwise the
                // selection does nothing.
                case 13:
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        if (cacheItem != null) {
                            this.cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Only items that can be downloaded and are not live streams are fetched. With the
                // cache service bound the call goes straight to it. Otherwise the cache service is
                // started with a download intent and autoplay set to false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(downloadItem.uri);
                                break;
                            }
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Download then play. A play intent for the audio service carries the position,
                // playlist id, manager action prefix and title, plus a PendingIntent that reloads
                // the saved playlist file. The play intent is itself wrapped in a PendingIntent
                // and handed to the cache service, which is given autoplay so it can fire that
                // intent after the download.
                case 11:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps the system from handing
                            // back an earlier PendingIntent for the same service, which would
                            // carry that request's old extras.
                            int nextRequestCode = IdGenerator.next();
                            Playlist itemPlaylist = this.playlist;
                            String itemTitle = playItem.title;
                            Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177357_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.elnovan.montreal.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio177357_PlaylistManager.buildLoadIntent(this, "Radio177357_playlist.json");
                            // This PendingIntent gets its own fresh request code, so it stays
                            // separate from the play PendingIntent built below.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                break;
                            } else if (this.cacheService != null) {
                                this.cacheService.download(playItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.montreal.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service holds this same playlist and the position is its
                // current index. Other tracks are ignored. Auto-play is switched off before the
                // pause is sent.
                case 16:
                    if (!(this.audioService == null || this.playlist == null)) {
                        int resumePlaylistIndex;
                        if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                            resumePlaylistIndex = 0;
                        } else {
                            resumePlaylistIndex = 1;
                        }
                        if (resumePlaylistIndex != 0) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Stops under the same condition as pause, and only the current track of this
                // playlist can be stopped from its row.
                case 17:
                    if (!(this.audioService == null || this.playlist == null)) {
                        int stopItem;
                        if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                            stopItem = 0;
                        } else {
                            stopItem = 1;
                        }
                        if (stopItem != 0) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Resets a track to the start. For the current track the service's playback is
                // reset and its cached progress set to 0. For any other track only the cached
                // progress is cleared, which needs the cache service. The list is rebound only
                // when something changed.
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean currentTrack;
                        boolean update = false;
                        if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                            currentTrack = false;
                        } else {
                            currentTrack = true;
                        }
                        if (currentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the cached file, either through the bound service or by starting the
                // cache service with a delete intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(deleteItem.uri);
                                break;
                            }
                            intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.montreal.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                            break;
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
     * Final step of a sound request. It checks in order that external storage is mounted, a
     * playlist exists, the position is valid and the item is not a live stream, and shows a toast
     * at the first failure. The work itself goes to SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The toast names the requested sound type, so type must be 1, 2 or 4
                        // here, or getRingtoneTypeName throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), 1).show();
                        return;
                    }
                    boolean canSet = true;
                    // Only the ringtone type (1) needs a phone. Notification and alarm sounds go
                    // through on any device.
                    if (!isPhone() && type == 1) {
                        canSet = false;
                    }
                    if (canSet) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), 1).show();
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. When the
     * telephony service is unavailable the device is also counted as a phone.
     */
    private boolean isPhone() {
        TelephonyManager    tm = (TelephonyManager)
                        Radio177357.this.getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Fills the long-press menu for a row. Each entry's group id names the action and its item id
     * is the position, which onContextItemSelected reads back. An invalid position or no playlist
     * leaves the menu empty. Track info needs a non-null item, and the ringtone entry also needs
     * isPhone, the same check setAsRingtone makes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhone()) {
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

    /**
     * Accepts only the sound types 1, 2 and 4. Any other value throws, so callers pass the type
     * already mapped from the request code, never the alarm request code 3.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Can be called from a background task's callback. The UI work is therefore posted to the main
     * handler. The progress dialog (3) is removed first, then the info dialog (2) is shown. A
     * file's tags, when given, fill the artist, album and year.
     */
    private void showTrackInfo(AudioItem trackItem, TrackInfo2 info, final TrackInfo tags) {
        // Clearing both before the posted work means onSaveInstanceState no longer stores a
        // pending lookup, and cancelling the progress dialog finds no task to cancel.
        this.pendingItem = null;
        this.trackInfoTask = null;
        if (this.mainHandler != null) {
            final TrackInfo2 trackInfo2 = info;
            final AudioItem audioItem = trackItem;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    Radio177357.this.removeDialog(3);
                    String online;
                    // A null result and the shared empty instance are both treated as no stream
                    // data. Only the item title is shown, and the stream-status text is left empty
                    // so its section is hidden.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        Radio177357.this.trackInfoTitle = audioItem.title;
                        online = "";
                    } else {
                        String trackTitle;
                        String NL = System.getProperty("line.separator");
                        // When a song title is present it follows the item title after a blank
                        // line. For example, "Station" and "Song" give "Station", an empty line,
                        // then "Song".
                        if (trackInfo2.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + NL + NL + trackInfo2.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        Radio177357.this.trackInfoTitle = trackTitle;
                        // Status text in five lines: online or offline from status, current and
                        // unique listeners, peak listeners, maximum listeners, then bitrate.
                        online = "" + Radio177357.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL + Radio177357.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners)}) + NL + Radio177357.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo2.peakListeners)}) + NL + Radio177357.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo2.maxListeners)}) + NL + Radio177357.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo2.bitrate)});
                    }
                    Radio177357.this.trackInfoShoutcast = online;
                    // Artist, album and year come from a file's tags, or are cleared so that values
                    // from an earlier dialog do not show through.
                    Radio177357.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Radio177357.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Radio177357.this.trackInfoYear = tags != null ? tags.year : "";
                    Radio177357.this.trackInfoDescription = audioItem.description;
                    // Each new dialog starts at the top, and showingTrackInfo has to be true
                    // before showDialog, because onPrepareDialog fills dialog 2 only when it is
                    // set.
                    Radio177357.this.trackInfoScrollY = 0;
                    Radio177357.this.showingTrackInfo = true;
                    Radio177357.this.showDialog(2);
                    Radio177357.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button constant. onCancel
     * covers a dismissal that uses neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Refreshes title, time and buttons only while the bound service holds this activity's
     * playlist. The title comes from the service only when the title view has not been looked up
     * yet, which is the case after playTrack or onStop clears it. A position of -1 shows as 0:00.
     * While playing, progressUpdater is scheduled one second ahead.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility: pause is VISIBLE (0) and play GONE (8) while this playlist
     * is playing, and the reverse otherwise. Buttons are looked up lazily and skipped when the
     * layout lacks them.
     */
    private void updateControls(boolean isPlaying) {
        boolean z = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            z = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist by isSameAs, whether or not anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying;
        if (this.audioService == null || this.playlist == null) {
            isPlaying = false;
        } else {
            isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Returns false for a null URI or for one equal to the last StreamInfoTask error value, and
     * true for any other value.
     */
    private boolean hasNewHtml(String newHtml) {
        if (newHtml == null || newHtml.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Brings the cache service's records in line with the files on disk and with the service's
     * playback state, working in the background. It redraws the list if any record changed.
     * activity is used without a check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio177357 activity;

        /**
         * Needs both a playlist and the cache service, and otherwise returns false. Each loop
         * checks isCancelled between items, so cancel(true) from onStop ends a run early.
         */
        @Override
        protected Object doInBackground(Object... params) {
            String id;
            int count;
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Read once per run. When it is true, queued downloads are started further down.
                boolean connectedMobile = NetworkState.isMobileConnected();
                if (this.activity.audioService != null) {
                    // resumeTrack tells whether the service holds this playlist. When it does not,
                    // the empty item is used for the same-item check.
                    boolean resumeTrack = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = resumeTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            id = item.uri;
                            boolean same = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isDownloaded(id)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(id);
                                boolean usable = false;
                                // A saved entry remains saved only while its file still exists.
                                // In any other case the saved flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (this.activity.cacheService != null) {
                                        String str = cacheItem.fileName;
                                        if (str != null && str.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            usable = true;
                                        }
                                    }
                                    if (!usable) {
                                        this.activity.cacheService.setItemDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // gets the flag when its file exists, and is reset to NONE
                                    // when it does not.
                                    if (this.activity.cacheService != null) {
                                        String str2 = cacheItem.fileName;
                                        if (str2 != null && str2.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            usable = true;
                                        }
                                    }
                                    if (usable) {
                                        this.activity.cacheService.setItemDownloaded(id, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state comes from the record as read above, before the
                                // changes just made to it.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only on a mobile connection
                                // and only if it is downloadable and not a live stream. An entry
                                // marked PLAYING or STREAMING that is not the service's current
                                // item of this playlist is set to STOPPED.
                                if (connectedMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!resumeTrack || !same)) {
                                    this.activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left unchanged.
                            if (resumeTrack && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.cacheService.setItemStatus(id, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are not touched.
                    count = this.activity.playlist.size();
                    for (int i3 = 0; i3 < count && !isCancelled(); i3++) {
                        AudioItem item2 = this.activity.playlist.getItem(i3);
                        if (item2 != null) {
                            id = item2.uri;
                            if (this.activity.cacheService.isDownloaded(id)) {
                                CacheItem cacheItem2 = this.activity.cacheService.getItem(id);
                                boolean usable2 = false;
                                if (cacheItem2.downloaded) {
                                    if (this.activity.cacheService != null) {
                                        String str3 = cacheItem2.fileName;
                                        if (str3 != null && str3.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem2.fileName)).exists()) {
                                            usable2 = true;
                                        }
                                    }
                                    if (!usable2) {
                                        this.activity.cacheService.setItemDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cacheService != null) {
                                        String str4 = cacheItem2.fileName;
                                        if (str4 != null && str4.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem2.fileName)).exists()) {
                                            usable2 = true;
                                        }
                                    }
                                    if (usable2) {
                                        this.activity.cacheService.setItemDownloaded(id, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task, a false result or a
         * missing RecyclerView leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object updatedObj) {
            if (!isCancelled() && ((Boolean) updatedObj).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service holds this
     * activity's playlist. Broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio177357.this.isPlayingThisPlaylist()) {
                if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
                    String playerName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
                    intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing.
                    switch (AudioService.PlaybackState.valueOf(playerName)) {
                        // Shows the pause button before playback starts, stops the blinking, and
                        // resets the seek bar and time for the new track.
                        case Preparing:
                            if (Radio177357.this.audioService != null) {
                                Radio177357.this.setTrackTitle(Radio177357.this.audioService.getNowPlayingText());
                            }
                            Radio177357.this.updateControls(true);
                            if (Radio177357.this.blinkTimer != null && Radio177357.this.timeCurrentView != null) {
                                Radio177357.this.blinkTimer.stop();
                                Radio177357.this.timeCurrentView.setVisibility(0);
                            }
                            if (Radio177357.this.seekBar != null) {
                                Radio177357.this.seekBar.setProgress(0);
                            }
                            Radio177357.this.setTimeText("0:00");
                            break;
                        case Playing:
                            Radio177357.this.updatePlaybackUi();
                            Radio177357.this.updateControls(true);
                            if (Radio177357.this.blinkTimer != null && Radio177357.this.timeCurrentView != null) {
                                Radio177357.this.blinkTimer.stop();
                                Radio177357.this.timeCurrentView.setVisibility(0);
                            }
                            break;
                        // Starts blinking the time label. It stops on the next Preparing, Playing
                        // or Stopped broadcast.
                        case Paused:
                            Radio177357.this.updateControls(false);
                            if (Radio177357.this.blinkTimer != null) {
                                Radio177357.this.blinkTimer.start();
                                break;
                            }
                            break;
                        // Resets the seek bar, time and buttons. The title is cleared only when it
                        // holds something other than the no_track text.
                        case Stopped:
                            if (Radio177357.this.seekBar == null) {
                                Radio177357.this.seekBar = (SeekBar) Radio177357.this.findViewById(R.id.seekbar);
                            }
                            if (Radio177357.this.seekBar != null) {
                                Radio177357.this.seekBar.setProgress(0);
                            }
                            Radio177357.this.setTimeText("0:00");
                            Radio177357.this.updateControls(false);
                            if (Radio177357.this.blinkTimer != null && Radio177357.this.timeCurrentView != null) {
                                Radio177357.this.blinkTimer.stop();
                                Radio177357.this.timeCurrentView.setVisibility(0);
                            }
                            if (Radio177357.this.statusText != null && !Radio177357.this.statusText.equals(Radio177357.this.getString(R.string.no_track))) {
                                Radio177357.this.setTrackTitle("");
                                break;
                            }
                    }
                    // Every state, listed or not, reaches this point, so rows are rebound after
                    // each state change.
                    RecyclerView.Adapter adapter = Radio177357.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same position value drives the seek bar and the label. Without a seek
                    // bar only the label changes.
                    if (Radio177357.this.seekBar != null) {
                        int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                        Radio177357.this.seekBar.setProgress(position);
                        Radio177357.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    Radio177357.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0)));
                } else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is replaced by an empty string
                    // while the service is Stopped and the current title is set and differs from
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio177357.this.getString(R.string.no_track);
                    } else if (Radio177357.this.audioService != null && Radio177357.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio177357.this.statusText != null && !Radio177357.this.statusText.equals(Radio177357.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio177357.this.setTrackTitle(nowPlayingText);
                } else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A non-null error message takes the place of the title.
                    if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio177357.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A load installs the saved list, a failed load starts
     * an expansion, an expansion installs the rebuilt list and ends refresh progress, and an
     * expansion error also ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the activity's list before it is replaced. It is true when the
                // service is bound and holds either no playlist or the same one.
                boolean mayInterruptPlayback = !(Radio177357.this.audioService == null || (Radio177357.this.audioService.getPlaylist() != null && !Radio177357.this.audioService.getPlaylist().isSameAs(Radio177357.this.playlist)));
                // REPEAT_MODE must hold a RepeatMode name, and OFF is used when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio177357.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio177357.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio177357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist starts with the saved repeat mode and the mode from
                    // getPlaylistMode. The service's current index and state are then copied onto
                    // it.
                    Radio177357.this.playlist = loadedPlaylist;
                    Radio177357.this.playlist.repeatMode = repeatMode;
                    Radio177357.this.playlist.shuffleMode = shuffleMode;
                    Radio177357.this.updatePlaylistWithServiceState(Radio177357.this.playlist, Radio177357.this.audioService);
                    Radio177357.this.refreshList();
                    // Saving also makes this list the manager's current playlist, so later manager
                    // actions work on it.
                    Radio177357.this.savePlaylist();
                    if (mayInterruptPlayback) {
                        Radio177357.this.audioService.setPlaylist(Radio177357.this.playlist);
                        Radio177357.this.audioService.playerType = 3;
                    }
                    Radio177357.this.updatePlaybackUi();
                    // A paused session of this list starts the time label blinking again.
                    if (Radio177357.this.audioService != null && Radio177357.this.isPlayingThisPlaylist() && Radio177357.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio177357.this.blinkTimer != null) {
                            Radio177357.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                Radio177357.this.expandPlaylist();
            } else if ("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mayInterruptPlayback = !(Radio177357.this.audioService == null || (Radio177357.this.audioService.getPlaylist() != null && !Radio177357.this.audioService.getPlaylist().isSameAs(Radio177357.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio177357.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio177357.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio177357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio177357.this.playlist = loadedPlaylist;
                    Radio177357.this.playlist.repeatMode = repeatMode;
                    Radio177357.this.playlist.shuffleMode = shuffleMode;
                    Radio177357.this.updatePlaylistWithServiceState(Radio177357.this.playlist, Radio177357.this.audioService);
                    Radio177357.this.refreshList();
                    if (mayInterruptPlayback) {
                        Radio177357.this.audioService.setPlaylist(Radio177357.this.playlist);
                        Radio177357.this.audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list arrived, so refresh progress ends after every
                // expansion broadcast.
                Radio177357.this.stopRefreshProgress();
            } else if ("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // Only ERROR_EXPANDING is acted on. The status must name a PlaylistStatus
                        // constant, or valueOf throws.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                Radio177357.this.stopRefreshProgress();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Radio177357.this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop do nothing until the service
     * is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play gives the service this activity's playlist and starts its current
                    // index, or 0 when there is no playlist.
                    playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next move the service when it holds this playlist. Otherwise only
                // the local playlist's current index moves and the list is rebound, and nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so a tap either turns
                // shuffle on or back off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The starting mode is the stored REPEAT_MODE, so each tap moves to the next mode:
                // OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the mode to the activity's playlist, to the service's playlist, and to preferences,
     * so getPlaylistMode returns it next time. commit writes synchronously. A toast follows only
     * for non-empty text, and menu callers pass null to skip it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String notificationText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat, except that the service is told through
     * setRepeatMode instead of by writing to its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Keeps one Toast and changes its text on each call, instead of making a new Toast every time.
     */
    private void showToast(String notificationText) {
        if (notificationText != null && notificationText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(notificationText);
                this.toast.show();
            }
        }
    }

    /**
     * Sets up controls and list, restores dialog and refresh state, then gets a playlist one of
     * three ways. If the manager is already loading or expanding, its broadcast will deliver the
     * list. An expandable list is loaded from the saved file. A fixed list is built from the
     * resource arrays at once. The service is not bound here, because onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177357_activity_title);
        // The controls layout is inflated into the stub. With an inflated id of -1 (View.NO_ID)
        // the inflated root keeps the id from its own layout.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip remeasuring itself
        // when the adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getStationId(this);
        }
        boolean newTrackInfo = false;
        // Restoring after recreation. The state was written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a pending lookup counts as track info in progress, which sets
            // the load argument further down.
            newTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                newTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean alreadyPlaying = false;
        if (getIntent() != null) {
            // An AutoPlayTrack extra asks for a given track. A launch with fromNotification set is
            // kept from auto-playing track 0.
            this.autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
            alreadyPlaying = getIntent().getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh start, not after recreation and
        // not when fromNotification is set.
        this.autoPlayPending = savedInstanceState == null && !alreadyPlaying;
        // While the manager is loading or expanding, no list is built here. Refresh progress
        // starts only for an expansion.
        if (Radio177357_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177357_track_types, R.array.Radio177357_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio177357_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177357_track_types, R.array.Radio177357_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 when track info is shown or pending, and 86400000 ms (24 hours)
                // otherwise.
                startPlaylistLoad(!this.showingTrackInfo && !newTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed list built at once from the resource arrays. It uses the same id, source,
                // modes and class name that expandPlaylist gives an expanded list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio177357/radio_playlist_629644_504518_177357";
                builder = builder.addTracks(this, R.array.Radio177357_track_files, R.array.Radio177357_track_titles, R.array.Radio177357_track_descriptions, R.array.Radio177357_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors use the toolbar theme's text color until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis. The result comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.elnovan.montreal.Radio177357.PlaylistManager.action.LOAD", null, this, Radio177357_PlaylistManager.class);
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177357_playlist.json");
        loadIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the list. A playlist with this activity's id, modes and class name, and no tracks
     * added, becomes the manager's current playlist. The manager is then started with the resource
     * array ids to fill it and save it to the file. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and either ends the refresh progress started here.
     */
    private void expandPlaylist() {
        // The application context outlives this activity, so the intent does not depend on this
        // screen staying alive.
        Intent expandIntent = new Intent("com.elnovan.montreal.Radio177357.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177357_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio177357/radio_playlist_629644_504518_177357";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        builder.className = getClass().getName();
        Radio177357_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177357_track_files);
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177357_track_titles);
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177357_track_descriptions);
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177357_track_types);
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177357_playlist.json");
        expandIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only or missing media counts as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Once both the playlist and the service exist it handles auto-play:
     * the requested track, or else track 0, plays only when the service is stopped, or paused on a
     * different playlist. autoPlayTrack is used once, and autoPlayPending ends false.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            boolean b;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177357));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        b = true;
                    } else {
                        b = false;
                    }
                    // For example, a service paused on this same playlist is not restarted, but
                    // one paused on another list is replaced.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        b = true;
                    } else {
                        b = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the current index, then asks the service to play that position. Without an adapter item
     * or a service only the index changes. The title view reference is dropped so updatePlaybackUi
     * fetches the new title.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        if (this.recyclerView.getAdapter() != null) {
            item = (AudioItem) ((PlaylistAdapter) this.recyclerView.getAdapter()).getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
            startService(playIntent);
            this.trackTitleView = null;
            // Binding with the play intent and flag 1 (BIND_AUTO_CREATE) covers the case where the
            // service is not yet bound. The UI update then waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat modes. The list position lives
     * separately in the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
    }

    /**
     * The saved mode; without one, the playlist's mode, else the service's.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to listIndex as written by saveListState, or to the top (0) when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref = getPreferences(0);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Aligns a freshly loaded playlist with the service. When the service's list matches neither
     * the activity's list nor the new one, the method returns and leaves the service alone.
     * Otherwise the index and state are copied over and the service takes the new list. The index
     * copy is skipped when the service's list matches the activity's list.
     */
    private void updatePlaylistWithServiceState(Playlist playlist, AudioService service) {
        if (service != null && playlist != null) {
            Playlist current = service.getPlaylist();
            if (current != null) {
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item.
                    // Otherwise that item is searched for in the new list, first with indexOf and
                    // then by URI, so an item rebuilt by a reload but with the same address is
                    // still found.
                    int i = current.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(current.getItem(i), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            i = playlist.indexOf(item);
                            if (i == -1) {
                                i = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(i)) {
                        playlist.setCurrentIndex(i);
                    }
                }
                playlist.playbackState = service.getState();
            }
            service.setPlaylist(playlist);
            service.playerType = 3;
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved across
     * recreation and applied again in onCreate.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The time label is looked up lazily and written only when the current layout has it.
     */
    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in the activity's preferences. It runs on pause
     * and before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPref = getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor edit = sharedPref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so setCurrentPlaylist must run
     * before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elnovan.montreal.Radio177357.PlaylistManager.action.SAVE", null, this, Radio177357_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177357_playlist.json");
        Radio177357_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes share when it is hidden and refresh when it is not needed. If refresh progress was
     * asked for before this item existed, refreshInProgress is still true, and the progress starts
     * now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (this.shareVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of the
                // overflow menu.
                menuItem.setShowAsAction(2);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon((int) R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, so the rebuilt list can return to it through
            // restoreScrollPosition.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, with the URI added for a
                // remote item. It falls back to the playlist's current item, then to the station
                // name.
                String ssTitle = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        ssTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (ssTitle.length() > 0) {
                            ssTitle = ssTitle + " ";
                        }
                        ssTitle = ssTitle + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    ssTitle = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (ssTitle.length() == 0) {
                    ssTitle = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", ssTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so after changing the mode the selection is
            // also passed to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the info dialog's text, its scroll offset when it is shown, any pending lookup, the
     * refresh flags and the status text. onCreate reads all of them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read from the dialog's scroll view only while the dialog is shown.
        // Otherwise the stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list, returning to this screen refreshes the ad and acts on the manager's
     * last status. EXPANDED expands again, SAVED reloads the file with the same 86400000 ms
     * argument used in onCreate, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * retainingConfig is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent and the cache service, both with flag 1
     * (BIND_AUTO_CREATE), and registers three local receivers. Each receiver field also serves as
     * a flag that it is registered, and onStop clears it. The UI refresh at the end does nothing
     * while no service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.montreal.Radio177357.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // On a restart the earlier service reference is still held, so the controls can be updated
        // before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, including before recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding. Any CacheSyncTask is cancelled, and cached view references are dropped so they
     * are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio177357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // The audio and cache connections are released here to match the binds in onStart.
            unbindService(this.audioConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Refresh progress ends and refreshInProgress is cleared, so it does not restart when the
        // menu is built again.
        stopRefreshProgress();
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise the request is kept in
     * refreshInProgress, and onCreateOptionsMenu calls this again once the item exists. For
     * example, in onCreate during an expansion the item is still null, so the flag becomes true.
     */
    private void startRefreshProgress() {
        boolean flag = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            flag = false;
        }
        this.refreshInProgress = flag;
    }

    /**
     * Collapses the refresh action view if the item exists, and clears the pending request either
     * way.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Dialog 2 shows track info from an inflated layout kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Closing it with OK or by cancelling clears showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog. Cancelling it stops the lookup and removes the
     * dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio177357.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio177357.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a lookup task exists. After showTrackInfo has
                        // cleared the task, cancelling does nothing here.
                        if (Radio177357.this.trackInfoTask != null) {
                            Radio177357.this.trackInfoTask.cancel(true);
                            Radio177357.this.trackInfoTask = null;
                            Radio177357.this.pendingItem = null;
                            Radio177357.this.removeDialog(3);
                        }
                    }
                });
                return dialog2;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills every section from the trackInfo fields and
     * hides a section's heading, line and text with GONE (8) when the value is empty. For dialog 3
     * it starts the lookup for pendingItem: stream status for live streams, and file tags from an
     * asset or a remote URI for other items. Successful lookups end in showTrackInfo, which swaps
     * the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean hasShoutcast = false;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasDescription = false;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View artistHeading;
            View artistLine;
            TextView artistText;
            View albumHeading;
            View albumLine;
            TextView albumText;
            View yearHeading;
            View yearLine;
            TextView yearText;
            View shoutcastHeading;
            View shoutcastLine;
            TextView shoutcastText;
            View descriptionHeading;
            View descriptionLine;
            TextView descriptionText;
            // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does before it
            // shows the dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String str = this.trackInfoTitle;
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    if (str == null || str.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) ? false : true;
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (!(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)) {
                    hasShoutcast = true;
                }
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                String str2 = this.trackInfoDescription;
                if (!(str2 == null || str2.length() <= 0)) {
                    hasDescription = true;
                }
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved offset is applied by posting, so it runs after the new text
                        // has been laid out. The offset is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio177357.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last error value is not queried again, and the
                    // dialog opens with the item title only.
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final AudioItem audioItem3 = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            public void onError(String html, int code) {
                                Radio177357.this.lastBadHtml = html;
                            }

                            public void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
                                // On success the song title is copied into the item's year field,
                                // which getNowPlayingText later puts in parentheses when sharing.
                                if (trackInfo2 != TrackInfo2.empty()) {
                                    audioItem3.year = trackInfo2.getSongTitle();
                                }
                                Radio177357.this.showTrackInfo(audioItem3, trackInfo2, null);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty(), null);
                    return;
                }
                this.pendingItem = item;
                // For files, the tags that are found overwrite the item's album, artist and title
                // before the dialog opens. A null result clears lastBadHtml and shows the item
                // unchanged.
                TrackInfoCallback trackListener = new TrackInfoCallback() {
                    public void onTrackInfo(TrackInfo track) {
                        if (track == null) {
                            Radio177357.this.lastBadHtml = null;
                        } else {
                            item.album = track.album;
                            item.artist = track.artist;
                            item.title = track.title;
                        }
                        Radio177357.this.showTrackInfo(item, null, track);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(trackListener);
                    this.trackInfoTask = task2;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are read from the playlist folder when one is set. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // openFd throws for a missing asset or one stored compressed. The progress
                        // dialog is then removed and a toast shows the item's title.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    Radio177357.this.removeDialog(3);
                                    Toast.makeText(Radio177357.this, item.title, 1).show();
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task3 = new RemoteInfoTask(trackListener);
                this.trackInfoTask = task3;
                task3.execute(new String[]{item.uri});
            } else if (this.mainHandler != null) {
                // With no pending item only the progress dialog is removed.
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        Radio177357.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Loads the ad again into the same container used in onCreate when the base class signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references. The service itself was
     * unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Supplies the audio_main layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Analytics labels: the activity title string and the fixed type "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * On connect it stores the service and refreshes the UI, then reconciles the playlists. A
     * service with no playlist or an empty one receives this activity's list. A service already
     * holding the same list has its copy taken as the activity's list, so both share one object.
     * Pending auto-play then runs under the same rule as in refreshList.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio177357.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio177357.this.serviceBound = true;
            Radio177357.this.updatePlaybackUi();
            if (Radio177357.this.audioService != null && Radio177357.this.isPlayingThisPlaylist() && Radio177357.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio177357.this.blinkTimer != null) {
                    Radio177357.this.blinkTimer.start();
                }
            }
            if (!(Radio177357.this.playlist == null || Radio177357.this.audioService == null)) {
                Playlist p = Radio177357.this.audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    Radio177357.this.audioService.setPlaylist(Radio177357.this.playlist);
                    Radio177357.this.audioService.playerType = 3;
                    Radio177357.this.audioService.setAutoPlay(false);
                } else if (Radio177357.this.playlist.isSameAs(p)) {
                    Radio177357.this.playlist = p;
                    Radio177357.this.audioService.playerType = 3;
                    Radio177357.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio177357.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                boolean isCurrent = Radio177357.this.playlist.isSameAs(Radio177357.this.audioService.getPlaylist());
                // For example, a stopped service or one paused on another list may be started,
                // while one paused on this list keeps its position.
                boolean canAutoPlay = Radio177357.this.audioService.isStopped() || (Radio177357.this.audioService.isPaused() && !isCurrent);
                if (Radio177357.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio177357.this.playTrack(Radio177357.this.autoPlayTrack);
                    }
                    Radio177357.this.autoPlayTrack = -1;
                    Radio177357.this.autoPlayPending = false;
                } else if (Radio177357.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio177357.this.playTrack(0);
                    }
                    Radio177357.this.autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and audioService keeps its last reference.
            Radio177357.this.serviceBound = false;
        }
    };
    /**
     * On connect it selects audio_cache.dat as the current cache and makes sure
     * Radio177357_cache.dat is loaded. On disconnect it clears the bound flag and pendingLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio177357.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio177357.this.cacheBound = true;
            Radio177357.this.cacheService.setCurrentCache("audio_cache.dat");
            Radio177357.this.cacheService.ensureLoaded("Radio177357_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            Radio177357.this.cacheBound = false;
            Radio177357.this.pendingLoad = null;
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            // Each tick applies VISIBLE (0) when blinkVisible is true and INVISIBLE (4) otherwise,
            // then flips the flag. INVISIBLE keeps the label's space in the layout, so nothing
            // around it shifts.
            if (Radio177357.this.timeCurrentView != null) {
                if (Radio177357.this.blinkVisible) {
                    Radio177357.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio177357.this.timeCurrentView.setVisibility(4);
                }
                Radio177357.this.blinkVisible = !Radio177357.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms, on the seek bar when there is
     * one and on the time label otherwise. It stops rescheduling once the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio177357.this.audioService != null) {
                int position;
                if (Radio177357.this.seekBar != null) {
                    position = Radio177357.this.audioService.getPosition();
                    if (position != -1) {
                        Radio177357.this.seekBar.setProgress(position);
                        Radio177357.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        // With a seek bar, -1 is written to the seek bar as it is while the label
                        // shows 0:00.
                        Radio177357.this.seekBar.setProgress(position);
                        Radio177357.this.setTimeText("0:00");
                    }
                    if (Radio177357.this.audioService.isPlaying()) {
                        Radio177357.this.seekBar.postDelayed(Radio177357.this.progressUpdater, 1000);
                    }
                } else {
                    position = Radio177357.this.audioService.getPosition();
                    if (position != -1) {
                        Radio177357.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio177357.this.setTimeText("0:00");
                    }
                    if (Radio177357.this.audioService.isPlaying()) {
                        Radio177357.this.timeCurrentView.postDelayed(Radio177357.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
