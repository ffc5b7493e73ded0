/*
 * Runs the playlist screen of a radio-style audio player: it shows the tracks in a RecyclerView,
 * drives playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. The playlist is either built at once from bundled resource arrays or loaded
 * and expanded by the Radio177355_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Player state changes come back the same way to
 * AudioServiceReceiver, which updates the title, time text, seek bar, play/pause buttons and a
 * blinking time display. onStart binds the services and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters, so both must stay paired. Context-menu actions cover
 * setting sounds behind a two-step permission flow, sharing, downloads and a track-info dialog
 * filled by background tasks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the PlaylistAdapter, which is why refreshPlaylistView passes this for three of the
 * adapter's constructor arguments.
 */
public class Radio177355 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Name of the SharedPreferences file that holds the shuffle and repeat modes, reached through
   * getPlayerPreferences; the list scroll position and playback state go to the activity's own
   * getPreferences file instead.
   */
  private final static String PREF_NAME = "com.elnovan.montreal.AudioActivity";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; both methods must use
   * the same key for each value, for example TRACKINFO_SCROLLVIEW_Y, which is written only while
   * the track info dialog is showing and is otherwise read back with a default of 0.
   */
  private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
  private static final String REFRESH_NEEDED = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  private static final String PENDING_TRACK_INFO = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACKINFO_SCROLLVIEW_Y = "TrackInfoScrollY";
  /**
   * The first two keys live in the PREF_NAME file and hold enum constant names; the last three are
   * written by saveScrollPosition into the activity's getPreferences file.
   */
  private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
  private final static String PREF_LISTINDEX = "listIndex";
  private final static String PREF_PLAYER_STATE = "playerState";
  private final static String PREF_CURRENT_TRACK = "currentTrack";
  /**
   * Used as the id of every playlist built by the expanders in this class, so playlists built from
   * resources and by expansion carry the same id.
   */
  private static final String PLAYLIST_ASSETS_FILE = "Radio177355/radio_playlist_629644_504518_177355";
  /**
   * File name handed to the playlist manager for load, expand and save requests, and to
   * createLoadIntent for the download-and-play flow, so all of them act on the same stored
   * playlist.
   */
  private static final String PLAYLIST_FILE = "Radio177355_playlist.json";
  /**
   * Cache name passed to AudioCacheService.ensureLoaded once the cache service connects.
   */
  private final static String CACHE_NAME = "Radio177355_cache.dat";
  /**
   * These three codes do double duty: they are the soundType argument of
   * requestPermissionAndSetSound and also the request codes given to requestPermissions, so
   * onRequestPermissionsResult can tell from the code alone which sound to set.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 0x01;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 0x02;
  private static final int PERMISSION_REQUEST_SET_ALARM = 0x03;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume the
   * sound-setting flow.
   */
  private static final int PERMISSION_REQUEST_START_ACTIVITY_RESULT = 0x32;
  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
   * DIALOG_GET_TRACK_INFO is the progress dialog shown while info is fetched, DIALOG_TRACK_INFO
   * shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static boolean fallbackAllowed = true;
  /**
   * Static, so one checker is shared by all instances of this activity; isParentReachable asks it
   * about the "material" parent.
   */
  private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker( );
  /**
   * -1 means the station name resource has not been looked up; onCreate resolves it through
   * StationNames, and sharing falls back to that name when no track text is available.
   */
  int appNameRes = -1;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private TextView timeView;
  private TextView titleView;
  private SeekBar seekBar;
  private boolean timeBlinkVisible = false;
  /**
   * Each run flips the time view between visible and invisible: with timeBlinkVisible false the
   * view is hidden and the flag becomes true, so the next run shows it again. It is started when
   * playback is paused and stopped on every other state, after which the view is forced visible.
   */
  private BlinkController blinker = new BlinkController( new Runnable( ) {
    @Override
    public void run( ) {
      // timeView is looked up lazily by setTimeText and cleared nowhere else here, so it can still
      // be null if no time text was set yet.
      if ( timeView == null ) {
        return;
      }
      if ( timeBlinkVisible ) {
        timeView.setVisibility( TextView.VISIBLE );
      } else {
        timeView.setVisibility( TextView.INVISIBLE );
      }
      timeBlinkVisible = !timeBlinkVisible;
    }
  } );

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
   * bindService is called, so a second onStart before the connection arrives does not bind again.
   * onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private LocalBroadcastManager broadcastManager;
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; with a flag false the entry is neither offered nor
   * handled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareInMenu = true;
  private Toast toast = null;
  /** Which permission was requested */
  private int permissionRequestCode = -1;
  /** Which track was selected */
  private int pendingTrackIndex = -1;
  private int lastRotation = -1;

  /** Track whose info is being retrieved; null while no retrieval is in progress. */
  AudioItem pendingTrackItem;

  /** Track info retrieval background task */
  TrackInfoTask trackInfoTask;

  /** Last bad page, compared against stream URLs before fetching their info */
  volatile String lastBadPage;

  /**
   * tintColor colours the control icons and title/time texts; applyToolbarColor recomputes it and
   * accentTint from the toolbar theme or a supplied colour.
   */
  private int tintColor = 0xDFFFFFFF;
  private int toolbarColor;
  private int accentTint = 0xDFFFFFFF;
  /**
   * True when the track resource arrays need expanding by the playlist manager; it selects the
   * load path in onCreate, the reload in onRestart and the save in onStop, and it survives
   * recreation through the bundle.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from the notification; the first track is then
   * started once the playlist and the service are both available, after which the flag is cleared.
   */
  private boolean playFirstOnStart;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; when set it takes
   * precedence over playFirstOnStart and is cleared after one attempt.
   */
  private int autoPlayTrack = -1;
  /** Whether the refresh action bar icon is pending a progress indicator */
  private boolean progressPending;
  /** Whether the refresh action bar icon is visible and needs a progress indicator */
  private boolean refreshNeeded;

  /** Current service status string */
  private String statusText;
  /** Whether the instance is being retained across a configuration change */
  private boolean retainingInstance;
  /** Task to update the cacheService status of tracks in the playlist */
  private CacheSyncTask cacheTask;
  private CacheBinding cacheLoader;
  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /** View with track info. */
  private View trackInfoView;
  /** Track info scroll position */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** Whether we are showing track info dialog */
  boolean showingTrackInfo;
  /**
   * Non-null only while the refresh item is in the options menu; startProgressIndicator and
   * stopProgressIndicator act through it, and a null value makes startProgressIndicator only
   * record the request in progressPending.
   */
  private MenuItem refreshMenuItem;
  private boolean progressPendingUnused;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity; dialog changes are posted through it.
   */
  private final Handler mainHandler = new Handler( );

  /**
   * Class for interacting with the main interface of the music service.
   */
  private ServiceConnection audioConnection = new ServiceConnection( ) {
    @Override
    public void onServiceConnected( ComponentName className, IBinder rawBinder ) {
      // The binder is expected to be a ServiceBinder whose serviceRef yields the service; the
      // result can be null, which is why the blocks below check audioService again.
      ServiceBinder binder = ( ServiceBinder ) rawBinder;
      audioService = ( AudioService ) binder.serviceRef.get( );
      serviceBound = true;
      // Runs before any playlist hand-over, so it only updates the controls if the service is
      // already playing this screen's playlist.
      refreshPlayerUi( );
      if ( audioService != null && isPlayingThisPlaylist( ) ) {
        // A service already paused on this playlist when the screen appears gets the blinking time
        // display straight away, as the Paused broadcast would have done.
        if ( ( audioService.getState( ) == AudioService.PlaybackState.Paused ) && blinker != null ) {
          blinker.start( );
        }
      }
      // Hand-over rule: a service with no playlist or an empty one receives this screen's
      // playlist; a service already holding the same playlist keeps its own instance and the
      // screen adopts it, so the list shows the service's current index and state. A service busy
      // with some other playlist is left alone.
      if ( playlist != null && audioService != null ) {
        Playlist newPlaylist = audioService.getPlaylist( );
        if ( newPlaylist == null || newPlaylist.size( ) == 0 ) {
          audioService.setPlaylist( playlist );
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
        } else if ( playlist.isSameAs( newPlaylist ) ) {
          /* Update the view to reflect the service's playlist */
          playlist = newPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          PlaylistAdapter adapter =
              ( PlaylistAdapter ) playlistView.getAdapter( );
          if ( adapter != null ) {
            adapter.setPlaylist( newPlaylist );
          }
        }
        // Auto-play only starts a track when the service is stopped, or paused on a different
        // playlist, so reopening the screen while the same playlist plays or is paused does not
        // restart it. Example: autoPlayTrack 2 with the service stopped plays track 2; either way
        // the request is then cleared.
        if ( autoPlayTrack >= 0 ) {
          boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist( ) );
          if ( audioService.isStopped( ) ||
              ( audioService.isPaused( ) && !samePlaylist ) ) {
            playTrack( autoPlayTrack );
          }
          autoPlayTrack = -1;
          playFirstOnStart = false;
        } else if ( playFirstOnStart ) {
          if ( audioService.isStopped( ) ||
              ( audioService.isPaused( ) && !playlist.isSameAs( newPlaylist ) ) ) {
            playTrack( 0 );
          }
          playFirstOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected( ComponentName arg0 ) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection( ) {
    @Override
    public void onServiceConnected( ComponentName className, IBinder service ) {
      ServiceBinder binder = ( ServiceBinder ) service;
      // Once connected, the cache service is pointed at its cache file and asked to load
      // CACHE_NAME before the download actions in onContextItemSelected call it directly.
      cacheService = ( AudioCacheService ) binder.serviceRef.get( );
      cacheBound = true;
      cacheService.setCurrentCache( "audio_cache.dat" );
      cacheService.ensureLoaded( CACHE_NAME );
    }

    @Override
    public void onServiceDisconnected( ComponentName arg0 ) {
      cacheBound = false;
      // When the cache service goes away, the context-menu actions fall back to starting
      // AudioCacheService through intents, because they test cacheService rather than cacheBound.
      cacheLoader = null;
    }
  };
  /** Periodically updates the playback position while playing */
  private Runnable progressUpdater = new Runnable( ) {
    @Override
    public void run( ) {
      if ( audioService == null ) {
        return;
      }
      if ( seekBar != null ) {
        int position = audioService.getPosition( );
        if ( position != -1 ) {
          seekBar.setProgress( position );
          setTimeText( TimeFormatter.format( position ) );
        } else {
          seekBar.setProgress( position );
          setTimeText( "0:00" ); //$NON-NLS-1$
        }
        if ( audioService.isPlaying( ) ) {
          // The repost goes through whichever view exists, the seek bar here or the time view
          // below, so the loop survives without a seek bar.
          seekBar.postDelayed( progressUpdater, 1000L );
        }
        return;
      }
      int position = audioService.getPosition( );
      if ( position != -1 ) {
        setTimeText( TimeFormatter.format( position ) );
      } else {
        setTimeText( "0:00" ); //$NON-NLS-1$
      }
      if ( audioService.isPlaying( ) ) {
        timeView.postDelayed( progressUpdater, 1000L );
      }
    }
  };

  /**
   * Gets a description of the given track in "listening to" format
   * (used for sharing.)
   *
   * @return Description of the given track.
   */
  private String describeTrack( AudioItem item ) {
    String playingText = ""; //$NON-NLS-1$
    if ( item != null ) {
      String track = item.title;
      if ( track != null && track.length( ) > 0 ) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length( ) > 0;
        boolean hasAlbum = album != null && album.length( ) > 0;
        boolean hasYear = year != null && year.length( ) > 0;
        // The brackets are added only when at least one of artist, album or year is present, so a
        // bare title stays unbracketed.
        if ( hasArtist || hasAlbum || hasYear ) {
          track += " ("; //$NON-NLS-1$
          if ( hasArtist ) {
            track += artist;
            if ( hasAlbum ) {
              track += ", " + album; //$NON-NLS-1$
            }
            if ( hasYear ) {
              track += ", " + year; //$NON-NLS-1$
            }
          } else if ( hasAlbum ) {
            track += album;
            if ( hasYear ) {
              track += ", " + year; //$NON-NLS-1$
            }
          } else if ( hasYear ) {
            track += year;
          }
          track += ")"; //$NON-NLS-1$
        }
        playingText = track;
        // Remote items get their URI appended after a space so a shared message carries a link;
        // local items do not.
        if ( item.isRemote( ) ) {
          if ( playingText.length( ) > 0 ) {
            playingText += " ";
          }
          playingText += item.uri;
        }
      } else {
        String url = item.uri;
        if ( url != null && url.length( ) > 0 ) {
          playingText = item.uri;
        }
      }
    }
    return getString( R.string.listening_to, playingText );
  }

  /**
   * First half of the sound-setting flow after the write-settings check: it records the request,
   * then either acts at once if storage permission is held, or asks for it with soundType as the
   * request code so onRequestPermissionsResult can finish the job with pendingTrackIndex.
   */
  private void requestPermissionAndSetSound(
      final int soundType, final int trackIndex ) {
    permissionRequestCode = soundType;
    pendingTrackIndex = trackIndex;
    if ( ContextCompat.checkSelfPermission( this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
             )
        != PackageManager.PERMISSION_GRANTED ) {
      // Should we show an explanation?
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

        // Show an explanation to the user, then request the permission
        // if the user agrees.
        showChoiceDialog(
            getString( R.string.file_save_permission_request ),
            new DialogInterface.OnClickListener( ) {
              @Override
              public void onClick( DialogInterface dialog,
                                   int choice ) {
                switch ( choice ) {
                case Dialog.BUTTON_POSITIVE:
                  // The stored permissionRequestCode, not soundType, becomes the request code
                  // here; the two are equal unless another request replaced the stored one while
                  // the dialog was open.
                  ActivityCompat.requestPermissions(
                      Radio177355.this,
                      new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequestCode );
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  // Declining or dismissing clears the pending request so a later permission
                  // result cannot apply a stale track index.
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener( ) {
              @Override
              public void onCancel( DialogInterface dialog ) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
            );

      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions( this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            soundType );
      }
    } else {
      // Permission has already been granted
      switch ( soundType ) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        setSoundFromPlaylist( trackIndex, RingtoneManager.TYPE_RINGTONE );
        break;
      case PERMISSION_REQUEST_SET_NOTIFICATION:
        setSoundFromPlaylist(
            trackIndex, RingtoneManager.TYPE_NOTIFICATION );
        break;
      case PERMISSION_REQUEST_SET_ALARM:
        setSoundFromPlaylist(
            trackIndex, RingtoneManager.TYPE_ALARM );
        break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load PLAYLIST_FILE, passing maxAgeMillis for it to judge
   * the stored copy; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter makes the receiver expand the playlist from resources instead.
   */
  private void loadPlaylist( long maxAgeMillis ) {
    Intent intent = new Intent( "com.elnovan.montreal.Radio177355.PlaylistManager.action.LOAD",
        null, this, Radio177355_PlaylistManager.class );
    intent.putExtra( "com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE );
    intent.putExtra(
        "com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
    startService( intent );
  }

  // A file's tags, when given, fill the artist, album and year.
  private void showTrackInfo( final AudioItem item,
                              final TrackInfo2 result, final TrackInfo tags ) {
    // Cleared before the post so onSaveInstanceState no longer saves the item as in flight, and a
    // later cancel of the progress dialog finds no task to cancel.
    trackInfoTask = null;
    pendingTrackItem = null;
    if ( mainHandler != null ) {
      // The dialog swap is posted to the handler so it happens on the looper thread after the
      // current callback returns; the same path is used by the asset-open failure case in
      // onPrepareDialog.
      mainHandler.post( new Runnable( ) {
        @Override
        public void run( ) {
          removeDialog( DIALOG_GET_TRACK_INFO );
          String trShoutcast;
          // TrackInfo2.empty() is what callers pass when no stream info applies, and the check
          // compares against it by reference. Example: item title "Jazz Radio" with song title
          // "Blue" gives "Jazz Radio", a blank line, then "Blue"; an empty song title leaves just
          // "Jazz Radio".
          if ( result != null && result != TrackInfo2.empty( ) ) {
            String nl = System.getProperty( "line.separator" );
            trackInfoTitle = result.getSongTitle( ).length( ) > 0 ?
                item.title + nl + nl + result.getSongTitle( )
                : item.title;
            // A non-zero status counts as online; the remaining lines add listener counts, peak,
            // maximum and bitrate, each ending with the line separator except the last.
            trShoutcast = getString(
                ( result.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline ) ) + nl;
            trShoutcast += getString( R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners ) + nl;
            trShoutcast += getString( R.string.metadata_peak_listeners,
                result.peakListeners ) + nl;
            trShoutcast += getString( R.string.metadata_max_listeners, result.maxListeners )
                + nl;
            trShoutcast += getString( R.string.metadata_bitrate, result.bitrate );
          } else {
            trackInfoTitle = item.title;
            trShoutcast = "";
          }
          trackInfoShoutcast = trShoutcast;

          // Tags are null for streams, so artist, album and year become empty strings and
          // onPrepareDialog hides those sections.
          trackInfoArtist = tags != null ? tags.artist : ""; //$NON-NLS-1$
          trackInfoAlbum = tags != null ? tags.album : ""; //$NON-NLS-1$
          trackInfoYear = tags != null ? tags.year : ""; //$NON-NLS-1$
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog causes onPrepareDialog to copy the trackInfo* fields into the dialog views,
          // so every field must be set before this call.
          showDialog( DIALOG_TRACK_INFO );
          isNewHtml( item.uri );
        }
      } );
    }
  }

  /**
   * Applies the mode to the screen's playlist, to the service's playlist if there is one, and to
   * the PREF_NAME file so getPlaylistMode returns it later. commit writes synchronously. A null or
   * empty toastText, as the options menu passes, shows nothing.
   */
  private void setShuffleMode(
      Playlist.ShuffleMode newShuffleMode, String toastText ) {
    if ( playlist != null ) {
      playlist.shuffleMode = newShuffleMode;
    }
    AudioService svc = audioService;
    Playlist pls = svc != null ? svc.getPlaylist( ) : null;
    if ( pls != null ) {
      pls.shuffleMode = newShuffleMode;
    }
    SharedPreferences settings = getPlayerPreferences( );
    if ( settings != null ) {
      SharedPreferences.Editor editor = settings.edit( );
      if ( editor != null ) {
        editor.putString( PREF_PLAYLIST_MODE, newShuffleMode.name( ) );
        editor.commit( );
      }
    }
    if ( toastText != null && toastText.length( ) > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * Same pattern as setShuffleMode, except the service takes the mode through setRepeatMode rather
   * than by setting a field on its playlist.
   */
  private void setRepeatMode(
      Playlist.RepeatMode newRepeatMode, String toastText ) {
    if ( audioService != null ) {
      audioService.setRepeatMode( newRepeatMode );
    }
    if ( playlist != null ) {
      playlist.repeatMode = newRepeatMode;
    }
    SharedPreferences settings = getPlayerPreferences( );
    if ( settings != null ) {
      SharedPreferences.Editor editor = settings.edit( );
      if ( editor != null ) {
        editor.putString( PREF_REPEAT_MODE, newRepeatMode.name( ) );
        editor.commit( );
      }
    }
    if ( toastText != null && toastText.length( ) > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or a touch outside goes to
   * cancelListener instead.
   */
  private void showChoiceDialog(
      String msg, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener ) {
    new android.support.v7.app.AlertDialog.Builder( this )
        .setMessage( msg )
        .setPositiveButton( android.R.string.ok, clickListener )
        .setNegativeButton( android.R.string.cancel, clickListener )
        .setOnCancelListener( cancelListener )
        .create( )
        .show( );
  }

  private void updatePlayPauseButtons( boolean useCurrentStatus ) {
    // Exactly one of play and pause is shown: pause only when the caller asks for it and the
    // service is playing this screen's playlist, play in every other case.
    boolean showPause = useCurrentStatus && isPlayingThisPlaylist( );
    if ( playButton == null ) {
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      if ( showPause ) {
        playButton.setVisibility( View.GONE );
      } else {
        playButton.setVisibility( View.VISIBLE );
      }
    }
    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      if ( showPause ) {
        pauseButton.setVisibility( View.VISIBLE );
      } else {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }

  /**
   * Detects if HTML is new and different than the last bad page.
   *
   * @param html HTML to check.
   * @return <code>true</code> if HTML is <i>not</i> the same as the
   * last bad page.
   */
  private boolean isNewHtml( String html ) {
    String bad = lastBadPage;
    return html != null && !html.equals( bad );
  }

  private void showToast( String text ) {
    if ( text != null && text.length( ) > 0 ) {
      // One Toast is kept and its text replaced, so quick successive messages such as the shuffle
      // and repeat toggles replace each other instead of queueing.
      if ( toast == null ) {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT ); //$NON-NLS-1$
      }
      if ( toast != null ) {
        toast.setText( text );
        toast.show( );
      }
    }
  }

  /**
   * Sends the user to the system write-settings screen for this package; the answer arrives in
   * onActivityResult under PERMISSION_REQUEST_START_ACTIVITY_RESULT, which checks canWriteSettings
   * again and then continues to the storage-permission step with the stored type and track.
   */
  private void requestWriteSettingsPermission( int soundType, int trackIndex ) {
    permissionRequestCode = soundType;
    pendingTrackIndex = trackIndex;
    showChoiceDialog(
        getString( R.string.write_settings_permission_request ),
        new DialogInterface.OnClickListener( ) {
          @Override
          public void onClick( DialogInterface dialog, int choice ) {
            switch ( choice ) {
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent( Settings
                  .ACTION_MANAGE_WRITE_SETTINGS );
              intent.setData(
                  Uri.parse( "package:com.elnovan.montreal" ) );
              startActivityForResult( intent,
                  PERMISSION_REQUEST_START_ACTIVITY_RESULT );
              break;
            case Dialog.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener( ) {
          @Override
          public void onCancel( DialogInterface dialog ) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
        );
  }

  private void applyToolbarColor( int color ) {
    // -1 means no colour was supplied: the tint is read from the text colour of the theme named by
    // the toolbar_theme attribute, and it keeps its previous value if that attribute is not set.
    if ( color == -1 ) {
      int style = ThemeUtils.resolveAttr(
          this, R.attr.toolbar_theme );
      if ( style != 0 ) {
        tintColor = ThemeUtils.getTextColor( ThemeUtils.obtainTheme(
            this, style ) );
      }
    } else {
      tintColor = color;
    }
    // The accent starts equal to the tint and is replaced by the toolbar theme's accent colour
    // when the theme exists, with the tint passed as the fallback.
    accentTint = tintColor;
    int style = ThemeUtils.resolveAttr(
        this, R.attr.toolbar_theme );
    if ( style != 0 ) {
      accentTint = ThemeUtils.getAccentColor( ThemeUtils.obtainTheme(
          this, style ), tintColor );
    }
    // The tint is applied to the play, pause and stop icons through SRC_IN filters and to the
    // title and time texts; any of these views that is missing from the layout is skipped.
    ImageView play = ( ImageView ) findViewById( R.id.play );
    if ( play != null ) {
      play.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
    }
    ImageView pause = ( ImageView ) findViewById( R.id.pause );
    if ( pause != null ) {
      pause.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
    }
    TextView title = ( TextView ) findViewById( R.id.track_title );
    if ( title != null ) {
      title.setTextColor( tintColor );
    }
    TextView time = ( TextView ) findViewById( R.id.time_current );
    if ( time != null ) {
      time.setTextColor( tintColor );
    }
    ImageView stop = ( ImageView ) findViewById( R.id.stop );
    if ( stop != null ) {
      stop.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for ringtones, that the device has telephony; each failure
   * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
   * the sound type.
   */
  private void setSoundFromPlaylist(
      final int trackIndex, final int soundType ) {
    if ( isExternalStorageMounted( ) ) {
      // We can read and write the media
      if ( playlist != null ) {
        AudioItem item = playlist.isValidIndex( trackIndex )
            ? playlist.getItem( trackIndex ) : null;
        if ( item != null ) {
          if ( item.type.isLiveStream( ) ) {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                getSoundTypeName( soundType ) ),
                Toast.LENGTH_LONG ).show( );
          } else {
            // Ringtones are refused on devices without a phone radio, while notification and alarm
            // sounds are still allowed there.
            if ( !isPhoneDevice( ) ) {
              if ( soundType == RingtoneManager.TYPE_RINGTONE ) {
                Toast.makeText( this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG ).show( );
                return;
              }
            }
            Intent intent = new Intent(
                this, SetRingtoneService.class );
            intent.putExtra( "com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item );
            intent.putExtra(
                "com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra(
                "com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", soundType );
            startService( intent );
          }
        } else {
          Toast.makeText( this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG ).show( );
        }
      } else {
        Toast.makeText( this, R.string.error_no_playlist,
            Toast.LENGTH_LONG ).show( );
      }
    } else {
      // External storage is neither readable nor writable
      Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
          getSoundTypeName( soundType ) ),
          Toast.LENGTH_LONG ).show( );
    }
  }

  private void setTimeText( String text ) {
    // The time view is looked up on first use and cached, so callers do not need to know whether
    // the controls were inflated yet.
    if ( timeView == null ) {
      timeView = ( TextView ) findViewById( R.id.time_current );
    }
    if ( timeView != null ) {
      timeView.setText( text );
    }
  }

  private void playTrack( int trackIndex ) {
    if ( playlist != null ) {
      // The local playlist moves its current index first, so a later hand-over to the service
      // carries the selected track.
      playlist.setCurrentIndex( trackIndex );
    }
    PlaylistAdapter adapter =
        ( PlaylistAdapter ) playlistView.getAdapter( );
    // The item comes from the adapter at the same index; no item or no service means nothing is
    // started.
    AudioItem item = adapter != null ? ( AudioItem )
        adapter.getItem( trackIndex ) : null;
    if ( item != null && audioService != null ) {
      audioService.setPlaylist( playlist );
      audioService.playerType = 3;
      audioService.setAutoPlay( false );
      Intent intent = new Intent(
          audioService.getPlayAction( ), null, this, audioService.getClass( ) );
      intent.putExtra( "com.elnovan.montreal.extra.TRACK_INDEX",
          trackIndex );
      startService( intent );
      // Clearing the cached title view makes refreshPlayerUi set the title again from the service,
      // since it only writes the title while titleView is null.
      titleView = null;
      // If not yet bound, the play intent doubles as the bind intent so the connection callback
      // can refresh the UI once the service is reachable.
      if ( !serviceBound ) {
        serviceBindRequested = true;
        bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
      } else {
        refreshPlayerUi( );
      }
    }
  }

  private void setTrackTitle( String title ) {
    // The text is also kept in statusText, which is saved across recreation and compared with the
    // no_track string by the broadcast receiver.
    statusText = title;
    if ( titleView == null ) {
      titleView = ( TextView ) findViewById( R.id.track_title );
    }
    if ( titleView != null ) {
      titleView.setText( title );
    }
  }

  private String getSoundTypeName( int soundType ) {
    int stringId;
    switch ( soundType ) {
    case RingtoneManager.TYPE_RINGTONE:
      stringId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      stringId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      stringId = R.string.alarm_sound;
      break;
    default:
      // Callers pass only the three RingtoneManager types; any other value throws so an unknown
      // type is not shown to the user under a wrong name.
      throw new IllegalArgumentException( "Invalid type: " + soundType );
    }
    return getString( stringId );
  }

  private static String buildEventName( ) {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase( ) + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Repeat mode applied to loaded playlists. */
  private Playlist.RepeatMode getRepeatMode( ) {
    // Defaults to "OFF" when nothing is stored; valueOf throws IllegalArgumentException for a
    // stored text that is not a constant name, and setRepeatMode stores only name() values.
    return Playlist.RepeatMode.valueOf( getPlayerPreferences( ).getString( PREF_REPEAT_MODE, "OFF" ) );
  }

  /**
   * Starts a full rebuild: an expander with the playlist id, source, modes and class name is built
   * and published through setCurrentPlaylist, and the manager service receives the four resource
   * array ids and the file name with SAVE_AFTER_EXPANDING set. The answer is a PLAYLIST_EXPANDED
   * or ERROR broadcast, and both paths stop the progress indicator started here.
   */
  private void expandPlaylist( ) {
    Intent intent = new Intent( "com.elnovan.montreal.Radio177355.PlaylistManager.action.EXPAND",
        null, getApplicationContext( ), Radio177355_PlaylistManager.class );
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander( this );
    expander.id = PLAYLIST_ASSETS_FILE;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode( );
    expander.repeatMode = getRepeatMode( );
    expander.className = getClass( ).getName( );
    Radio177355_PlaylistManager.setCurrentPlaylist( expander.build( ) );
    intent.putExtra( "com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio177355_track_files );
    intent.putExtra(
        "com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177355_track_titles );
    intent.putExtra(
        "com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio177355_track_descriptions );
    intent.putExtra(
        "com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177355_track_types );
    intent.putExtra(
        "com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE );
    intent.putExtra( "com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( intent );
    startProgressIndicator( );
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
   * saved scroll position, then applies the same auto-play rule as the service connection
   * callback. Without a connected service the auto-play flags are left untouched, so
   * onServiceConnected can act on them later.
   */
  private void refreshPlaylistView( ) {
    if ( playlistView == null ) {
      return;
    }
    if ( playlistView.getAdapter( ) == null ) {
      playlistView.setAdapter( new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_radio177355 ) );
    } else {
      PlaylistAdapter adapter =
          ( PlaylistAdapter ) playlistView.getAdapter( );
      if ( adapter != null ) {
        adapter.setPlaylist( playlist );
      }
    }
    restoreScrollPosition( );
    if ( playlist != null && audioService != null ) {
      // Example: autoPlayTrack 4 and a stopped service start track 4; a service paused on this
      // same playlist is left paused. The request is cleared either way.
      if ( autoPlayTrack >= 0 ) {
        Playlist servicePlaylist = audioService.getPlaylist( );
        boolean samePlaylist = playlist.isSameAs( servicePlaylist );
        if ( audioService.isStopped( ) ||
            ( audioService.isPaused( ) && !samePlaylist ) ) {
          playTrack( autoPlayTrack );
        }
        autoPlayTrack = -1;
      } else if ( playFirstOnStart ) {
        Playlist servicePlaylist = audioService.getPlaylist( );
        boolean samePlaylist = playlist.isSameAs( servicePlaylist );
        if ( audioService.isStopped( ) ||
            ( audioService.isPaused( ) && !samePlaylist ) ) {
          playTrack( 0 );
        }
      } else {
        // Neither auto-play request is pending, so there is nothing to clear.
        return;
      }
      playFirstOnStart = false;
    }
  }

  private SharedPreferences getPlayerPreferences( ) {
    return getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
  }

  private Playlist.ShuffleMode getPlaylistMode( ) {
    // A saved mode wins; otherwise the screen's playlist supplies it, then the service, then
    // SEQUENTIAL. Example: no saved mode, no playlist and no service gives SEQUENTIAL. A saved
    // text that is not a constant name makes valueOf throw.
    Playlist.ShuffleMode mode = getPlayerPreferences( ).contains( PREF_PLAYLIST_MODE )
        ? Playlist.ShuffleMode.valueOf( getPlayerPreferences( ).getString( PREF_PLAYLIST_MODE, null ) ) : null;
    // Without a saved mode, the playlist's mode is used, else the service's.
    if ( mode == null ) {
      if ( playlist != null ) {
        mode = playlist.shuffleMode;
      } else {
        AudioService svc = audioService;
        mode = svc != null ? svc.getShuffleMode( )
            : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void restoreScrollPosition( ) {
    // Reads the activity's own preferences, not the PREF_NAME file, and defaults to row 0.
    SharedPreferences preferences = getPreferences( MODE_PRIVATE );
    if ( preferences != null ) {
      int listIndex = preferences.getInt( PREF_LISTINDEX, 0 );
      if ( layoutManager != null ) {
        layoutManager.scrollToPosition( listIndex );
      }
    }
  }

  private void saveScrollPosition( ) {
    LinearLayoutManager lm = layoutManager;
    if ( lm != null ) {
      // Stores the first fully visible row; NO_POSITION, as when no row fits wholly on screen, is
      // stored as 0. The playlist's playback state name and current index are saved alongside it.
      int listIndex =
          lm.findFirstCompletelyVisibleItemPosition( );
      if ( listIndex == RecyclerView.NO_POSITION ) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences( MODE_PRIVATE );
      if ( settings != null ) {
        SharedPreferences.Editor editor = settings.edit( );
        if ( editor != null ) {
          editor.putInt( PREF_LISTINDEX, listIndex );
          if ( playlist != null ) {
            editor.putString( PREF_PLAYER_STATE, playlist.playbackState.name( ) );
            editor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex( ) );
          }
          editor.commit( );
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist( ) {
    // True only when the service and a playlist both exist and the service's playlist is the same
    // as the screen's; most UI updates are gated on this.
    return audioService != null
        && playlist != null && playlist.isSameAs( audioService.getPlaylist( ) );
  }

  private boolean canWriteSettings( ) {
    // Before API 23 (M) there is no runtime write-settings grant, so the check passes there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? Settings.System.canWrite( this ) : true;
  }

  private boolean isPhoneDevice( ) {
    TelephonyManager tm = ( TelephonyManager )
        getSystemService( Context.TELEPHONY_SERVICE );
    // A missing TelephonyManager is treated as a phone; only a device that reports PHONE_TYPE_NONE
    // counts as a non-phone.
    return tm == null || tm.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted( ) {
    // Requires the read-write mounted state, so read-only media counts as unavailable.
    return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState( ) );
  }

  private void startProgressIndicator( ) {
    // Before the options menu exists there is no item to expand, so the request is remembered in
    // progressPending, which onCreateOptionsMenu replays and the bundle preserves.
    MenuItem refreshItem = refreshMenuItem;
    if ( refreshItem != null ) {
      android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopProgressIndicator( ) {
    MenuItem refreshItem = refreshMenuItem;
    if ( refreshItem != null ) {
      android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
    }
    // Cleared even without a menu item so a pending request cannot start the indicator after the
    // work has ended.
    progressPending = false;
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's
   * current track if it is part of the playlist.
   */
  private void syncServicePlaylist( Playlist newPlaylist ) {
    // Nothing is handed over unless both the service and the new playlist exist.
    if ( audioService != null && newPlaylist != null ) {
      Playlist servicePlaylist = audioService.getPlaylist( );
      if ( servicePlaylist != null ) {
        // When the service's playlist does not match the screen's current one, it must at least be
        // the same playlist as the new one; otherwise the service is playing something else and
        // keeps it.
        if ( !servicePlaylist.matches( ( Object ) playlist ) ) {
          if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
            return;
          }
          // The service's index is kept only while it still points at the item the service is
          // playing; otherwise that item is looked up in the new playlist, first as an item and
          // then by URI. Example: the service plays a track that moved from row 3 to row 5 in the
          // reloaded list, so the new current index is 5.
          int currentIndex = servicePlaylist.getCurrentIndex( );
          if ( currentIndex == -1 ||
              !AudioItem.areSame( servicePlaylist.getItem( currentIndex ),
                  audioService.getCurrentItem( ) ) ) {
            AudioItem currentItem = audioService.getCurrentItem( );
            if ( currentItem != null ) {
              currentIndex = newPlaylist.indexOf( currentItem );
              if ( currentIndex == -1 ) {
                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
              }
            } else {
              currentIndex = -1;
            }
          }
          if ( newPlaylist.isValidIndex( currentIndex ) ) {
            newPlaylist.setCurrentIndex( currentIndex );
          }
        }
        // The new playlist inherits the service's playback state before the service receives it.
        newPlaylist.playbackState = audioService.getState( );
      }
      audioService.setPlaylist( newPlaylist );
      audioService.playerType = 3;
    }
  }

  /**
   * These overrides answer fixed questions from the base activity: analytics title and type,
   * window colour handling, parent class names, detail status, parent reachability and toolbar
   * use.
   */
  @Override
  protected String getActivityTitleForAnalytics( ) {
    return getString( R.string.Radio177355_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics( ) {
    return "Radio"; //$NON-NLS-1$
  }

  @Override
  protected boolean getHandleCustomWindowColor( ) {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray( ) {
    return getResources( ).getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected boolean isDetailActivity( ) {
    return false;
  }

  @Override
  protected boolean isParentReachable( ) {
    return parentChecker.check(
        this, "material" );
  }

  @Override
  protected boolean isToolbarEnabled( ) {
    return true;
  }

  /**
   * Updates the controls only when the service is playing this screen's playlist. The title is
   * written only while titleView is null, so after playTrack or onStop clears it the next refresh
   * shows the service's now-playing text. A playing service also starts the one-second progress
   * loop.
   */
  private void refreshPlayerUi( ) {
    if ( audioService != null && isPlayingThisPlaylist( ) ) {
      if ( audioService.hasTrack( ) ) {
        if ( titleView == null ) {
          setTrackTitle( audioService.getNowPlayingText( ) );
        }
        int position = audioService.getPosition( );
        setTimeText( position != -1 ? TimeFormatter.format( position )
            : "0:00" ); //$NON-NLS-1$
        if ( audioService.isPlaying( ) ) {
          if ( timeView != null ) {
            timeView.postDelayed(
                progressUpdater, 1000L );
          }
        }
      } else {
        setTimeText( "0:00" ); //$NON-NLS-1$
      }
      updatePlayPauseButtons( audioService.isPlaying( ) );
    }
  }

  /**
   * The intent carries only the file name; the playlist itself reaches the manager through
   * setCurrentPlaylist, which is called before the service is started.
   */
  private void savePlaylist( ) {
    Intent intent = new Intent( "com.elnovan.montreal.Radio177355.PlaylistManager.action.SAVE",
        null, this, Radio177355_PlaylistManager.class );
    intent.putExtra( "com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILE );
    Radio177355_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    // The result code from the settings screen is ignored; canWriteSettings is checked again
    // instead. With the grant present the stored request continues to the storage-permission step,
    // and without it the pending request is dropped.
    if ( requestCode == PERMISSION_REQUEST_START_ACTIVITY_RESULT ) {
      if ( canWriteSettings( ) ) {
        if ( permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
          requestPermissionAndSetSound( permissionRequestCode, pendingTrackIndex );
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  @Override
  public void onBackPressed( ) {
    super.onBackPressed( );
  }

  @Override
  public void onClick( View view ) {
    if ( view == null ) {
      return;
    }
    int id = view.getId( );
    if ( id == R.id.play ) {
      if ( audioService != null ) {
        audioService.setPlaylist( playlist );
        audioService.playerType = 3;
        Intent intent = new Intent(
            audioService.getPlayAction( ), null, this, audioService.getClass( ) );
        intent.putExtra(
            "com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex( ) : 0 );
        intent.putExtra( "com.elnovan.montreal.extra.PLAYER_TYPE",
            3 );
        startService( intent );
        buildEventName( );
        getActivityTitleForAnalytics( );
      }
    } else if ( id == R.id.pause ) {
      if ( audioService != null ) {
        startService( new Intent(
            audioService.getPauseAction( ), null, this, audioService.getClass( ) ) );
      }
    } else if ( id == R.id.stop ) {
      if ( audioService != null ) {
        startService( new Intent(
            audioService.getStopAction( ), null, this, audioService.getClass( ) ) );
      }
    } else if ( id == R.id.prev ) {
      if ( isPlayingThisPlaylist( ) ) {
        startService( new Intent(
            audioService.getPreviousAction( ), null, this, audioService.getClass( ) ) );
      } else if ( playlist != null ) {
        // With the service busy elsewhere or idle, only the local cursor moves, and the list is
        // redrawn to show the new current row.
        playlist.previous( );
        RecyclerView.Adapter adapter = playlistView.getAdapter( );
        if ( adapter != null ) {
          adapter.notifyDataSetChanged( );
        }
      } else {
        Toast.makeText(
            this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
      }
    } else if ( id == R.id.next ) {
      if ( isPlayingThisPlaylist( ) ) {
        startService( new Intent(
            audioService.getNextAction( ), null, this, audioService.getClass( ) ) );
      } else if ( playlist != null ) {
        playlist.advance( Playlist.AdvanceReason.MANUAL );
        RecyclerView.Adapter adapter = playlistView.getAdapter( );
        if ( adapter != null ) {
          adapter.notifyDataSetChanged( );
        }
      } else {
        Toast.makeText(
            this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
      }
    } else if ( id == R.id.indicator_shuffle ) {
      if ( getPlaylistMode( ) == Playlist.ShuffleMode.SEQUENTIAL ) {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
            getString( R.string.audio_shuffle_is_on ) );
      } else {
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
            getString( R.string.audio_shuffle_is_off ) );
      }
    } else if ( id == R.id.indicator_repeat ) {
      switch ( getRepeatMode( ) ) {
      case OFF:
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
            getString( R.string.repeating_current_song ) );
        break;
      case ONE_TRACK:
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
            getString( R.string.repeating_all_songs ) );
        break;
      case ALL_TRACKS:
        setRepeatMode( Playlist.RepeatMode.OFF,
            getString( R.string.repeat_is_off ) );
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected( final MenuItem item ) {
    int id = item.getItemId( );
    if ( id == -1 ) {
      return super.onContextItemSelected( item );
    }
    int groupId = item.getGroupId( );
    switch ( groupId ) {
    // Group ids match those used in onCreateItemContextMenu, and the item id is the track position.
    case 1: // Set ringtone
      // For ringtone, notification and alarm sounds the write-settings grant is checked first, and
      // only then the storage permission, so a missing grant sends the user to settings before any
      // storage prompt.
      if ( ringtoneAllowed ) {
        if ( canWriteSettings( ) ) {
          requestPermissionAndSetSound(
              PERMISSION_REQUEST_SET_RINGTONE, id );
        } else {
          requestWriteSettingsPermission(
              PERMISSION_REQUEST_SET_RINGTONE, id );
        }
      }
      break;
    case 2: // Set notification sound
      if ( notificationAllowed ) {
        if ( canWriteSettings( ) ) {
          requestPermissionAndSetSound(
              PERMISSION_REQUEST_SET_NOTIFICATION, id );
        } else {
          requestWriteSettingsPermission(
              PERMISSION_REQUEST_SET_NOTIFICATION, id );
        }
      }
      break;
    case 3: // Set alarm sound
      if ( alarmAllowed ) {
        if ( canWriteSettings( ) ) {
          requestPermissionAndSetSound(
              PERMISSION_REQUEST_SET_ALARM, id );
        } else {
          requestWriteSettingsPermission(
              PERMISSION_REQUEST_SET_ALARM, id );
        }
      }
      break;
    case 4: // Share
      if ( shareAllowed ) {
        Intent shareIntent = null;
        if ( playlist != null ) {
          AudioItem item1 = playlist.getItem( id );
          if ( item1 != null ) {
            String headline = describeTrack( item1 );
            // Falls back to the station name when the description is empty, then shares the text
            // as plain text through ACTION_SEND.
            String titleText = headline.length( ) == 0
                ? getString( R.string.listening_to,
                StationNames.getName( this, appNameRes ) )
                : headline;
            shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" ); //$NON-NLS-1$
            shareIntent.putExtra(
                android.content.Intent.EXTRA_TEXT, titleText );
          } else {
            Toast.makeText(
                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
                .show( );
          }
        } else {
          Toast.makeText(
              this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
        }
        if ( shareIntent != null ) {
          startActivity( shareIntent );
        }
      }
      break;
    case 11: // Download and play
      if ( playlist != null ) {
        AudioItem item1 = playlist.getItem( id );
        // Live streams and items that cannot be downloaded are skipped without a message.
        if ( item1 != null && item1.isDownloadable( ) && !item1.type.isLiveStream( ) ) {
          // Separate request codes from IdGenerator keep the two PendingIntents below distinct;
          // PendingIntents with equal intents and equal request codes are otherwise reused with
          // their old extras.
          int requestCode = IdGenerator.next( );
          Playlist currentPlaylist = playlist;
          String trackTitle = item1.title;
          // This play intent is not sent now: it is wrapped in a PendingIntent for the cache
          // service to fire once the download finishes, together with a PendingIntent that reloads
          // the playlist file.
          Intent intent = new Intent( "com.elnovan.montreal.audio.action.PLAY", null,
              this, AudioService.class );
          intent.putExtra( "com.elnovan.montreal.extra.TRACK_INDEX", id );
          intent.putExtra( "com.elnovan.montreal.extra.PLAYER_TYPE",
              3 );
          if ( currentPlaylist != null ) {
            intent.putExtra(
                "com.elnovan.montreal.extra.PLAYLIST_ID", currentPlaylist.id );
          }
          intent.putExtra(
              "com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
              Radio177355_PlaylistManager.getKeyPrefix( ) );
          if ( trackTitle != null && !trackTitle.isEmpty( ) ) {
            intent.putExtra( "com.elnovan.montreal.extra.TITLE", trackTitle );
          }
          Intent pmIntent =
              Radio177355_PlaylistManager.createLoadIntent(
                  this, PLAYLIST_FILE );
          intent.putExtra(
              "com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(
                  this, IdGenerator.next( ), pmIntent, 0 ) );
          PendingIntent pendingIntent = PendingIntent.getService(
              this, requestCode, intent, 0 );
          if ( pendingIntent != null ) {
            // A bound cache service is called directly; otherwise the same request is sent as a
            // DOWNLOAD intent, which also starts the service.
            if ( cacheService != null ) {
              cacheService.download( item1.uri, false, true, pendingIntent );
            } else {
              // Use an intent to get the service started
              Intent cacheIntent = new Intent( "com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext( ), AudioCacheService.class );
              cacheIntent.putExtra(
                  "com.elnovan.montreal.extra.FROM_URI", item1.uri );
              cacheIntent.putExtra(
                  "com.elnovan.montreal.extra.AUTOPLAY", true );
              cacheIntent.putExtra(
                  "com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingIntent );
              startService( cacheIntent );
            }
            buildEventName( );
            getActivityTitleForAnalytics( );
          } else {
            Toast.makeText(
                this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG ).show( );
          }
        }
      }
      break;
    case 12: // Download in background
      if ( playlist != null ) {
        AudioItem item1 = playlist.getItem( id );
        if ( item1 != null && item1.isDownloadable( ) && !item1.type.isLiveStream( ) ) {
          if ( cacheService != null ) {
            // Background download has the same bound or unbound split, with AUTOPLAY false and no
            // play intent.
            cacheService.downloadFile( item1.uri );
          } else {
            // Use an intent to get the service started
            Intent intent = new Intent( "com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
                getApplicationContext( ), AudioCacheService.class );
            intent.putExtra(
                "com.elnovan.montreal.extra.FROM_URI", item1.uri );
            intent.putExtra(
                "com.elnovan.montreal.extra.AUTOPLAY", false );
            startService( intent );
          }
        }
      }
      break;
    case 13:
      // Cancelling needs a bound cache service and does nothing otherwise.
      if ( playlist != null && cacheService != null ) {
        AudioItem item1 = playlist.getItem( id );
        if ( item1 != null ) {
          cacheService.cancelDownload( item1.uri );
        }
      }
      break;
    case 14:
    case 15: // Play
    {
      playTrack( id );
      buildEventName( );
      getActivityTitleForAnalytics( );
    }
    break;
    case 16: // Pause
      // Pause and stop act only when the service is playing this playlist and the chosen row is
      // its current track, so the menu on another row cannot stop unrelated playback.
      if ( audioService != null && playlist != null ) {
        Playlist servicePlaylist = audioService.getPlaylist( );
        if ( playlist.isSameAs( servicePlaylist ) && playlist.isCurrentIndex( id ) ) {
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          Intent intent = new Intent(
              audioService.getPauseAction( ), null, this, audioService.getClass( ) );
          startService( intent );
        }
      }
      break;
    case 17: // Stop
      if ( audioService != null && playlist != null ) {
        Playlist servicePlaylist = audioService.getPlaylist( );
        if ( playlist.isSameAs( servicePlaylist ) && playlist.isCurrentIndex( id ) ) {
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          Intent intent = new Intent(
              audioService.getStopAction( ), null, this, audioService.getClass( ) );
          startService( intent );
        }
      }
      break;
    case 18: // Reset playback position
    {
      // The current track of a service playing this playlist has its playback reset and its saved
      // progress zeroed; any other row only has its saved progress zeroed, and only while the
      // cache service is bound. The list is redrawn when something was cleared.
      boolean clear = false;
      if ( audioService != null && playlist != null ) {
        Playlist servicePlaylist = audioService.getPlaylist( );
        if ( playlist.isSameAs( servicePlaylist ) && playlist.isCurrentIndex( id ) ) {
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          audioService.resetPlayback( );
          if ( cacheService != null ) {
            cacheService.setItemProgress( playlist.getUri( id ), 0 );
          }
          clear = true;
        } else {
          if ( cacheService != null ) {
            cacheService.setItemProgress( playlist.getUri( id ), 0 );
            clear = true;
          }
        }
        if ( clear ) {
          RecyclerView.Adapter adapter =
              playlistView.getAdapter( );
          if ( adapter != null ) {
            adapter.notifyDataSetChanged( );
          }
        }
      }
    }
    break;
    case 19: // Delete download
      if ( playlist != null ) {
        AudioItem item1 = playlist.getItem( id );
        if ( item1 != null ) {
          // Deleting a download goes through a DELETE intent when the cache service is not bound,
          // and through a direct call otherwise.
          if ( cacheService == null ) {
            // Use an intent to get the service started
            Intent intent = new Intent( "com.elnovan.montreal.AudioCache.action.DELETE", null,
                getApplicationContext( ), AudioCacheService.class );
            intent.putExtra( "com.elnovan.montreal.extra.FROM_URI", item1.uri );
            startService( intent );
          } else {
            cacheService.deleteCachedFile( item1.uri );
          }
        }
      }
      break;
    case 6: // Track info
      if ( playlist != null ) {
        AudioItem item1 = playlist.getItem( id );
        if ( item1 != null ) {
          // The fetch itself starts in onPrepareDialog for the progress dialog, which reads
          // pendingTrackItem, so the field must be set before showDialog.
          pendingTrackItem = item1;
          showDialog( DIALOG_GET_TRACK_INFO );
        }
      }
      break;
    default:
      return super.onContextItemSelected( item );
    }
    return true;
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    broadcastManager = LocalBroadcastManager.getInstance( this );
    setToolbarTitle( R.string.Radio177355_activity_title );
    ViewStub controlsStub = ( ViewStub ) findViewById( R.id.music_controls );
    if ( controlsStub != null ) {
      controlsStub.setLayoutResource( R.layout.radio_controls );
      // NO_ID leaves the inflated controls with the id declared in their own layout instead of the
      // stub's inflated id.
      controlsStub.setInflatedId( View.NO_ID );
      View view = controlsStub.inflate( );
      if ( view == null ) {
        controlsStub.setVisibility( View.GONE );
      }
    }
    if ( playButton == null ) {
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      playButton.setOnClickListener( this );
    }
    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      pauseButton.setOnClickListener( this );
    }
    if ( stopButton == null ) {
      stopButton = ( ImageButton ) findViewById( R.id.stop );
    }
    if ( stopButton != null ) {
      stopButton.setOnClickListener( this );
    }
    playlistView = ( RecyclerView ) findViewById( R.id.recycler );
    // Row changes do not resize the list, so the RecyclerView can skip relayout of itself when the
    // adapter changes.
    playlistView.setHasFixedSize( true );
    layoutManager = new LinearLayoutManager( this );
    playlistView.setLayoutManager( layoutManager );
    if ( appNameRes == -1 ) {
      appNameRes = StationNames.getStationId( this );
    }
    boolean trackInfoActive = false;
    if ( savedInstanceState != null ) {
      // trackInfoActive notes that the info dialog was showing or a fetch was in flight when the
      // activity was recreated.
      showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
      trackInfoActive = showingTrackInfo;
      // Retrieve last bad page url
      lastBadPage = savedInstanceState.getString( LAST_BAD7_HTML );
      pendingTrackItem = (AudioItem ) savedInstanceState.getParcelable(
          PENDING_TRACK_INFO );
      if ( pendingTrackItem != null ) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
      trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
      trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
      trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
      trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
      trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
      trackInfoScrollY =
          savedInstanceState.getInt( TRACKINFO_SCROLLVIEW_Y, 0 );
      statusText = savedInstanceState.getString( STATUS_TEXT );
      if ( statusText != null ) {
        // The restored status text is shown at once so the title does not blank out across a
        // rotation.
        setTrackTitle( statusText );
      }
      progressPending =
          savedInstanceState.getBoolean( PROGRESS_PENDING );
      refreshNeeded =
          savedInstanceState.getBoolean( REFRESH_NEEDED );
      playlistExpandable =
          savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE );
    }
    Intent intent = getIntent( );
    boolean fromNotification = false;
    if ( intent != null ) {
      autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
      fromNotification =
          intent.getBooleanExtra( "fromNotification", false );
    }
    // Example: a rotation restores a bundle, so nothing auto-plays; a tap on the notification also
    // does not; a plain fresh launch does.
    playFirstOnStart = savedInstanceState == null && !fromNotification;
    if ( !Radio177355_PlaylistManager.isLoadingOrExpanding( this ) ) {
      // Playlist is not being loaded or expanded
      playlistExpandable =
          Playlist.isExpandable( this, R.array.Radio177355_track_types, R.array.Radio177355_track_files );
      if ( playlistExpandable ) {
        refreshNeeded = true;
        // A stored playlist up to one day old (86,400,000 ms) is accepted when no track info was
        // involved; otherwise a maximum age of 0 is sent.
        long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
        loadPlaylist( maxAgeMillis );
      } else {
        // Static playlist built from the bundled resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = PLAYLIST_ASSETS_FILE;
        expander = expander.addTracks(
            this, R.array.Radio177355_track_files, R.array.Radio177355_track_titles,
            R.array.Radio177355_track_descriptions, R.array.Radio177355_track_types );
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode( );
        expander.repeatMode = getRepeatMode( );
        expander.className = getClass( ).getName( );
        playlist = expander.build( );
        refreshPlaylistView( );
      }
    } else {
      // Only a fresh start recomputes expandability; after recreation the restored flags are kept
      // while the manager is still working.
      if ( savedInstanceState == null ) {
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Radio177355_track_types, R.array.Radio177355_track_files );
        refreshNeeded = playlistExpandable;
      }
      if ( Radio177355_PlaylistManager.isExpanding( this ) ) {
        startProgressIndicator( );
      }
    }
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    LinearLayout contentAdParent =
        ( LinearLayout ) findViewById( R.id.contentAdLayout );
    AdManager.loadAd( this, contentAdParent );
    Display display = ( ( WindowManager ) getSystemService(
        Context.WINDOW_SERVICE ) ).getDefaultDisplay( );
    if ( display != null ) {
      lastRotation = display.getRotation( );
    }
    applyToolbarColor( -1 );
  }

  @Override
  protected Dialog onCreateDialog( int id ) {
    Dialog dlg;
    switch ( id ) {
    case DIALOG_GET_TRACK_INFO: {
      dlg = new ProgressDialog( this );
      ProgressDialog prdlg = ( ProgressDialog ) dlg;
      prdlg.setMessage( getString( R.string.getting_track_info ) ); //$NON-NLS-1$
      prdlg.setIndeterminate( true );
      prdlg.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
        @Override
        public void onCancel( DialogInterface dlg ) {
          TrackInfoTask task = trackInfoTask;
          if ( task != null ) {
            // cancel(true) may interrupt the task's thread; the task and item are dropped so a
            // late result does not reach the UI through them.
            task.cancel( true );
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog( DIALOG_GET_TRACK_INFO );
          }
        }
      } );
      break;
    }
    case DIALOG_TRACK_INFO: {
      trackInfoView = LayoutInflater.from( this ).inflate(
          R.layout.audio_track_info, null );
      dlg = new android.support.v7.app.AlertDialog.Builder( this )
          .setView( trackInfoView )
          .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
              showingTrackInfo = false;
            }
          } )
          .setOnCancelListener( new DialogInterface.OnCancelListener( ) {
            @Override
            public void onCancel( DialogInterface arg0 ) {
              showingTrackInfo = false;
            }
          } )
          .create( );
    }
    break;
    default:
      dlg = super.onCreateDialog( id );
      break;
    }
    return dlg;
  }

  @Override
  public boolean onCreateOptionsMenu( final Menu menu ) {
    MenuInflater men1 = getMenuInflater( );
    men1.inflate( R.menu.radio_list_options_menu, menu );
    if ( shareInMenu ) {
      MenuItem item = menu.findItem( R.id.share );
      if ( item != null ) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( item != null ) {
          item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          item.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }
    if ( refreshNeeded ) {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if ( this.progressPending ) {
        // Start the expansion progress indicator
        startProgressIndicator( );
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }
    return super.onCreateOptionsMenu( men1, menu, false );
  }

  @Override
  public void onDelayedAdLoad( ) {
    super.onDelayedAdLoad( );
    LinearLayout contentAdParent =
        ( LinearLayout ) findViewById( R.id.contentAdLayout );
    AdManager.loadAd( this, contentAdParent );
  }

  @Override
  public void onDestroy( ) {
    /* Important, otherwise task may continue running and leak memory */
    TrackInfoTask task = trackInfoTask;
    if ( task != null ) {
      task.cancel( true );
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy( );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    boolean handled = true;
    int id = item.getItemId( );
    // Share text prefers the service's now-playing text unless it is the no_track placeholder,
    // with the URI appended for remote items; without a service track it describes the playlist's
    // current item, and with nothing at all it falls back to the station name.
    if ( id == R.id.share ) {
      String phrase = ""; //$NON-NLS-1$
      AudioService svc = audioService;
      if ( svc != null && svc.hasTrack( ) ) {
        String trackTitle = audioService.getNowPlayingText( );
        if ( trackTitle != null && trackTitle.length( ) > 0 &&
            !trackTitle.equals( getString( R.string.no_track ) ) ) {
          phrase =
              getString(
                  R.string
                      .listening_to, trackTitle );
        }
        AudioItem currentItem = svc.getCurrentItem( );
        if ( currentItem != null && currentItem.isRemote( ) ) {
          if ( phrase.length( ) > 0 ) {
            phrase += " ";
          }
          phrase += currentItem.uri;
        }
      } else if ( playlist != null &&
          playlist.getCurrentIndex( ) != -1 ) {
        AudioItem item1 = playlist.getCurrentItem( );
        phrase = describeTrack( item1 );
      }
      String titleText = phrase.length( ) == 0
          ? getString( R.string.listening_to,
          StationNames.getName( this, appNameRes ) )
          : phrase;
      Intent shareIntent = new Intent(
          Intent.ACTION_SEND );
      shareIntent.setType(
          "text/plain" ); //$NON-NLS-1$
      shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, titleText );
      startActivity( shareIntent );
    } else if ( id == R.id.refresh ) {
      // The scroll position is saved before the rebuild so refreshPlaylistView can restore it once
      // the expanded playlist arrives.
      saveScrollPosition( );
      expandPlaylist( );
      buildEventName( );
      getActivityTitleForAnalytics( );
    } else if ( id == R.id.goto_current_track ) {
      Toast.makeText( this, R.string.no_current_track,
          Toast.LENGTH_LONG ).show( );
    } else if ( id == R.id.shuffle_mode_on ) {
      setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null
           );
      // Reporting these as not handled lets the base class see the menu item as well.
      handled = false;
    } else if ( id == R.id.shuffle_mode_off ) {
      setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null
           );
      handled = false;
    } else if ( id == R.id.repeat_mode_off ) {
      // Without a playlist the repeat items are passed on to the base class unchanged.
      if ( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.OFF, null
             );
      } else {
        handled = false;
      }
    } else if ( id == R.id.repeat_mode_single ) {
      if ( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null
             );
      } else {
        handled = false;
      }
    } else if ( id == R.id.repeat_mode_all ) {
      if ( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null
             );
      } else {
        handled = false;
      }
    } else if ( id == R.id.stop ) {
      AudioService svc = audioService;
      if ( svc != null ) {
        startService( new Intent( svc.getStopAction( ),
            null, this, svc.getClass( ) ) );
      }
    } else {
      handled = false;
    }
    // Items not handled here, or marked as not handled, go to the base class.
    return handled || super.onOptionsItemSelected( item );
  }

  @Override
  public void onPause( ) {
    super.onPause( );
    // Saving on every pause means the restored scroll position and playback state follow the last
    // time the screen was left.
    saveScrollPosition( );
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dlg ) {
    super.onPrepareDialog( id, dlg );
    if ( id == DIALOG_TRACK_INFO ) {
      // The fields are copied only while the dialog is meant to be showing and its view exists;
      // otherwise the views keep their last content.
      if ( !showingTrackInfo || trackInfoView == null ) {
        return;
      }
      TextView tv = ( TextView ) trackInfoView.findViewById( R.id.title_text );
      if ( tv != null ) {
        tv.setText(
            trackInfoTitle != null && trackInfoTitle.length( ) > 0 ? trackInfoTitle
                : getString( R.string.track_has_no_title ) );
      }
      View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
      View artistLineView = trackInfoView.findViewById( R.id.artist_line );
      tv = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
      if ( trackInfoArtist != null && trackInfoArtist.length( ) > 0 ) {
        if ( artistHeadingView != null ) {
          artistHeadingView.setVisibility( View.VISIBLE );
        }
        if ( artistLineView != null ) {
          artistLineView.setVisibility( View.VISIBLE );
        }
        if ( tv != null ) {
          tv.setText( trackInfoArtist );
          tv.setVisibility( View.VISIBLE );
        }
      } else {
        if ( artistHeadingView != null ) {
          artistHeadingView.setVisibility( View.GONE );
        }
        if ( artistLineView != null ) {
          artistLineView.setVisibility( View.GONE );
        }
        if ( tv != null ) {
          tv.setVisibility( View.GONE );
        }
      }
      View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
      View albumLineView = trackInfoView.findViewById( R.id.album_line );
      tv = ( TextView ) trackInfoView.findViewById( R.id.album_text );
      if ( trackInfoAlbum != null && trackInfoAlbum.length( ) > 0 ) {
        if ( albumHeadingView != null ) {
          albumHeadingView.setVisibility( View.VISIBLE );
        }
        if ( albumLineView != null ) {
          albumLineView.setVisibility( View.VISIBLE );
        }
        if ( tv != null ) {
          tv.setText( trackInfoAlbum );
          tv.setVisibility( View.VISIBLE );
        }
      } else {
        if ( albumHeadingView != null ) {
          albumHeadingView.setVisibility( View.GONE );
        }
        if ( albumLineView != null ) {
          albumLineView.setVisibility( View.GONE );
        }
        if ( tv != null ) {
          tv.setVisibility( View.GONE );
        }
      }
      View yearHeadingView =
          trackInfoView.findViewById( R.id.year_heading );
      View yearLineView =
          trackInfoView.findViewById( R.id.year_line );
      tv = ( TextView ) trackInfoView.findViewById( R.id.year_text );
      if ( trackInfoYear != null && trackInfoYear.length( ) > 0 ) {
        if ( yearHeadingView != null ) {
          yearHeadingView.setVisibility( View.VISIBLE );
        }
        if ( yearLineView != null ) {
          yearLineView.setVisibility( View.VISIBLE );
        }
        if ( tv != null ) {
          tv.setText( trackInfoYear );
          tv.setVisibility( View.VISIBLE );
        }
      } else {
        if ( yearHeadingView != null ) {
          yearHeadingView.setVisibility( View.GONE );
        }
        if ( yearLineView != null ) {
          yearLineView.setVisibility( View.GONE );
        }
        if ( tv != null ) {
          tv.setVisibility( View.GONE );
        }
      }
      View shoutcastHeadingView =
          trackInfoView.findViewById( R.id.shoutcast_heading );
      View shoutcastLineView =
          trackInfoView.findViewById( R.id.shoutcast_line );
      tv = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
      if ( trackInfoShoutcast != null && trackInfoShoutcast.length( ) > 0 ) {
        if ( shoutcastHeadingView != null ) {
          shoutcastHeadingView.setVisibility( View.VISIBLE );
        }
        if ( shoutcastLineView != null ) {
          shoutcastLineView.setVisibility( View.VISIBLE );
        }
        if ( tv != null ) {
          tv.setText( trackInfoShoutcast );
          tv.setVisibility( View.VISIBLE );
        }
      } else {
        if ( shoutcastHeadingView != null ) {
          shoutcastHeadingView.setVisibility( View.GONE );
        }
        if ( shoutcastLineView != null ) {
          shoutcastLineView.setVisibility( View.GONE );
        }
        if ( tv != null ) {
          tv.setVisibility( View.GONE );
        }
      }
      View descriptionHeadingView =
          trackInfoView.findViewById( R.id.description_heading );
      View descriptionLineView =
          trackInfoView.findViewById( R.id.description_line );
      tv = ( TextView ) trackInfoView.findViewById( R.id.description_text );
      if ( trackInfoDescription != null &&
          trackInfoDescription.length( ) > 0 ) {
        if ( descriptionHeadingView != null ) {
          descriptionHeadingView.setVisibility( View.VISIBLE );
        }
        if ( descriptionLineView != null ) {
          descriptionLineView.setVisibility( View.VISIBLE );
        }
        if ( tv != null ) {
          tv.setText( trackInfoDescription );
          tv.setVisibility( View.VISIBLE );
          final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById(
              R.id.scrollview );
          if ( scrollView != null ) {
            // Posted so the scroll runs after the new text is laid out; scrolling earlier would be
            // limited by the old content height.
            scrollView.post( new Runnable( ) {
              @Override
              public void run( ) {
                scrollView.scrollTo( 0, trackInfoScrollY );
              }
            } );
          }
        }
      } else {
        if ( descriptionHeadingView != null ) {
          descriptionHeadingView.setVisibility( View.GONE );
        }
        if ( descriptionLineView != null ) {
          descriptionLineView.setVisibility( View.GONE );
        }
        if ( tv != null ) {
          tv.setVisibility( View.GONE );
        }
      }
    } else if ( id == DIALOG_GET_TRACK_INFO ) {
      final AudioItem item = pendingTrackItem;
      if ( item != null ) {
        // Live streams go to StreamInfoTask unless their URL matches the last failing page, in
        // which case empty stream info is shown at once; other tracks go to AssetInfoTask for
        // bundled assets or RemoteInfoTask for anything else, and their tags fill artist, album
        // and year.
        if ( item.type.isLiveStream( ) ) {
          if ( isNewHtml( item.uri ) ) {
            pendingTrackItem = item;
            StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener( ) {
              @Override
              public void onTrackInfoLoaded( TrackInfo2 result ) {
                /* Executed in UI thread context */
                showTrackInfo( item, result, null );
              }

              @Override
              public void onError( String url, int code ) {
                // The failing URL is recorded so the next request for the same stream skips the
                // network, as isNewHtml decides.
                lastBadPage = url;
              }
            };
            StreamInfoTask task = new StreamInfoTask( listener );
            trackInfoTask = task;
            task.execute( item.uri );
          } else {
            showTrackInfo( item, TrackInfo2.empty( ), null );
          }
        } else {
          pendingTrackItem = item;
          TrackInfoCallback listener = new TrackInfoCallback( ) {
            @Override
            public void onTrackInfo( TrackInfo result ) {
              /* Executed in UI thread context */
              showTrackInfo( item, TrackInfo2.empty( ), result );
            }
          };
          if ( item.isAsset( ) ) {
            AssetInfoTask task = new AssetInfoTask( listener );
            trackInfoTask = task;
            try {
              String filePath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if ( folder != null && !"".equals( folder ) ) {
                // Example: folder "music" and URI "a.mp3" give the asset path "music/a.mp3"; a
                // null or empty folder leaves the URI as is.
                filePath = folder + "/" + filePath;
              }
              task.execute( getAssets( ).openFd( filePath ) );
            } catch (IOException ex) {
              ex.printStackTrace( );
              trackInfoTask = null;
              pendingTrackItem = null;
              if ( mainHandler != null ) {
                mainHandler.post( new Runnable( ) {
                  @Override
                  public void run( ) {
                    removeDialog( DIALOG_GET_TRACK_INFO );
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = ""; //$NON-NLS-1$
                    trackInfoAlbum = ""; //$NON-NLS-1$
                    trackInfoYear = ""; //$NON-NLS-1$
                    trackInfoDescription = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isNewHtml( item.uri );
                  }
                } );
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask( listener );
            trackInfoTask = task;
            task.execute( item.uri );
          }
        }
      } else {
        // With no pending item the progress dialog is removed rather than left spinning.
        if ( mainHandler != null ) {
          mainHandler.post( new Runnable( ) {
            @Override
            public void run( ) {
              removeDialog( DIALOG_GET_TRACK_INFO );
            }
          } );
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu ) {
    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
    switch ( requestCode ) {
    case PERMISSION_REQUEST_SET_RINGTONE: {
      // If request is cancelled, the result arrays are empty.
      if ( grantResults.length > 0
          && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setSoundFromPlaylist( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
      }
      break;
    }
    case PERMISSION_REQUEST_SET_NOTIFICATION: {
      // If request is cancelled, the result arrays are empty.
      if ( grantResults.length > 0
          && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setSoundFromPlaylist(
            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
      }
      break;
    }
    case PERMISSION_REQUEST_SET_ALARM: {
      // If request is cancelled, the result arrays are empty.
      if ( grantResults.length > 0
          && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setSoundFromPlaylist(
            pendingTrackIndex, RingtoneManager.TYPE_ALARM );
      }
      break;
    }
    default:
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart( ) {
    super.onRestart( );
    if ( playlistExpandable ) {
      AdManager.refresh( );
      PlaylistStatus status = Radio177355_PlaylistManager.readStatus(
          this );
      if ( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist( );
      } else if ( status == PlaylistStatus.SAVED ) {
        long maxAgeMillis = 86400000L;
        loadPlaylist( maxAgeMillis );
      }
    }
  }

  @Override
  protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  public void onResume( ) {
    super.onResume( );
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance( ) {
    // Marks that this instance is being handed across a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance( );
  }

  @Override
  public void onSaveInstanceState( Bundle state ) {
    super.onSaveInstanceState( state );
    if ( pendingTrackItem != null ) {
      state.putParcelable(
          PENDING_TRACK_INFO, pendingTrackItem );
    }
    state.putString( LAST_BAD7_HTML, lastBadPage );
    state.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
    if ( showingTrackInfo && trackInfoView != null ) {
      View v = trackInfoView.findViewById( R.id.scrollview );
      if ( v != null ) {
        trackInfoScrollY = v.getScrollY( );
        state.putInt( TRACKINFO_SCROLLVIEW_Y, trackInfoScrollY );
      }
    }
    state.putString( TRACK_INFO_TITLE, trackInfoTitle );
    state.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
    state.putString( TRACK_INFO_ARTIST, trackInfoArtist );
    state.putString( TRACK_INFO_YEAR, trackInfoYear );
    state.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
    state.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );
    state.putBoolean( PROGRESS_PENDING, progressPending );
    state.putBoolean( REFRESH_NEEDED, refreshNeeded );
    state.putBoolean( PLAYLIST_EXPANDABLE, playlistExpandable );
    state.putString( STATUS_TEXT, statusText );
  }

  @Override
  public void onStart( ) {
    super.onStart( );
    playerType = PodcastPreferences.getPlayerType(
        this );
    if ( !serviceBound && !serviceBindRequested ) {
      serviceBindRequested = true;
      Intent intent = new Intent( "com.elnovan.montreal.audio.action.START", null,
          this, AudioService.class );
      intent.putExtra( "com.elnovan.montreal.extra.PLAYER_TYPE",
          3 );
      // AudioService is bound with a START action intent; the cache service is bound under the
      // same guard, so the two connections are requested together.
      bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
      bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
    }
    // Local broadcasts stay inside this process, so these receivers only see messages sent through
    // the same LocalBroadcastManager.
    if ( audioReceiver == null ) {
      // Set up a receiver to receive audio player broadcast
      // intents
      IntentFilter filter = new IntentFilter(
          "com.elnovan.montreal.broadcast.STATE_CHANGED" );
      filter.addAction( "com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.elnovan.montreal.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.elnovan.montreal.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.elnovan.montreal.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioReceiver = new AudioServiceReceiver( );
      if ( audioReceiver != null ) {
        broadcastManager.registerReceiver(
            audioReceiver, filter );
      }
    }
    if ( ringtoneReceiver == null ) {
      // Set up a receiver to receive ringtone set broadcast
      // intents
      IntentFilter filter = new IntentFilter(
          "com.elnovan.montreal.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.elnovan.montreal.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      ringtoneReceiver = new SetRingtoneReceiver( );
      if ( ringtoneReceiver != null ) {
        broadcastManager.registerReceiver(
            ringtoneReceiver, filter );
      }
    }
    if ( playlistReceiver == null ) {
      // Set up a receiver to receive playlist manager
      // broadcast intents
      IntentFilter filter = new IntentFilter(
          "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction(
          "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction(
          "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction(
          "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction(
          "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.ERROR" );
      filter.addCategory(
          Intent.CATEGORY_DEFAULT );
      playlistReceiver = new PlaylistManagerReceiver( );
      if ( playlistReceiver != null ) {
        broadcastManager.registerReceiver(
            playlistReceiver, filter );
      }
    }
    refreshPlayerUi( );
  }

  @Override
  public void onStop( ) {
    super.onStop( );
    if ( playlistExpandable &&
        !Radio177355_PlaylistManager.isSavingOrExpanding(
            this ) ) {
      savePlaylist( );
    }
    CacheSyncTask task = cacheTask;
    if ( task != null ) {
      task.cancel( true );
      cacheTask = null;
    }
    // Both connections are released under serviceBound, which only the audio connection sets, and
    // both flags are reset so the next onStart binds again.
    if ( serviceBound ) {
      /* Detach our existing connection. */
      unbindService( audioConnection );
      unbindService( cacheConnection );
      serviceBound = false;
      serviceBindRequested = false;
    }
    LocalBroadcastManager broadcastManager =
        this.broadcastManager;
    if ( audioReceiver != null ) {
      // Unregister since the activity is no longer visible
      broadcastManager.unregisterReceiver(
          audioReceiver );
      audioReceiver = null;
    }
    if ( ringtoneReceiver != null ) {
      // Unregister since the activity is no longer visible
      broadcastManager.unregisterReceiver(
          ringtoneReceiver );
      ringtoneReceiver = null;
    }
    if ( playlistReceiver != null ) {
      // Unregister since the activity is no longer visible
      broadcastManager.unregisterReceiver(
          playlistReceiver );
      playlistReceiver = null;
    }
    // Clearing titleView makes the next refreshPlayerUi write the title again from the service.
    titleView = null;
    seekBar = null;
    stopProgressIndicator( );
  }

  @Override
  protected void onToolbarSwatchReady( int swatch, int primary ) {
    // -1 means no swatch was found: the control bar keeps its background, while the icons are
    // still tinted from the primary colour, where -1 again means the toolbar theme's colour.
    if ( swatch != -1 ) {
      toolbarColor = swatch;
      LinearLayout musicControlsBar = ( LinearLayout ) findViewById( R.id.music_controls );
      if ( musicControlsBar != null ) {
        musicControlsBar.setBackgroundColor( toolbarColor );
      }
    }
    applyToolbarColor( primary );
  }

  @Override
  protected void onUserLeaveHint( ) {
  }

  @Override
  protected void setContentView( ) {
    setContentView( R.layout.audio_main );
  }

  @Override
  public void onItemClick( int position ) {
    // Negative positions such as RecyclerView.NO_POSITION are ignored.
    if ( position < 0 ) {
      return;
    }
    playTrack( position );
    buildEventName( );
    getActivityTitleForAnalytics( );
  }

  @Override
  public void onCreateItemContextMenu(
      ContextMenu menu, int position ) {
    // Group ids encode the action and the item id the position, which is how onContextItemSelected
    // finds both again: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An
    // invalid position adds nothing.
    if ( playlist == null || !playlist.isValidIndex( position ) ) {
      return;
    }
    AudioItem item = playlist.getItem( position );
    if ( item != null ) {
      menu.setHeaderTitle(
          item.title );
      menu.add( 6, position, Menu.NONE,
          R.string.audio_context_menu_track_info );
    } else {
      menu.setHeaderTitle(
          R.string.audio_context_menu_title );
    }
    // The ringtone entry also requires a device with a phone radio, matching the check in
    // setSoundFromPlaylist.
    if ( ringtoneAllowed && isPhoneDevice( ) ) {
      menu.add( 1, position, Menu.NONE,
          R.string.audio_context_menu_ringtone );
    }
    if ( notificationAllowed ) {
      menu.add( 2, position, Menu.NONE,
          R.string.audio_context_menu_notification_sound );
    }
    if ( alarmAllowed ) {
      menu.add( 3, position, Menu.NONE,
          R.string.audio_context_menu_alarm_sound );
    }
    if ( shareAllowed ) {
      menu.add( 4, position, Menu.NONE,
          R.string.audio_context_menu_share );
    }
  }

  /**
   * Applies the playlist manager's results: a loaded playlist replaces the screen's, is synced to
   * the service, redrawn and saved; a missing file triggers expansion; an expanded playlist
   * replaces the screen's and ends the progress indicator; an error ends it only for
   * ERROR_EXPANDING. SAVED broadcasts are ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction( );
      if ( "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals( action ) ) {
        // Worked out before the playlist is replaced, so it compares the service against the
        // playlist the screen showed until now; true when the service holds no playlist or that
        // same playlist, false without a service.
        boolean samePlaylist =
            audioService != null && ( audioService.getPlaylist( ) == null ||
                audioService.getPlaylist( ).isSameAs( playlist ) );
        // The saved modes are applied to the incoming playlist so a reload does not undo the
        // user's shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode( );
        Playlist.ShuffleMode shuffleMode = getPlaylistMode( );
        Playlist currentPlaylist = Radio177355_PlaylistManager.getCurrentPlaylist( );
        if ( currentPlaylist != null ) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshPlaylistView( );
          savePlaylist( );
          if ( samePlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
          refreshPlayerUi( );
          // A service paused on this playlist restarts the blinking time, as after the initial
          // connection.
          if ( audioService != null && isPlayingThisPlaylist( ) ) {
            if ( ( audioService.getState( ) == AudioService.PlaybackState.Paused ) && blinker != null ) {
              blinker.start( );
            }
          }
        }
      } else if ( "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals( action ) ) {
        expandPlaylist( );
      } else if ( "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals( action ) ) {
        boolean samePlaylist =
            audioService != null && ( audioService.getPlaylist( ) == null ||
                audioService.getPlaylist( ).isSameAs( playlist ) );
        Playlist.RepeatMode repeatMode = getRepeatMode( );
        Playlist.ShuffleMode shuffleMode = getPlaylistMode( );
        Playlist currentPlaylist = Radio177355_PlaylistManager.getCurrentPlaylist( );
        if ( currentPlaylist != null ) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshPlaylistView( );
          if ( samePlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
        }
        stopProgressIndicator( );
      } else if ( !"com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals( action ) && "com.elnovan.montreal.Radio177355.PlaylistManager.broadcast.ERROR"
          .equals( action ) ) {
        String statusText = intent.getStringExtra(
            "com.elnovan.montreal.PlaylistManager.extra.STATUS" );
        if ( statusText != null ) {
          // valueOf throws for a status text that is not a PlaylistStatus constant name.
          PlaylistStatus status = PlaylistStatus.valueOf( statusText );
          switch ( status ) {
          case ERROR_EXPANDING:
            stopProgressIndicator( );
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction( );
      if ( !"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        "com.elnovan.montreal.SetRingtoneService.ERROR".equals( action );
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, final Intent intent ) {
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this screen's playlist. State changes
   * set the title, buttons, blinking, seek bar and time text and then redraw the rows; position
   * changes update the seek bar and time; now-playing text changes set the title; errors put their
   * message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction( );
      if ( !isPlayingThisPlaylist( ) ) {
        return;
      }
      if ( "com.elnovan.montreal.broadcast.STATE_CHANGED".equals( action ) ) {
        String stateName = intent.getStringExtra(
            "com.elnovan.montreal.extra.STATE" );
        intent.getIntExtra(
            "com.elnovan.montreal.extra.PLAYER_TYPE", 0 );
        // Enum valueOf throws NullPointerException for a missing state extra and
        // IllegalArgumentException for an unknown name, so the sender must put a constant name in
        // the extra.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf( stateName );
        switch ( newState ) {
        case Preparing:
          AudioService svc = audioService;
          if ( svc != null ) {
            setTrackTitle( audioService.getNowPlayingText( ) );
          }
          updatePlayPauseButtons( true );
          if ( blinker != null ) {
            if ( timeView != null ) {
              // Stopping the blinker can leave the time hidden mid-cycle, so it is made visible
              // explicitly.
              blinker.stop( );
              timeView.setVisibility( TextView.VISIBLE );
            }
          }
          if ( seekBar != null ) {
            seekBar.setProgress( 0 );
          }
          setTimeText( "0:00" ); //$NON-NLS-1$
          break;
        case Stopped:
          if ( seekBar == null ) {
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
          }
          if ( seekBar != null ) {
            seekBar.setProgress( 0 );
          }
          setTimeText( "0:00" ); //$NON-NLS-1$
          updatePlayPauseButtons( false );
          if ( blinker != null ) {
            if ( timeView != null ) {
              blinker.stop( );
              timeView.setVisibility( TextView.VISIBLE );
            }
          }
          // A stopped player clears a real track title but keeps the no_track placeholder.
          // Example: "Blue" becomes an empty title, while the no_track text stays as is.
          if ( statusText != null &&
              !statusText.equals( getString(
                  R.string.no_track ) ) ) {
            // Clear track status
            setTrackTitle( "" ); //$NON-NLS-1$
          }
          break;
        case Playing: {
          refreshPlayerUi( );
          updatePlayPauseButtons( true );
          if ( blinker != null ) {
            if ( timeView != null ) {
              blinker.stop( );
              timeView.setVisibility( TextView.VISIBLE );
            }
          }
        }
        break;
        case Paused:
          updatePlayPauseButtons( false );
          if ( blinker != null ) {
            blinker.start( );
          }
          break;
        default:
          break;
        }
        // Rows show the playing state, so the list is redrawn after any state change, including
        // ones not handled in the switch.
        RecyclerView.Adapter adapter = playlistView.getAdapter( );
        if ( adapter != null ) {
          adapter.notifyDataSetChanged( );
        }
      } else if ( "com.elnovan.montreal.broadcast.POSITION_CHANGED".equals( action ) ) {
        // The seek bar is updated only when present; the time text is updated either way from the
        // same SEEK_POSITION extra, which defaults to 0.
        if ( seekBar != null ) {
          int position = intent.getIntExtra(
              "com.elnovan.montreal.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( position );
          setTimeText( TimeFormatter.format( position ) );
        } else {
          int position = intent.getIntExtra(
              "com.elnovan.montreal.extra.SEEK_POSITION", 0 );
          setTimeText( TimeFormatter.format( position ) );
        }
      } else if ( "com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        String nowPlayingText = intent.getStringExtra(
            "com.elnovan.montreal.extra.NOW_PLAYING_TEXT" );
        // An empty text shows the no_track placeholder; a stopped service with a real title on
        // screen blanks it, matching the Stopped handling above.
        if ( nowPlayingText == null || nowPlayingText.length( ) == 0 ) {
          nowPlayingText = getString( R.string.no_track );
        } else if ( audioService != null
            && audioService.getState( ) == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals( getString(
            R.string.no_track ) ) ) {
          nowPlayingText = ""; //$NON-NLS-1$
        }
        setTrackTitle( nowPlayingText );
      } else if ( !"com.elnovan.montreal.broadcast.TRACK_CHANGED".equals( action )
          && "com.elnovan.montreal.broadcast.ERROR".equals( action ) ) {
        String errorMessage = intent.getStringExtra(
            "com.elnovan.montreal.extra.ERROR_MESSAGE" );
        if ( errorMessage != null ) {
          setTrackTitle(
              errorMessage );
        }
      }
    }
  }

  /**
   * Reconciles the cache service's record of each playlist item with the files on disk and, when a
   * service exists, with what it is playing. doInBackground returns a Boolean that is true if any
   * record changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask
{
    /** Activity on which to operate. */
    Radio177355 activity;

    @Override
    protected final Object doInBackground( Object[] params ) {
      boolean changed = false;
      if ( activity.playlist != null &&
          activity.cacheService != null ) {
        AudioItem currentItem =
            null;
        // Items queued for download are started only when this reports a mobile connection, and
        // only for downloadable items that are not live streams.
        boolean haveMobile = NetworkState
            .isMobileConnected( );
        if ( activity.audioService != null ) {
          // Determine whether we are playing this playlist
          boolean playlistIsPlaying = activity.playlist.isSameAs(
              activity.audioService.getPlaylist( ) );
          // When the service is not on this playlist, AudioItem.empty() is what each item is
          // compared against instead of the service's current item.
          currentItem = playlistIsPlaying ?
              activity.audioService.getCurrentItem( )
              : AudioItem.empty( );

          int count = activity.playlist.size( );
          for ( int index = 0; index < count && !isCancelled( ); index++ ) {
            AudioItem item = activity.playlist.getItem( index );
            if ( item != null ) {
              String key = item.uri;
              boolean currentTrack = item.isSameAs( currentItem );
              if ( activity.cacheService.isDownloaded( key ) ) {
                CacheItem cacheItem =
                    activity.cacheService
                        .getItem( key );
                // A record marked downloaded whose file is gone is reset; a record in DOWNLOADED
                // state not yet flagged is flagged if its file exists and set to NONE if it does
                // not. Both cases count as a change.
                if ( cacheItem.downloaded ) {
                  // Verify existence: If missing then reset
                  boolean verified =
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length( ) > 0 &&
                      new File(
                          activity.cacheService
                              .getFilePath(
                                  cacheItem.fileName ) ).exists( );
                  if ( !verified ) {
                    activity.cacheService.setItemDownloaded(
                        key, false );
                    changed = true;
                  }
                } else {
                  if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                    boolean verified =
                        activity.cacheService != null &&
                        cacheItem.fileName != null &&
                        cacheItem.fileName.length( ) > 0 &&
                        new File(
                            activity.cacheService
                                .getFilePath(
                                    cacheItem.fileName ) ).exists( );
                    if ( verified ) {
                      activity.cacheService.setItemDownloaded(
                          key, true );
                    } else {
                      activity.cacheService.setItemStatus(
                          key, CacheItem.CacheState.NONE );
                    }
                    changed = true;
                  }
                }
                if ( haveMobile && cacheItem.state == CacheItem.CacheState.QUEUED ) {
                  if ( item.isDownloadable( ) && !item.type.isLiveStream( ) ) {
                    activity.cacheService.downloadFile( item.uri );
                  }
                } else if ( cacheItem.state == CacheItem.CacheState.PLAYING ||
                    cacheItem.state == CacheItem.CacheState.STREAMING ) {
                  // A PLAYING or STREAMING record on an item that is not the current track of this
                  // playing playlist is set back to STOPPED, so only one row shows as active.
                  if ( !playlistIsPlaying || !currentTrack ) {
                    // Reset media item to not show playing state
                    activity.cacheService.setItemStatus(
                        key, CacheItem.CacheState.STOPPED );
                    changed = true;
                  }
                }
              }

              // Check current item separately
              if ( playlistIsPlaying &&
                  currentTrack ) {
                if ( activity.audioService.isPlaying( ) ) {
                  if ( activity.audioService.isStreaming( ) ) {
                    activity.cacheService.setItemStatus(
                        key, CacheItem.CacheState.STREAMING );
                  } else {
                    activity.cacheService.setItemStatus(
                        key, CacheItem.CacheState.PLAYING );
                  }
                } else if ( activity.audioService.isPaused( ) ) {
                  activity.cacheService.setItemStatus(
                      key, CacheItem.CacheState.PAUSED );
                } else {
                  // continue skips the changed flag below, because no record was written for this
                  // item.
                  continue;
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a service only file existence is checked, using the same two rules as above;
          // playing states and queued downloads are left alone.
          int count = activity.playlist.size( );
          for ( int index = 0; index < count && !isCancelled( ); index++ ) {
            AudioItem item = activity.playlist.getItem( index );
            if ( item != null ) {
              String key = item.uri;
              if ( activity.cacheService.isDownloaded( key ) ) {
                CacheItem cacheItem =
                    activity.cacheService.getItem( key );
                if ( cacheItem.downloaded ) {
                  // Verify existence: If missing then reset
                  boolean verified =
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length( ) > 0 &&
                      new File(
                          activity.cacheService
                              .getFilePath(
                                  cacheItem.fileName ) ).exists( );
                  if ( !verified ) {
                    activity.cacheService.setItemDownloaded(
                        key, false );
                    changed = true;
                  }
                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  boolean verified =
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length( ) > 0 &&
                      new File(
                          activity.cacheService
                              .getFilePath(
                                  cacheItem.fileName ) ).exists( );
                  if ( verified ) {
                    activity.cacheService
                        .setItemDownloaded( key, true );
                  } else {
                    activity.cacheService.setItemStatus(
                        key, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if ( activity.playlist != null ) {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled( ) {
    }

    /**
     * Refreshes the playlist view if any cache state changed.
     * </p>
     * This method is run in UI thread context.
     *
     * @param result Boolean with <code>true</code> meaning that some
     * cache state changed.
     */
    @Override
    protected final void onPostExecute( Object result ) {
      // The background result is a Boolean; it is unboxed below only when the task was not
      // cancelled.
      Boolean changed = (Boolean ) result;
      if ( !isCancelled( ) ) {
        // Update UI if necessary
        if ( changed && activity.playlistView != null ) {
          RecyclerView.Adapter adapter =
              activity.playlistView.getAdapter( );
          if ( adapter != null ) {
            adapter.notifyDataSetChanged( );
          }
        }
      }
    }
  }

}
