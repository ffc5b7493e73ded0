/*
 * Shows one radio station's track list and playback bar, and drives playback through a bound audio
 * service, a bound audio cache service and a playlist manager service that loads, expands and
 * saves the playlist in the background. onCreate either asks the manager to load the saved
 * playlist or builds a fixed playlist from the resource arrays at once. A loaded playlist arrives
 * by local broadcast at PlaylistManagerReceiver, which falls back to expanding it from the same
 * arrays, reconciles it with the service's copy and pushes it to the RecyclerView adapter.
 * Playback changes come back from the audio service as local broadcasts to AudioServiceReceiver,
 * which updates the buttons, title, seek bar and blinking time. Services are bound and receivers
 * registered in onStart and released in onStop; the auto-play flags set in onCreate are used by
 * whichever of onServiceConnected or refreshList first sees both a playlist and the service.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and the item click
 * and context menu listener of the PlaylistAdapter; refreshList passes it to the adapter in those
 * roles.
 */
public class Radio177354 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

	// =================================================================
	// Constants

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track info dialog
	 * shows collected fields, and the getting-info progress dialog starts the background fetch
	 * when it is prepared.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	static final int REQUEST_SET_AS_RINGTONE = 1;
	static final int REQUEST_SET_AS_NOTIFICATION = 2;
	static final int REQUEST_SET_AS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. Codes 1 to 3
	 * go to requestPermissions instead, and onRequestPermissionsResult also reads them to choose
	 * the ringtone type.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int CONTEXT_ITEM_RINGTONE = 1;
	/**
	 * Context menu entries carry one of these values as their group id and the list position as
	 * their item id; onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_ITEM_NOTIFICATION = 2;
	private static final int CONTEXT_ITEM_ALARM = 3;
	private static final int CONTEXT_ITEM_SHARE = 4;
	private static final int CONTEXT_ITEM_TRACKINFO = 6;
	private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ITEM_PLAY = 14;
	private static final int CONTEXT_ITEM_PLAY_STREAM = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_RESET_DOWNLOAD = 18;
	private static final int CONTEXT_ITEM_DELETE = 19;

	// Player type passed to the audio service
	private static final int PLAYER_TYPE = 3;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum playlist age to the manager's
	 * load request; onCreate passes 0 instead while track info is being restored.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	// Theme checker
	private static AndromoActivity.ActivityThemeChecker activityThemeChecker = new AndromoActivity.ActivityThemeChecker();

	// =================================================================
	// Member data

	// Extras
	int stationId = -1;

	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the spinner once refreshMenuItem is found; saved across instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in
	 * onCreate and saved across instance state.
	 */
	private boolean needRefreshAction;

	// Runtime object instances
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * serviceBinding is raised as soon as bindService is called so onStart does not bind again
	 * while the connection is pending; onServiceConnected sets serviceBound, and onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// App data
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 to
	 * start once a playlist and the audio service are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; when set it
	 * takes priority over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Mirror of the title text, kept even if the title view is missing, so it can be saved in
	 * instance state and compared with the no_track string.
	 */
	private String statusText;

	// Features
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers and are checked again in
	 * onContextItemSelected before an action runs.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// UI object instances
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; OK or cancel clears it, and onPrepareDialog only
	 * fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
	 * parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info came back empty; isNewHtml compares against it so that
	 * stream shows the empty dialog without another request. volatile makes a write from one
	 * thread visible to others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private int displayRotation = -1;
	private int swatchColor;
	/**
	 * A single Toast is reused so a new message replaces the text of the current one.
	 */
	private Toast toast = null;
	/**
	 * Phase of the pause blink: true means the next blink step shows the time text.
	 */
	private boolean blinkOn = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * posted runnables run on that thread.
	 */
	private final Handler uiHandler = new Handler();

	// UI control instances
	private CacheBinding cacheCallback;
	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so they are
	 * looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Permission request state
	private int pendingRequestCode = -1;
	/**
	 * Remember which ringtone action and track a permission prompt was for, across the round trip
	 * through dialogs, the settings screen or the permission callback; -1 means nothing pending.
	 */
	private int pendingTrackIndex = -1;

	// =================================================================
	// Service connections

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack completes; it refreshes the bar, then
		// reconciles playlists and uses any pending auto-play request.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceRef; the steps below test audioService
			// for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			// If the playlist is still loading, nothing is reconciled and the auto-play flags
			// survive for refreshList to use later.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this same non-empty playlist, its object is adopted
				// so the list shows the service's current index and state. If the service's
				// playlist is null or empty, this one is handed over. A different non-empty
				// playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Use the audio service's copy if it holds the same playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The player type and the disabled auto-play are set alongside the
						// playlist hand-off here and wherever the playlist is handed over.
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// Example: launched with AutoPlayTrack 2 and the service stopped, track 2 plays.
				// If the service is paused on this same playlist nothing starts, so the pause is
				// kept. The return skips the generic autoPlayPending check.
				if (autoPlayTrack >= 0)
				{
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist)))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// With no explicit track, a fresh launch starts track 0 under the same
				// stopped-or-paused-elsewhere rule.
				if (autoPlayPending)
				{
					// Start playing if the audio service is stopped, or paused on a different playlist
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist)))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag changes here; audioService keeps its last value until onDestroy
		// clears it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The cache service is told its current cache name first, and then asked to load this
		// station's own cache file.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio177354_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheCallback is dropped together with the connection.
			cacheCallback = null;
		}
	};

	// Blinks the current time text while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		// Each run shows the time text when blinkOn is true and hides it otherwise, then flips the
		// flag, so successive runs alternate. BlinkController decides when it runs.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		// Reschedules itself 1000 ms later only while the service reports playing, so a pause or
		// stop ends the chain after one more update.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 means none is known: the bar gets -1 and the time shows
					// 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// The next tick is posted on the seek bar's queue while it exists; without
					// one, the time view's queue is used below.
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio177354.this.progressRunnable, 1000L);
					return;
				}

				// Without a seek bar only the time text is updated.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(Radio177354.this.progressRunnable, 1000L);
			}
		}
	};

	// =================================================================
	// UI callbacks

	private String formatNowPlaying(AudioItem item)
	{
		// Builds share text from an item. Example: title "Song", artist "A", no album, year "1999"
		// gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. Without a
		// title the URI alone is used, or "" if that is missing too.
		String info = "";

		if (item != null)
		{
			// Construct a line with the track title, artist, album and/or year, if available
			info = item.title;
			if ((info != null) && (info.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, and the parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear)
				{
					// Start with the track title
					String string = info + " (";

					// Add the artist if there is one
					if (hasArtist)
					{
						string += artist;
						// If the track has an album, append it with ", "
						if (hasAlbum)
							string += ", " + album;
						// If the track has a year, append it with ", "
						if (hasYear)
							string += ", " + year;
					}
					else
					{
						// If the track has an album, append it
						if (hasAlbum)
						{
							string += album;
							// If the track has a year, append it with ", "
							if (hasYear)
								string += ", " + year;
						}
						else
						{
							// If the track has a year (but no artist), append it
							if (hasYear)
								string += year;
						}
					}
					string += ")";
					info = string;
				}

				// If the track should be shared with its link, append the URI
				if (item.isRemote())
				{
					if (info.length() > 0)
						info += " ";
					info += item.uri;
				}
			}
			else
			{
				// Without a title, use the URI
				info = item.uri;
				// A null URI becomes "" so the listening_to format below never receives null.
				if ((info == null) || (info.length() <= 0))
					info = "";
			}
		}

		// The result is always wrapped in the listening_to string, even when info is empty.
		return getString(R.string.listening_to, info);
	}

	/**
	 * Settings stage of the ringtone flow: the pending code and index are stored first, because
	 * the answer comes back later in onActivityResult, which re-enters setRingtoneWithPermission
	 * with them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Android M and later need a special permission to write system settings so it can set
		// the ringtone, notification sound or alarm
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI tells the settings screen which app's write-settings
						// switch to show.
						intent.setData(Uri.parse("package:com.elnovan.montreal"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					// Any answer other than OK, or a cancel, discards the pending request so a
					// later settings result does nothing.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Storage stage of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either explains first
	 * or asks directly, and the grant comes back in onRequestPermissionsResult. With the
	 * permission, it dispatches at once; for example REQUEST_SET_AS_ALARM (3) calls setRingtone
	 * with TYPE_ALARM.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// The pending values are stored before the check because both the rationale dialog and
		// onRequestPermissionsResult read them rather than the arguments.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Android will not show a permission request dialog after the user has denied
				// a request for the same permission once, so we explain why we need this permission
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio177354.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(Radio177354.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission already held: the request code picks the ringtone type directly.
			switch (requestCode)
			{
				case REQUEST_SET_AS_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_AS_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_AS_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished, so the pending state is cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// =================================================================
	// Helper methods

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true; // we can read/write the media

		return false;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it reports true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isCachedFileAvailable(String path)
	{
		// Null or empty input, or a missing cache service, gives false before any file system
		// access; otherwise the service maps the cache file name to a path that must exist.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from
	 * getPreferences(MODE_PRIVATE), which stores this activity's list position.
	 */
	private SharedPreferences getPreferences2()
	{
		// Get the shared preferences for this activity
		return getSharedPreferences("com.elnovan.montreal.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asynchronously load the playlist via the PlaylistManager service
		Intent intent = new Intent("com.elnovan.montreal.Radio177354.PlaylistManager.action.LOAD", null,
			this, Radio177354_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177354_playlist.json");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Asynchronously save the playlist via the PlaylistManager service
		Intent intent = new Intent("com.elnovan.montreal.Radio177354.PlaylistManager.action.SAVE", null,
			this, Radio177354_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177354_playlist.json");
		// The playlist is handed over through a static slot on the manager, so it must be set
		// before startService delivers the SAVE request.
		Radio177354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sends an EXPAND request for an empty playlist descriptor plus the four track resource
	 * arrays, asking the manager to save the result. The answer is PLAYLIST_EXPANDED, or ERROR
	 * with ERROR_EXPANDING, and both hide the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Asynchronously expand the playlist via the PlaylistManager service
		Intent intent = new Intent("com.elnovan.montreal.Radio177354.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio177354_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio177354/radio_playlist_629644_504518_177354";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		// The stored repeat mode name defaults to "OFF"; RepeatMode.valueOf throws
		// IllegalArgumentException for a name that is not a constant.
		builder.repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
		builder.className = getClass().getName();
		// The static slot carries the descriptor, with id, modes and class name, to the manager,
		// which fills it from the arrays.
		Radio177354_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177354_track_files);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177354_track_titles);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177354_track_descriptions);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177354_track_types);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177354_playlist.json");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Display an indeterminate spinner icon for the refresh action on the app bar
		showRefreshSpinner();
	}

	/**
	 * Makes a freshly loaded playlist carry the service's position and state. If the service's
	 * playlist matches the current one, only the state is copied. If it is unrelated to the new
	 * one, the service is left untouched. Otherwise the current index is carried over before the
	 * new playlist is handed to the service.
	 */
	private void restorePlaylistState(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Carry the audio service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at it is the item
					// being played. Otherwise the playing item is searched in the new list by
					// identity, then by URI; for example an item moved from 4 to 2 ends with index
					// 2.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index not found (-1) or out of range leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the service's state lets the list rows show playing or paused on the
				// right entry.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position, then handles any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		// The adapter receives this activity as context and as its two listeners.
		if (recyclerView.getAdapter() == null)
		{
			// Create a new recycler adapter and set it on the recycler view
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_radio177354);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Refresh the list by changing the data in the existing playlist adapter
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		// Both auto-play paths use the same rule: start when the service is stopped, or paused on
		// a different playlist.
		if ((playlist != null) && (audioService != null))
		{
			// If autoPlayTrack is set, play that track now
			if (autoPlayTrack >= 0)
			{
				// Start playing if the audio service is stopped, or paused on a different playlist
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist)))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				// Start playing if the audio service is stopped, or paused on a different playlist
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist)))
					playTrack(0);
			}
			// Reached after either path, so one refresh with both playlist and service uses up the
			// request.
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the index saved by saveListPosition from this activity's private preferences,
	 * defaulting to the top (0).
	 */
	private void restoreListPosition()
	{
		// Get the shared preferences for this controller
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;

		// Restore the last saved list view position
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(index);
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state name and current index, using
	 * a synchronous commit; called from onPause and before a refresh.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null) return;

		// Get the first completely visible list item index
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (nothing fully visible, such as an empty list) is saved as 0.
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			firstVisibleItem = 0;

		// Get the shared preferences for this controller
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;

		// Save the first visible item index as the current list view position
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putInt("listIndex", firstVisibleItem);
			if (playlist != null)
			{
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service plays this same
	 * playlist; the receivers and UI updates use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				// Compare this playlist to the playlist being played by the audio service and
				// avoid unnecessary updates when playing some other playlist
				if (playlist.isSameAs(audioService.getPlaylist()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Finds the time view on first use; if the layout lacks it the text is dropped silently.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Example: the service is playing but on another playlist, so showPause is false and the play
	 * button stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Hide the play button and show the pause button if the audio service is playing
		// this playlist now; otherwise show the play button and hide the pause button
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * The text is stored in statusText before the view lookup, so it is saved even when the view
	 * is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the view visible after stopping, since the blink may have stopped in its hidden
	 * phase.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the bar and time text back to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is read from the service only
	 * when trackTitleView is null, which playTrack and onStop arrange, and the one-second progress
	 * loop starts if audio is playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					// Set the current track title if we haven't already set it
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// A position of -1 shows 0:00, as in progressRunnable.
					int seekPosition = audioService.getPosition();

					// set seekbar progress
					if (seekPosition != -1)
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					else
						setCurrentTimeText("0:00");

					//  Set up to update the seek bar every second if audio is playing
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
							currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// Update the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's copy, stores its name under
	 * PLAYLIST_MODE, and shows a toast only when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String descriptionText)
	{
		// Set the shuffle mode
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		// The service may hold a different playlist object from this one, so both are updated.
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = shuffleMode;

		// Save the shuffle mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Notify the user if neccessary
		if ((descriptionText != null) && (descriptionText.length() > 0))
			showToast(descriptionText);
	}

	/**
	 * Takes the stored mode first, then this playlist's mode, then the service's, and defaults to
	 * SEQUENTIAL when none exists.
	 */
	Playlist.ShuffleMode currentShuffleMode()
	{
		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = getPreferences2().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPreferences2().getString("PLAYLIST_MODE", null)) : null;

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
	 * The service receives the mode through its setter, this playlist gets it directly, and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String descriptionText)
	{
		// Set the repeat mode
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save the repeat mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Notify the user if necessary
		if ((descriptionText != null) && (descriptionText.length() > 0))
			showToast(descriptionText);
	}

	/**
	 * Sets the current index, looks the item up through the adapter, hands this playlist to the
	 * service and sends a play intent with the track index. Nothing happens without an adapter
	 * item or a service object.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// recyclerView must be set, as it is in onCreate, before any track can be played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// Hand this playlist to the audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);

				// Start playing the selected track
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes the next updatePlaybackUi read the new
				// track's title from the service.
				trackTitleView = null;

				// Bind the audio service if necessary
				if (!serviceBound)
				{
					// audioService can remain set while serviceBound is false after
					// onServiceDisconnected, so the play intent is reused to bind again and
					// onServiceConnected updates the bar.
					serviceBinding = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and, for TYPE_RINGTONE only, a phone radio. The work is then passed to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// If there is no external storage mounted, we can't do anything
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An invalid index gives a null item and the could-not-get-item toast.
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				// If the item is an Internet broadcast, show an error message
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// If the device is a Wi-Fi only tablet and they've asked us to set the device
				// ringtone it won't work, so just tell them
				if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service gets the item, the playlist's folder and the ringtone type; its
				// outcome comes back to SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				// Inform the user that an error has occurred
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Inform the user that an error has occurred
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// =================================================================
	// Analytics

	private static String analyticsEventName()
	{
		// "Radio" lowercased plus "_event" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// =================================================================
	// Status message text

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			// The Toast is created once with empty text; later calls only replace its text and
			// show it again.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// =================================================================
	// Busy spinner

	private void hideRefreshSpinner()
	{
		// Clearing startProgressWhenReady stops a menu created later from showing a stale spinner.
		if (refreshMenuItem != null)
		{
			// Hide the actionbar progress spinner
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu expands the
	 * spinner.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// Display the actionbar progress spinner
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	// =================================================================
	// Toolbar color

	private int toolbarTextColor = -1 & 0xdfffffff;
	/**
	 * -1 & 0xdfffffff = 0xDFFFFFFF: white at alpha 223 of 255, used until a theme or swatch color
	 * is applied.
	 */
	private int toolbarAccentColor = -1 & 0xdfffffff;

	private void applyThemeColors(int color)
	{
		// -1 means "resolve from the toolbar theme"; if the theme attribute is absent,
		// toolbarTextColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				toolbarTextColor = color;
			}
		}
		else
			toolbarTextColor = color;

		// The accent starts as the text color and is replaced only when the toolbar theme
		// resolves.
		toolbarAccentColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarTextColor);

		// (Re)color the playback control buttons
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// SRC_IN tints only the icon's opaque pixels, so the button shapes keep their outline in
		// the new color.
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		// (Re)color the text
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		// (Re)color the stop button
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Called with the toolbar palette; -1 for the background leaves the controls bar unpainted.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor)
	{
		// The swatch is kept in swatchColor and painted behind the controls bar.
		if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}

		// A content color of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(contentColor);
	}

	// =================================================================
	// App bar theme

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Up navigation is offered only when the theme check reports a Material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Test if a Material theme is active
		return activityThemeChecker.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio177354_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Every station screen inflates the shared audio_main layout; onCreate then fills its controls
	 * stub with the radio layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// =================================================================
	// UI controls

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Maps the three RingtoneManager types to display names and throws for any other value.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE marks a device
		// without voice telephony.
		boolean hasPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only a reported phone type other than NONE counts as a phone.
		if (telephonyManager != null)
			hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves OK and Cancel, so it must switch on the button id;
		// dismissing with back goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	// =================================================================
	// Track info dialog

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The framework calls this once per id and caches the dialog until removeDialog;
		// onPrepareDialog fills it on each showDialog.
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// fields and the scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* User clicked OK */
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						/* User clicked Cancel */
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			// The indeterminate progress dialog is shown while the info task runs; its cancel
			// listener stops the task.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel the "get track info" task
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the dialog drops the cached instance, so the next request
							// builds a fresh one.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * A null URI, or the URI whose last query came back empty, gives false. For example, after a
	 * stream returns empty info, a second request for it skips the network.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml = (html != null) && (!html.equals(lastBadHtml));
		return newHtml;
	}

	// A file's tags, when given, fill the artist, album and year.
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 result, final TrackInfo tags)
	{
		// Hide the "getting track info" progress dialog
		trackInfoTask = null;
		// Clearing the task and item first stops onSaveInstanceState from saving a fetch that has
		// already finished.
		trackInfoItem = null;
		if (uiHandler != null)
		{
			// Dialog changes are posted through uiHandler so they run on the thread that created
			// it, whatever thread the callback came from.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the "getting track info" progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Fill in the track/stream properties
					if ((result != null) && (result != TrackInfo2.empty()))
					{
						// Get the result text
						String newLine = System.getProperty("line.separator");

						// Only the exact TrackInfo2.empty() object counts as no result. Example:
						// item title "Station" and song "Tune" give "Station", two line
						// separators, then "Tune".
						trackInfoTitle = (result.getSongTitle().length() > 0) ?
							item.title + newLine + newLine + result.getSongTitle() : item.title;

						// Each stream statistic goes on its own line; a status of 0 is shown as
						// offline.
						trackInfoShoutcast = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Without tags, artist, album and year become "", which hides their sections
					// in onPrepareDialog.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top.
					trackInfoScrollY = 0;

					// Display the track/stream properties
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// =================================================================
	// List view

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// Display a different context menu depending on the item and track/stream type
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			// The menu is built only for a valid position; the header falls back to the generic
			// title when the item is null.
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// Each entry uses its action as group and the position as item id, which
				// onContextItemSelected splits apart again.
				contextMenu.add(CONTEXT_ITEM_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled)
			{
				if (hasPhoneService())
					contextMenu.add(CONTEXT_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
				contextMenu.add(CONTEXT_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				contextMenu.add(CONTEXT_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				contextMenu.add(CONTEXT_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		// Play the selected track
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onPause()
	{
		// The scroll position is saved on every pause so restoreListPosition can return to it.
		super.onPause();

		// Save the list view position
		saveListPosition();

		// Cleared so a configuration change must set it again.
		retainingInstance = false;
	}

	// =================================================================
	// Broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's local broadcasts, ignoring all of them unless the service
		 * plays this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Don't do anything we're not currently playing this playlist
			if (!isPlayingThisPlaylist()) return;

			// The state extra must name a PlaybackState constant; each state sets the buttons,
			// blinking and bar, and every state change also redraws the list rows.
			if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action))
			{
				// Respond to state changed broadcasts from the audio service
				String stateName = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
				intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and a zeroed bar, Stopped clears the bar and
				// title, Playing restarts the progress updates, Paused shows play and blinks the
				// time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						// Set the current track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared on stop unless it already shows the no_track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Redraws rows so the item states follow the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action))
			{
				// Respond to position changed broadcasts from the audio service
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Respond to now playing text changed broadcasts from the audio service
				String status = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. Any other text while the service is stopped
				// clears the title, unless the title currently shows no_track.
				if ((status == null) || (status.length() == 0))
					status = getString(R.string.no_track);
				else if ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) &&
					(!statusText.equals(getString(R.string.no_track))))
					status = "";
				setTrackTitle(status);
			}
			else if ("com.elnovan.montreal.broadcast.ERROR".equals(action))
			{
				// Respond to error broadcasts from the audio service
				String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
				// The error message replaces the track title; a missing message leaves the title
				// alone.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing is shown when the ringtone was set
			}
			else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing is shown on errors either
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist is adopted; a missing
	 * one starts an expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The playing check below runs before playlist is replaced, so it compares the service
			// with the old playlist: true when the service had none or had that one.
			if ("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the audio service if it has none or has this one
				boolean isPlayingThisPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The loaded playlist comes through the manager's static slot, and the stored
				// repeat and shuffle modes are applied over whatever it carried.
				Playlist newPlaylist = Radio177354_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist now refers to newPlaylist, so the state carry-over compares the
					// service's copy with the new list.
					restorePlaylistState(playlist);

					// Refresh the view
					refreshList();

					// Now that we've refreshed the list and have new track titles,
					// save the playlist with the new track titles
					savePlaylist();

					// The service receives the new object only if it had no playlist or the
					// previous one.
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					updatePlaybackUi();

					// Blink the current time if playback of this playlist is paused
					if ((audioService != null) && (isPlayingThisPlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist from the built-in track files
				expandPlaylist();
			}
			else if ("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only hand the playlist to the audio service if it has none or has this one
				boolean isPlayingThisPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Same adoption as for a loaded playlist, but without a save here, since the
				// expand request already asked the manager to save.
				Playlist newPlaylist = Radio177354_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// As above, the service's position and state are carried into the new list
					// before it is shown.
					restorePlaylistState(playlist);

					// Refresh the list
					refreshList();

					// Without a prior match the service keeps its own playlist.
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// Hide the refresh progress spinner
				hideRefreshSpinner();
			}
			else if ("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Hide the refresh progress spinner
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// =================================================================
	// Lifecycle callbacks

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view, so the views looked up below exist from here on.
		super.onCreate(savedInstanceState);

		// All three receivers in this class register through this local manager, so they only hear
		// broadcasts sent inside the app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Radio177354_activity_title);

		//---------------------------------------------------------------------------------------
		// Create the UI controls

		// Playback controls and text
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls stub is filled with the radio controls layout; if inflation yields
			// nothing the stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls); // the radio controls have the text below the buttons
			// With NO_ID (-1) the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// prev, next and the mode indicators are handled in onClick but are not wired here.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// recyclerView is assumed present; playTrack and the receivers use it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station id already set is kept; otherwise StationNames supplies it.
		if (stationId == -1)
			stationId = StationNames.getStationId(this);

		//---------------------------------------------------------------------------------------
		// Handle the orientation change

		boolean restoringTrackInfo;
		// Restoring after recreation: track info fields, title, spinner flags and expandability
		// come back from the bundle.
		if (savedInstanceState != null)
		{
			// Track info
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-progress fetch also counts as restoring track info.
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Action items
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Playlist
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Get intent data
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Absent extras leave autoPlayTrack at -1 and fromNotification false.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation or a notification launch must not restart playback, so auto-play is armed
		// only on a fresh, ordinary launch.
		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// Load or expand the playlist
		if (!Radio177354_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle it decides between an expandable playlist, loaded from the
			// saved file, and a fixed one built here.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio177354_track_types,
				R.array.Radio177354_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the playlist using the PlaylistManager service.
				long maxAgeMilliseconds = MILLISECONDS_PER_DAY;
				// While track info is restored the maximum age drops from a day to 0; the manager
				// interprets this value.
				if ((showingTrackInfo) || (restoringTrackInfo)) // orientation change
					maxAgeMilliseconds = 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The fixed playlist gets the same id, source, modes and class name as an expanded
				// one, and is shown at once.
				builder.id = "Radio177354/radio_playlist_629644_504518_177354";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
					R.array.Radio177354_track_files,
					R.array.Radio177354_track_titles,
					R.array.Radio177354_track_descriptions,
					R.array.Radio177354_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				// Refresh the display if using a fixed playlist with tracks
				refreshList();
			}
		}
		else
		{
			// While the manager is busy only the flags are set, since its broadcast will deliver
			// the playlist; on recreation they come from the bundle instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio177354_track_types,
					R.array.Radio177354_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner shows only for an expansion in progress.
			if (Radio177354_PlaylistManager.isExpanding(this))
			{
				// Show a spinner icon for the refresh action on the app bar
				showRefreshSpinner();
			}
		}

		// Set up the volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create and load the ad view
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);

		// Get the display
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded for the current screen.
		if (display != null)
			displayRotation = display.getRotation();

		// Use the toolbar text color instead of black (or grey)
		// Call this after all views are created.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Mirror of the restore in onCreate; every key written here must match the key read there,
		// including "LastBad7Html".
		super.onSaveInstanceState(savedInstanceState);

		// Save the "getting track info" state
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		// The scroll offset is captured only while the dialog is showing and its scroll view
		// exists.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the "view track info" state
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Action items
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Playlist
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		// The stream type preference is re-read each start.
		super.onStart();

		// Get the stream type
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind the service if necessary
		if ((!serviceBound) && (!serviceBinding)) // service not bound/binding yet
		{
			// Bind to the service
			serviceBinding = true;
			// The audio service is bound with a START intent carrying the player type, and the
			// cache service is bound in the same step.
			Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// Cache and audio bindings are paired: both are made here and both released together
			// in onStop.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop nulls it after
			// unregistering, so start and stop stay balanced.
			IntentFilter audioServiceFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter, matching the category the broadcasts are
			// expected to carry.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.elnovan.montreal.Radio177354.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Update the play/pause and seek bar
		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the dialogs are refilled each time they appear.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section (artist, album, year, stream stats, description) has a heading, a
				// line and text, all shown when the value is non-empty and all hidden otherwise.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(titleText);
					}
					View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// The same show-or-hide pattern repeats for album, year, stream stats and
					// description below.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the new text has been
							// laid out; it is done only when a description is present.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing the progress dialog starts the fetch for trackInfoItem. Live streams
				// use StreamInfoTask unless their URI is the last bad one; assets use
				// AssetInfoTask; other files use RemoteInfoTask.
				if (trackInfoItem != null)
				{
					// Kick off the task that will get the track info and display it
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream())
					{
						// A stream that last returned empty info skips the request and shows the
						// dialog with empty stats.
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.TrackLoadListener callback =
								new StreamInfoTask.TrackLoadListener()
								{
									@Override
									public void onTrackInfoLoaded(TrackInfo2 result)
									{
										// Save the last invalid response text for this station
										if (result == TrackInfo2.empty())
											lastBadHtml = item.uri;

										showTrackInfoDialog(item, result, null);
									}

									@Override
									public void onError(String url, int code)
									{
										// onTrackInfoLoaded follows with TrackInfo2.empty().
									}
								};
							// trackInfoTask is stored so cancelling the progress dialog or
							// destroying the activity can cancel it.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfoDialog(item, TrackInfo2.empty(), null);
					}
					else
					{
						// File tracks pass their tags as the third argument, with an empty stream
						// result.
						trackInfoItem = item;
						TrackInfoCallback callback =
							new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(TrackInfo result)
								{
									showTrackInfoDialog(item, TrackInfo2.empty(), result);
								}
							};
						// Asset items are opened from the app's assets through a file descriptor.
						if (item.isAsset())
						{
							// Get track info for a local audio item
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try
							{
								String assetFileName = item.uri;
								// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
								// null or empty folder uses the URI alone.
								String assetsFolder = playlist != null ? playlist.folder : null;
								if ((assetsFolder != null) && (!"".equals(assetsFolder)))
									assetFileName = assetsFolder + "/" + assetFileName;
								// openFd throws IOException when the asset is missing or
								// compressed; that case is handled below.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							}
							catch (IOException e)
							{
								// On failure the fetch state is cleared and the progress dialog
								// removed in a posted step, outside this prepare call.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// Get track info for a remote audio file
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Dialog was canceled somehow
					if (uiHandler != null)
					{
						// Removal is posted rather than done inside this prepare callback.
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		// Saves the playlist, cancels the cache sync, unbinds both services, unregisters the
		// receivers and resets cached views, undoing onStart.
		super.onStop();

		// Save the current playlist if necessary
		if (playlistExpandable)
		{
			// A save is skipped while the manager is already saving or expanding.
			if (!Radio177354_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release the connection to the audio service
		if (serviceBound)
		{
			// Both services are unbound only when the audio connection completed.
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast receivers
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

		// Reset all UI widgets to their initial state
		trackTitleView = null;
		// The next updatePlaybackUi looks these views up again and re-reads the title.
		seekBar = null;

		// Hide the spinner icon for the refresh action on the app bar
		hideRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Any info task is cancelled so its callback cannot reach a destroyed activity's dialogs.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// With audioService null, later callbacks skip service work.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// =================================================================
	// Event callbacks

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Get the return code for the write settings permission request
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Back from the settings screen: with the grant, the flow continues to the storage
			// stage with the stored code and index; without it the request is dropped.
			if (canWriteSettings())
			{
				// Both values must still be set; a cancelled dialog will have reset them to -1.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the ringtone type, and the track comes from pendingTrackIndex.
		switch (requestCode)
		{
			case REQUEST_SET_AS_RINGTONE:
				// An empty grant array means the request was interrupted and is treated as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_AS_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_AS_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: EXPANDED triggers a new expansion,
		// SAVED a reload with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Reload the playlist if necessary
			PlaylistStatus status = Radio177354_PlaylistManager.getStatus(this);
			// The return keeps an expansion from being followed by a load.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist from the built-in track files
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Load the playlist using the PlaylistManager service.
				loadPlaylist(MILLISECONDS_PER_DAY);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Create a new ad view
		super.onDelayedAdLoad();
		// A fresh ad view is loaded into the same container as in onCreate.
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the app bar when visible and removed from the menu
		// otherwise.
		if (shareMenuVisible)
		{
			// Always show the share action on the app bar
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The icon is set together with the always-show flag.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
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

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			// Keep a reference to the refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Update the display if necessary
			if (startProgressWhenReady)
				showRefreshSpinner();
		}
		else
		{
			// Clear the menu item reference and remove it from the menu
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Menu creation finishes through the base class's three-argument variant.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		// Items marked handled return true; for the shuffle items, and for the repeat items when
		// there is no playlist, handled stays false and the item also goes to the base class.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			{
				// Create an Intent to share text via other apps
				String text = "";
				// Share text prefers the service's now-playing text plus the current item's URI if
				// remote, then this playlist's current item. If both give nothing, the station
				// name is used, as "listening to" plus the name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					// Get the current track title
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track))))
						title = getString(R.string.listening_to, title);
					else
						title = "";
					text = title;

					// Append the link of the current item if it has one
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else
				{
					// formatNowPlaying gives title, artist, album and year for the current item.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						// In song.artist.album.year or description format
						AudioItem current = playlist.getCurrentItem();
						text = formatNowPlaying(current);
					}
				}
				// Empty text falls back to the station name.
				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				// Shuffle items change the mode without a toast.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// Stop playback
				if (audioService != null)
				{
					// Stop goes through the service's own stop action.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu, and -1 means the item
		// did not come from this menu.
		int position = item.getItemId();
		if (position != -1) // if this is a context item
		{
			Intent intent = null;
			// The group id picks the action; any group not listed goes to the base class.
			switch (item.getGroupId())
			{
				case CONTEXT_ITEM_RINGTONE:
				{
					// Each ringtone-type action asks for the write-settings grant first when it is
					// missing, then goes through the storage permission stage.
					if (ringtoneEnabled)
					{
						// If we may write the settings, check the storage permission next;
						// if not, ask for the settings permission first
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_SET_AS_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, position);
					}
					break;
				}
				case CONTEXT_ITEM_NOTIFICATION:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_SET_AS_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, position);
					}
					break;
				}
				case CONTEXT_ITEM_ALARM:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(REQUEST_SET_AS_ALARM, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, position);
					}
					break;
				}
				case CONTEXT_ITEM_SHARE:
				{
					// Share builds an intent here that is started after the switch; a missing
					// playlist or item shows an error toast instead.
					if (shareEnabled)
					{
						if (playlist != null)
						{
							// In song.artist.album.year or description format
							AudioItem current = playlist.getItem(position);
							if (current != null)
							{
								String text = formatNowPlaying(current);
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationNames.getName(this, stationId));

								// The shared text is plain text, sent as EXTRA_TEXT.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case CONTEXT_ITEM_TRACKINFO:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Get the track info while showing a progress dialog
							trackInfoItem = audioItem;
							// Setting trackInfoItem before showDialog is required, since
							// onPrepareDialog reads it to start the fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
				{
					// Download this item and play it when finished
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable items that are not live streams are downloaded and
						// played.
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
						{
							// Build a pending intent that will play this track using the audio service
							int requestCode = IdGenerator.next();
							// The play intent names the track, player type, playlist id and
							// manager prefix so the audio service can play it after the download
							// finishes.
							String title = audioItem.title;
							Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (playlist != null)
								playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
								Radio177354_PlaylistManager.ACTION_PREFIX());
							if ((title != null) && (!title.isEmpty()))
								playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
							// A pending load intent is included so the playlist can be reloaded
							// from its file.
							Intent loadIntent = Radio177354_PlaylistManager.createLoadIntent(this, "Radio177354_playlist.json");
							playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// Each pending intent gets its own request code from IdGenerator,
							// because intents differing only in extras would otherwise share one
							// PendingIntent.
							final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null)
							{
								// The bound cache service takes the request directly; without a
								// binding, a DOWNLOAD intent with the same data starts the
								// service.
								if (audioCacheService != null)
								{
									// Schedule playback using the cache service
									audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								}
								else
								{
									// Use the plain intent if the cache service is unavailable
									Intent cacheIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									// The fallback carries the source URI, an auto-play flag and
									// the pending play intent.
									cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case CONTEXT_ITEM_PLAY:
				case CONTEXT_ITEM_PLAY_STREAM:
				{
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_ITEM_DOWNLOAD:
				{
					// Download this item for offline playback
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// Plain download: the same item rules, without auto-play.
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								// Use the plain intent if the cache service is unavailable
								Intent cacheIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case CONTEXT_ITEM_CANCEL_DOWNLOAD:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						// Cancelling needs the bound cache service; with no binding nothing
						// happens.
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case CONTEXT_ITEM_DELETE:
				{
					// Delete this item from the cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletion uses the bound service, or a DELETE intent when it is
								// not bound.
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								// Use the plain intent if the cache service is unavailable
								Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case CONTEXT_ITEM_PAUSE:
				{
					// Pause this item if it is the current track of this playlist
					if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
					{
						// Pause and stop act only when the position is the current track of the
						// playlist the service is playing.
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case CONTEXT_ITEM_STOP:
				{
					// Stop this item if it is the current track of this playlist
					if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case CONTEXT_ITEM_RESET_DOWNLOAD:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Reset restarts playback if the item is current, sets its cached progress
						// to 0, and redraws the rows if anything changed.
						boolean changed = false;
						// For the current item playback is reset first, so the zeroed progress is
						// not overwritten by the player.
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
						{
							// Stop the current track first
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							// Rows are redrawn so the progress shown in them resets.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				default:
					// Unknown groups return here and skip the share intent launch below.
					return super.onContextItemSelected(item);
			}
			// Only the share action sets an intent.
			if (intent != null)
				startActivity(intent);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// The play button hands this playlist to the service and plays its current index, or 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Hand this playlist to the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;

					// Start playing the current track
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The player type goes in the intent as well as on the service.
					playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause playback
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop playback
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Move to the previous track
				if (isPlayingThisPlaylist())
				{
					// If the service plays this playlist it moves the track; otherwise only this
					// playlist's index moves and the rows are redrawn.
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// The service is not contacted, so nothing starts playing.
					playlist.previous();

					// Notify listeners (like the list view) that the data set has been changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Move to the next track
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					// The move is marked MANUAL for the playlist's advance logic.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Notify listeners (like the list view) that the data set has been changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The indicator toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored mode
				// rather than the playlist's field.
				Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				switch (currentMode)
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
					default:
						break;
				}
			}
		}
	}

	// =================================================================
	// Cache synchronization

	// Brings the cache status of the playlist items in line with the files and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads its playlist and services
		 * directly.
		 */
		Radio177354 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns Boolean true when any cache item changed. With the audio service bound, it
			// also syncs play states; without it, only the downloaded flags.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Queued items are started only while NetworkState.isMobileConnected() reports
				// true.
				boolean downloadAllowed = NetworkState.isMobileConnected();
				if (activity.audioService != null)
				{
					// When another playlist is playing, currentItem is the empty item, so no row
					// counts as current.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For example, playing item 3 of this playlist makes only item 3 current
					// below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item so onStop's cancel ends it early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is dropped when the cached file is gone, so the list
								// never offers a missing file as local.
								if (cacheItem.downloaded)
								{
									if (!(activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is settled by the file:
									// set the flag if the file exists, otherwise reset the state
									// to NONE.
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state read here was captured before the updates above.
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when allowed and only if
								// downloadable and not live.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
									(!playingThisPlaylist || !isCurrent))
								{
									// A non-current item still marked playing or streaming is
									// reset to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while audio plays, PAUSED
							// when paused, and is left alone when stopped.
							if (playingThisPlaylist && isCurrent)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A stopped service skips the status update for this item.
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flags are reconciled with the
					// files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A flagged item whose file still exists needs no change.
								if (cacheItem.downloaded)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else
								{
									// Unflagged items matter only in the DOWNLOADED state.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is always the Boolean from doInBackground.
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a finished task that changed something while the list
			// still exists.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
