/*
 * Runs the radio screen: it shows a playlist in a RecyclerView with play, pause and stop controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio177370_PlaylistManager, which reports back
 * through local broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver turns the
 * service's state, position and title broadcasts into UI changes. While a track plays,
 * progressUpdater polls the position once a second, and blinkController blinks the time while
 * paused. Services and receivers are bound and registered in onStart and released in onStop, so
 * audioService and audioCacheService are usable only between those calls. Row context menus open
 * track-info dialogs, set ringtones through a permission flow, share tracks and manage cached
 * downloads.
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
 * Receives clicks from the control buttons and row clicks and context-menu requests from
 * PlaylistAdapter, which gets this activity as its listener in refreshList.
 */
public class Radio177370 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable, which asks it to check the
	 * activity against the "material" theme.
	 */
	private static AndromoActivity.ActivityThemeChecker themeHelper = new AndromoActivity.ActivityThemeChecker();

	/**
	 * Stays -1 until onCreate fills it from StationNames.getStationId; the share actions pass it
	 * to StationNames.getName to build a fallback message when no track text is available.
	 */
	int defaultAccentColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the options menu should keep the refresh item; onCreate sets it for expandable
	 * playlists and it survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefreshAction ran before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand the item's action view once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the playlist goes through the playlist manager: onRestart reloads or
	 * re-expands it and onStop saves it only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a bound service plays
	 * track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * The list shown on screen; it can be replaced by the service's own instance when both
	 * describe the same list, or by the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * applyToolbarColors replaces this and secondaryColor, so the initial constant only holds
	 * until the toolbar colors are applied at the end of onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Kept so showToast reuses one Toast; quick repeated shuffle or repeat toggles replace its
	 * text instead of queuing several messages.
	 */
	private Toast toast = null;

	// controls for ringtone/notification options
	private boolean ringtoneEnabled = false;
	/**
	 * With notificationEnabled and alarmEnabled, decides which context-menu entries
	 * onCreateItemContextMenu adds; onContextItemSelected checks the same flag again before
	 * acting.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	// controls for track info
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is open; the OK and cancel handlers clear it, and
	 * onCreate reads it from the saved state to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields hold the text shown in the track-info dialog; setTrackInfo or the tag callback
	 * fill them, onPrepareDialog displays them, and onSaveInstanceState keeps them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, saved while the dialog is showing and reapplied
	 * after the dialog lays out; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; saved as
	 * "GettingTrackInfo", and its presence on restore counts as showing track info.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; onDestroy and the progress dialog's cancel handler cancel it, and
	 * every completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL whose info lookup failed; isNewBadHtml compares against it so asking again
	 * for that stream shows empty info without another lookup. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// controls for audio player
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the track to set as a sound while the permission or
	 * write-settings flow runs; pendingRequestCode holds 1, 2 or 3 for ringtone, notification or
	 * alarm. Both are -1 when no request is pending.
	 */
	private int pendingTrackType = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; it takes precedence over
	 * autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// controls for audio service
	private boolean audioServiceBound = false;
	/**
	 * Set when onStart or playTrack issues a bind, so onStart does not bind again before the
	 * connection callback arrives; onStop clears it with audioServiceBound.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;

	// controls for audio cache service
	private boolean audioCacheBound;
	/**
	 * Set when the cache service connects. When it is null, the cache actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private CacheBinding cacheConnectionHolder;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the screen's bindings.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Visibility the next blink tick applies; it flips after each tick so the time text alternates
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The runnable is one blink step that BlinkController repeats while playback is paused.
	 * Whoever stops the blinking sets the time view back to VISIBLE, because the last step may
	 * have left it hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				final int visibility;

				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * the dialog and toast work from info-fetch callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and shows it in the seek bar and time text, showing "0:00" for a
	 * position of -1. It reposts itself 1000 ms later only while the service is playing, so
	 * polling ends on its own after a pause or stop. Posting through the seek bar or the time view
	 * queues it on that view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio177370 .this.audioService != null) {
				int seekPosition;

				if (seekBar != null) {
					seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Receive notification when connection to service is established
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Reads the service through the binder's serviceRef, refreshes the now-playing UI and
		// resumes the paused blink. It then reconciles playlists: when the service already holds a
		// non-empty list that isSameAs ours, the activity adopts the service's instance so its
		// current index and state match. A different list in the service is left playing. When the
		// service has no list, or an empty one, it is given ours. Last it performs any pending
		// auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			updateNowPlaying();

			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// A null or empty service playlist counts as nothing playing, so ours is handed
				// over without asking.
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					boolean restorePlaylist = playlist.isSameAs(currentPlaylist);

					if (restorePlaylist) {
						// Replacing our copy with the service's instance keeps one shared object,
						// so index changes made by the service show up in the adapter.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play only starts when the service is stopped, or paused on another list, so
				// an already running or paused session for this list is not restarted. Example:
				// launched with AutoPlayTrack 2 while paused on this same list, nothing plays and
				// autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	// Receive notification when connection to service is established
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Stores the cache service, then selects "audio_cache.dat" as the current cache before
		// asking it to ensure "Radio177370_cache.dat" is loaded.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio177370_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Dropping the holder on disconnect means a later connection starts without a stale
			// reference.
			cacheConnectionHolder = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout mainControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mainControls != null) {
				mainControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(vibrantColor);
	}

	/**
	 * Takes the primary color from the accent, or from the toolbar theme's text color when the
	 * accent is -1, then derives secondaryColor from the theme's accent with primary as fallback.
	 * Only primaryColor is applied: it tints the play, pause and stop icons with SRC_IN and colors
	 * the title and time text.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarStyleId));
			}
		} else {
			primaryColor = accentColor;
		}

		// the secondary color defaults to the primary color
		secondaryColor = primaryColor;

		int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarStyleId), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when themeHelper reports the "material" theme for
		// this activity.
		return themeHelper.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177370_activity_title);
	}

	private static String analyticsEventName() {
		// Produces "radio_event" by lowercasing the activity type and adding a suffix.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio177370_activity_title);

		// set up the play/pause buttons
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is filled with radio_controls; NO_ID as the inflated id lets the inflated root
		// keep whatever id its own layout gives it.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();

			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when still null, and each gets this activity as its click
		// listener so onClick can dispatch on the view id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Marks the list's size as independent of its content, which lets RecyclerView skip full
		// relayouts when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccentColor == -1) {
			defaultAccentColor = StationNames.getStationId(this);
		}

		boolean wasShowingTrackInfo = false;

		// Restore saved state
		if (savedInstanceState != null) {
			// Restored from the bundle written by onSaveInstanceState; all keys there must match
			// the ones used here.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch cut short by recreation counts as showing info, which forces the fresh
			// playlist load below.
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts the last title back on screen before the service reconnects and sends a new
			// one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See whether a track should be played automatically.
		boolean fromNotification = false;
		// "fromNotification" launches skip auto-play so reopening the screen from the player
		// notification does not restart playback.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only on a first creation; after recreation the service already holds
		// the session.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// Load the playlist unless the playlist manager is already busy with it.
		boolean isUpdating = Radio177370_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is loading or expanding, starting another load would race with it, so
		// the activity waits for its broadcasts.
		if (!isUpdating) {
			// find out whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio177370_track_types, R.array.Radio177370_track_files);

			// An expandable list is loaded from "Radio177370_playlist.json"; with track info
			// showing, a max age of 0 forces a fresh load, otherwise files up to 24 × 60 × 60 ×
			// 1000 = 86,400,000 ms old are accepted.
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean forceLoad = showingTrackInfo || wasShowingTrackInfo;
				long maxAge = forceLoad
						? 0
						: 24 * 60 * 60 * 1000;

				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built directly from the track resource arrays with the
				// saved shuffle and repeat modes; the id is the same one expandPlaylist uses, so
				// both paths name the same list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio177370/radio_playlist_629644_504518_177370";

				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Radio177370_track_files,
						R.array.Radio177370_track_titles,
						R.array.Radio177370_track_descriptions,
						R.array.Radio177370_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				// REPEAT_MODE is stored by setRepeatMode as a RepeatMode name; "OFF" is the
				// default when nothing is saved yet.
				tracksExpander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				tracksExpander.className = getClass().getName();

				playlist = tracksExpander.build();

				refreshList();
			}
		} else {
			// set up to start progress spinner if we had not achieved the refresh action icon yet
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio177370_track_types, R.array.Radio177370_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner now, or defers it until the menu
			// exists.
			if (Radio177370_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Specify that the media volume should be adjusted.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies theme-based colors before any palette swatch arrives; onToolbarSwatchReady can
		// override them later.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@SuppressWarnings({"deprecation"})
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its text and onSaveInstanceState can
				// read the scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int item) {
								// Clearing the flag on OK or cancel keeps a recreated activity
								// from showing the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so it is built anew
						// next time. When the fetch has already finished, trackInfoTask is null
						// and nothing more happens here.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title falls back to the track_has_no_title string, so
						// the title line is never blank.
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog lays out the
								// description; scrolling before layout has no content height to
								// move within.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			// Live streams get a status lookup on their URL. Other items have their tags read,
			// from the asset file when isAsset is true, otherwise from the remote URI. Each path
			// ends by clearing the pending state and either showing dialog 2 or a toast.
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String html = item.uri;

						// Only a URL other than the last failed one is looked up; repeating the
						// failed one goes straight to empty info. A null URL also skips the
						// lookup.
						if (isNewBadHtml(html)) {
							pendingTrackItem = item;
							StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
								@Override
								public final void onTrackInfoLoaded(TrackInfo2 sci) {
									showTrackInfo(item, sci);
								}

								@Override
								public final void onError(String html, int code) {
									// Recording the failing URL lets the next request for the same
									// stream skip the lookup. onTrackInfoLoaded follows with
									// TrackInfo2.empty().
									lastBadHtml = html;
									trackInfoTask = null;
									pendingTrackItem = null;

									if (handler != null) {
										// Dialog and toast work is posted to handler so it runs on
										// the main thread after the current callback returns.
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);

												Toast.makeText(Radio177370.this,
														getString(R.string.error_getting_stream_info, item.title),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};

							StreamInfoTask asyncTask2 = new StreamInfoTask(listener);
							trackInfoTask = asyncTask2;
							asyncTask2.execute(html);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingTrackItem = item;
						final TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								// A file whose tag can't be read fails as a failed fetch does.
								if (info == null) {
									onError();
									return;
								}

								// The tag has no play time, so the shoutcast field stays empty,
								// and the description is the item's own.
								trackInfoTitle = info.title;
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								// Clearing both marks the fetch as finished, so a cancel of the
								// progress dialog from here on does nothing.
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											// A newly fetched track opens its description at the
											// top instead of the previous track's scroll.
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							public final void onError() {
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);

											Toast.makeText(Radio177370.this,
													getString(R.string.error_getting_track_info, item.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						// Asset paths are prefixed with the playlist folder when it is set: folder
						// "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
						// opens "a.mp3".
						if (item.isAsset()) {
							AssetInfoTask asyncTask2 = new AssetInfoTask(listener);
							trackInfoTask = asyncTask2;

							try {
								String assetFileName = item.uri;
								String folderPath = playlist != null ? playlist.folder : null;

								if (!((folderPath == null) || ("".equals(folderPath)))) {
									assetFileName = folderPath + "/" + assetFileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								asyncTask2.execute(afd);
							} catch (IOException e) {
								// A missing asset ends the same way as a failed read: pending
								// state cleared, progress dialog removed and an error toast naming
								// the track.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);

											Toast.makeText(Radio177370.this,
													getString(R.string.error_getting_track_info, item.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask asyncTask2 = new RemoteInfoTask(listener);
							trackInfoTask = asyncTask2;
							asyncTask2.execute(item.uri);
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed and a generic error is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);

								Toast.makeText(Radio177370.this,
										R.string.error_getting_selected_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String message;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share: {
				message = "";

				// Playing? Share what is playing now. Otherwise share the selected track.
				if (audioService != null && audioService.hasTrack()) {
					// The service's now-playing text is used unless it is empty or the no_track
					// placeholder; for a remote item its URI follows after a space, giving the
					// listening_to text, a space, then the URI.
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message = message + item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Otherwise share what is currently selected in the playlist.
					AudioItem item2 = playlist.getCurrentItem();
					// With no track in the service, the playlist's current item is described
					// through buildNowPlayingText.
					message = buildNowPlayingText(item2);
				}

				if (message.length() == 0) {
					// Nothing usable found: the message names the station instead, using
					// defaultAccentColor as the StationNames key.
					String s = StationNames.getName(this, defaultAccentColor);
					message = getString(R.string.listening_to, s);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.refresh: {
				saveListPosition();

				expandPlaylist();
				// Refresh first stores the scroll position so the list returns to it when the
				// expanded playlist is shown.
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// RINGTONE
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// NOTIFICATION
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				// ALARM
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				// Pass any unknown requests onto the system.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the system write-settings screen; if writing is now allowed,
		// the saved request goes on to the storage-permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingTrackType);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio177370_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!audioServiceBound && !bindRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// twice; the bind intent carries PLAYER_TYPE 3.
			bindRequested = true;
			Intent audioServiceIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Broadcast intent used by audio service to provide state updates.
		if (audioReceiver == null) {
			// These five actions are the service broadcasts AudioServiceReceiver handles; the
			// filter must list each action it checks.
			IntentFilter audioReceiverFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio177370.SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// The playlist manager's load, failure, save, expand and error broadcasts all go to
			// PlaylistManagerReceiver.
			IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable) {
			// Saving while the manager is saving or expanding would compete with its own write of
			// the same file.
			if (!Radio177370_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop listening to the audio service.
		if (audioServiceBound) {
			// Both services are unbound together because onStart binds them together; the flags
			// are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		// Unsubscribe from notifications from the audio service.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unsubscribe from notifications from the set ringtone service.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unsubscribe from notifications from the playlist manager.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again; hideRefreshAction also
		// clears any deferred spinner request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row and the playlist's state and current track, so
		// refreshList can scroll back to that row later.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			// Without a bound service the tap is ignored, since the play request is addressed to
			// the service's class.
			if (audioService != null) {
				// Set the playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				// Analytics.
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				// The player is not active here, so refresh the list manually.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// The player is not active here, so refresh the list manually.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// toggle on/off
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// cycle through the repeat options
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
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row no longer in the adapter, are ignored.
		if (index < 0) {
			return;
		}

		// Instruct the service to play the selected index.
		playTrack(index);
		// The returned names are not kept here.
		analyticsEventName();

		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: {
				// set ringtone
				if (ringtoneEnabled) {
					// Setting a sound needs write-settings access first; with it the flow goes on
					// to the storage permission, otherwise the user is sent to the system settings
					// screen.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}

			case 2: {
				// set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}

			case 3: {
				// set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}

			case 4: {
				// Share
				if (shareEnabled) {
					// Share builds the same text as the toolbar Share, falling back to the station
					// name, and reports a missing playlist or item with a toast.
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);

						if (trackItem != null) {
							String message = buildNowPlayingText(trackItem);

							if (message.length() == 0) {
								String s = StationNames.getName(this, defaultAccentColor);
								message = getString(R.string.listening_to, s);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}

			case 6: {
				// Track info.
				if (playlist == null) {
					break;
				}

				AudioItem trackItem = playlist.getItem(index);

				if (trackItem != null) {
					// Storing the item before showDialog(3) matters, because onPrepareDialog for
					// id 3 reads pendingTrackItem to start the fetch.
					pendingTrackItem = trackItem;
					showDialog(3);
				}

				break;
			}

			case 11: {
				// Download to the Audio Cache and play.
				if (playlist == null) {
					break;
				}

				AudioItem item2 = playlist.getItem(index);

				if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so equal
					// intents for different downloads are not merged into one PendingIntent by the
					// system.
					int requestCode = IdGenerator.next();
					Playlist playlist2 = playlist;
					String title = item2.title;
					// The play intent carries the track index, playlist id, manager prefix and
					// title, plus a PendingIntent that reloads "Radio177370_playlist.json", so the
					// service can rebuild the list when the download finishes and playback starts.
					Intent playTrackIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
					playTrackIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
					playTrackIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);

					if (playlist2 != null) {
						playTrackIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlist2.id);
					}

					playTrackIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177370_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playTrackIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
					}

					String playlistFileName = "Radio177370_playlist.json";
					Intent playlistIntent = Radio177370_PlaylistManager.createLoadIntent(this, playlistFileName);
					int playlistRequestCode = IdGenerator.next();
					PendingIntent loadIntent = PendingIntent.getService(this,
							playlistRequestCode, playlistIntent, 0);
					playTrackIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadIntent);
					PendingIntent playIntent = PendingIntent.getService(this,
							requestCode, playTrackIntent, 0);

					if (playIntent != null) {
						// A bound cache service takes the download and autoplay request directly;
						// otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
						// set.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}

				}

				break;
			}

			case 12: {
				// Save to Audio Cache.
				if (playlist == null) {
					break;
				}

				AudioItem item2 = playlist.getItem(index);

				if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
					if (audioCacheService != null) {
						// Save-only download: same path as above but with no play intent and
						// AUTOPLAY false.
						audioCacheService.downloadFile(item2.uri);
					} else {
						Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
				}

				break;
			}

			case 13: {
				// Stop downloading audio item to the Audio Cache.
				if ((playlist == null) || (audioCacheService == null)) {
					break;
				}

				AudioItem item2 = playlist.getItem(index);

				if (item2 != null) {
					// Cancelling needs the bound cache service; without it this group does
					// nothing.
					audioCacheService.cancelDownload(item2.uri);
				}

				break;
			}

			case 14:
			case 15: {
				// Play the selected track.
				playTrack(index);
				// Groups 14 and 15 both start the selected track, the same way a row tap does.
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				// Pause.
				if ((audioService == null) || (playlist == null) ||
						!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					break;
				}

				// Pause and stop apply only when the service holds this playlist and the chosen
				// row is its current track; otherwise the entry does nothing.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);

				break;
			}

			case 17: {
				// Stop.
				if ((audioService == null) || (playlist == null) ||
						!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					break;
				}

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);

				break;
			}

			case 18: {
				// Reset the track's progress.
				if (audioService != null && playlist != null) {
					// When the row is the service's current track, playback is reset as well as
					// the cached progress; for any other row only the cache's stored progress goes
					// back to 0.
					boolean pickeditemisthesame = playlist.isSameAs(audioService.getPlaylist());
					if (pickeditemisthesame && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {
				// Delete audio item from the cache.
				if (playlist == null) {
					break;
				}

				AudioItem item2 = playlist.getItem(index);

				// Deletion goes to the bound cache service, or through a DELETE intent when it is
				// not bound.
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item2.uri);
					} else {
						Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", item2.uri);

						startService(deleteIntent);
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Builds the share text: the title, then album, year and artist in parentheses, joined by ", "
	 * where present. Example: title "Song", album "A", year "1999", artist "B" gives "Song (A,
	 * 1999, B)"; with only year it gives "Song (1999)". A remote item gets its URI appended after
	 * a space. An untitled item uses its URI alone. The result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String year = item.year;
				String band = item.artist;

				boolean foundAlbum = (album != null) && (album.length() > 0);
				boolean foundYear = (year != null) && (year.length() > 0);
				boolean foundBand = (band != null) && (band.length() > 0);

				title = item.title;

				if (foundAlbum || foundYear || foundBand) {
					title += " (";

					if (foundAlbum) {
						title += album;

						if (foundYear) {
							title += ", " + year;
						}

						if (foundBand) {
							title += ", " + band;
						}
					} else if (foundYear) {
						title += year;

						if (foundBand) {
							title += ", " + band;
						}
					} else if (foundBand) {
						title += band;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
	 * info dialog, with fresh fields and the scroll at the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The empty placeholder is recognised by identity with TrackInfo2.empty(), and it yields only
	 * the item title. Real stream info puts the song title after two line breaks and builds status
	 * lines: online when status is non-zero, listeners, peak, maximum and bitrate. Artist, album
	 * and year are always cleared, since a stream has none.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
		String shoutcastText;

		if ((streamInfo != null) && (streamInfo != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL that differs from the last failed lookup; a null URL counts as known
	 * bad, so its info is shown empty.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name; it resolves the name to a path through the
	 * service and checks the file on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the audio service, keeping its current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over without a service or a new list. When the service holds another
		// list that is not the same as the new one, the method returns early and that list keeps
		// playing.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the item being played;
					// otherwise the item is searched in the new list, first as an item and then by
					// URI, and -1 means it was not found.
					int playlistIndex = servicePlaylist.getCurrentIndex();

					if ((playlistIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();

						if (audioServiceItem != null) {
							playlistIndex = newPlaylist.indexOf(audioServiceItem);

							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}

					// An index the new list cannot hold is ignored, leaving the new list's own
					// current index in place.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				// Copies the service's playback state so the new list's rows show the right play
				// or pause state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updateNowPlaying() {
		// Acts only when the service holds this playlist. The title is fetched only when
		// trackTitleView is unset, as after onStop or playTrack, and polling restarts through
		// progressUpdater while playing.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean show) {
		// The pause button shows only when show is true and the service holds this list; exactly
		// one of the two buttons is visible afterwards.
		boolean playing = show && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String strTitle) {
		// Stored so it survives recreation and so the Stopped handling can compare the shown title
		// with the no_track text.
		statusText = strTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(strTitle);
		}
	}

	private void setTimeText(String strTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(strTime);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the bound service holds a playlist that isSameAs ours, whether playing,
		// paused or stopped.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Moves our cursor first so the adapter shows the selection, then asks the service to play
	 * that index. The item is taken through the adapter, so nothing is sent before refreshList has
	 * created it. Clearing trackTitleView makes updateNowPlaying fetch the new title; if the
	 * service is not bound yet, the play intent is also used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			if (!audioServiceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void savePlaylist() {
		// Save the playlist to file.
		Intent saveIntent = new Intent("com.elnovan.montreal.Radio177370.PlaylistManager.action.SAVE", null, this,
				Radio177370_PlaylistManager.class);
		// The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
		// starts, since the manager saves the current playlist it holds.
		saveIntent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177370_playlist.json");
		Radio177370_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list from resources.
		Intent intent = new Intent(
				"com.elnovan.montreal.Radio177370.PlaylistManager.action.LOAD",
				null, this, Radio177370_PlaylistManager.class);

		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177370_playlist.json");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Registers an empty playlist carrying the id, modes and class name for the manager to fill.
	 * The intent passes the resource array ids and asks for the result to be saved. The spinner
	 * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elnovan.montreal.Radio177370.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio177370_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio177370/radio_playlist_629644_504518_177370";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
		expander.className = getClass().getName();

		Playlist emptyPlaylist = expander.build();
		Radio177370_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177370_track_files);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177370_track_titles);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177370_track_descriptions);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177370_track_types);

		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177370_playlist.json");

		// save the expanded playlist to file as well
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list or no fully visible row, is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes at once, so the values are on disk before the activity can be
					// stopped.
					ed.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// Reads from the activity's own preferences, where saveListPosition writes; missing
			// data scrolls to row 0.
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named file shared with other audio screens holding REPEAT_MODE and PLAYLIST_MODE,
		// separate from the per-activity preferences used for the list position.
		return getSharedPreferences("com.elnovan.montreal.AudioActivity", 0);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
	 * scroll. With a bound service it performs pending auto-play under the same rule as
	 * onServiceConnected. Without a service the flags stay set for the connection callback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio177370);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean restorePlaylist;

			if (autoPlayTrack >= 0) {
				restorePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restorePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				restorePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !restorePlaylist)) {
					playTrack(0);
				}
			} else {
				// No auto-play request: returning here leaves autoPlayPending untouched, which is
				// already false.
				return;
			}

			autoPlayPending = false;
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Before API 23 there is no separate write-settings permission, so writing always counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Keeps the request and track index, then explains why write access is needed. OK opens the
	 * system screen for this package with request code 50, which onActivityResult picks up.
	 * Cancel, the negative button or dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int result, final int contextMenuItem) {
		pendingRequestCode = result;
		pendingTrackType = contextMenuItem;

		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elnovan.montreal"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		};

		showConfirmDialog(rationale, okListener, cancelListener);
	}

	/**
	 * Checks the storage permission. When granted, the request code becomes a RingtoneManager type
	 * and the sound is set at once. When not granted, the permission is requested, after a
	 * rationale dialog if the system asks for one; the request code travels with it so
	 * onRequestPermissionsResult can map it back.
	 */
	private void requestRingtonePermission(final int result, final int contextMenuItem) {
		pendingRequestCode = result;
		pendingTrackType = contextMenuItem;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission.
								ActivityCompat.requestPermissions(Radio177370.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				};

				showConfirmDialog(rationale, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio177370.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, result);
			}
		} else {
			int ringtoneType;

			switch (result) {
				case 1: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				}

				case 2: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				}

				case 3: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
				}

				default: {
					ringtoneType = -1;
					break;
				}
			}

			// Save track and set the ringtone.
			if (ringtoneType != -1) {
				// Only codes 1 to 3 reach setRingtone; any other code just clears the pending
				// request.
				setRingtone(contextMenuItem, ringtoneType);
			}

			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Refuses, with a toast each, when external storage is not mounted, there is no playlist, the
	 * index is invalid, the item is a live stream, or a ringtone is asked for on a device without
	 * telephony. Otherwise SetRingtoneService gets the item, folder and type, and its outcome
	 * arrives as a broadcast.
	 */
	private void setRingtone(int contextMenuItem, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Radio177370.this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist == null) {
			Toast.makeText(Radio177370.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Save track and set the ringtone.
		if (playlist.isValidIndex(contextMenuItem)) {
			item = playlist.getItem(contextMenuItem);
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				// A live stream cannot be set as a ringtone.
				Toast.makeText(Radio177370.this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(Radio177370.this, SetRingtoneService.class);
			intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(Radio177370.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; each
	 * caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(nameId);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onOkListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog calls the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onOkListener)
			.setNegativeButton(android.R.string.cancel, onOkListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showRefreshAction() {
		// With the menu item present its action view is expanded to show progress; otherwise the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Applies the mode to the service and our playlist and persists it as REPEAT_MODE. Menu
	 * callers pass a null message, so only button toggles show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The mode is set on the service's playlist object directly, so the service follows it without
	 * a separate call; it is saved as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist()
				: null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored. A non-empty one reuses the single toast, created
		// once with empty text.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved PLAYLIST_MODE wins and must be a ShuffleMode name, as setShuffleMode writes
		// it. Without one, the mode comes from our playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Handles broadcast intents received from the playlist manager.
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		/**
		 * Applies manager results. wasPlaying is taken before the playlist is replaced and is true
		 * when the service has no list or holds ours. LOADED adopts the list with the saved modes,
		 * syncs the service, redraws and saves it back. NOT_LOADED falls back to expanding from
		 * resources. EXPANDED adopts the list without saving, because the expansion saves itself,
		 * and hides the spinner. Of the error statuses only ERROR_EXPANDING hides it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
					|| audioService.getPlaylist().isSameAs(playlist));

			if ("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio177370_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// A list adopted while the service is paused on it gets the blinking time, as
					// on a fresh connection.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio177370_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.elnovan.montreal.Radio177370.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");

				if (strStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	// Not used.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Handles broadcast intents received from audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this playlist. State changes update the
		 * title, buttons, seek bar and blinking, then redraw the rows so their state icons follow.
		 * Position changes move the time, text changes set the title, and errors show their
		 * message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
				intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name for valueOf to resolve it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

				switch (state) {
					case Preparing: {
						// Preparing already shows the pause button and resets the time to 0:00
						// before the first position arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopping blanks the title unless it already reads no_track, so the
						// placeholder stays.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						// updateNowPlaying restarts progressUpdater, which polling had stopped
						// while paused.
						updateNowPlaying();

						updatePlayPauseButtons(true);

						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused: {
						// Paused shows the play button and starts blinking the time until another
						// state stops it.
						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}

						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped is blanked, unless the screen already reads no_track.
				if ((statusText == null) || (statusText.length() == 0)) {
					statusText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((Radio177370.this.statusText != null) && !Radio177370.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}

				setTrackTitle(statusText);
			} else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
				String strMsg = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");

				if (strMsg != null) {
					setTrackTitle(strMsg);
				}
			}
		}
	}

	// Brings the audio cache states in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads the activity's fields through this reference, so it must be
		 * assigned before execute.
		 */
		Radio177370 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread. For each playlist item it fixes the downloaded mark
			// against the file on disk. With a bound player it also starts queued downloads when
			// isMobile is true, stops items left in PLAYING or STREAMING that are not the active
			// track, and writes the player's state onto the active track. It returns whether
			// anything changed, and a cancel ends the loop early.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean isMobile = NetworkState.isMobileConnected();

				if (activity.audioService != null) {
					boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, serviceItem is the empty item, so no
					// row counts as the one being played.
					AudioItem serviceItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Iterate over every item in the playlist.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUrl = item.uri;
						boolean servicePlayingItem = item.isSameAs(serviceItem);

						// If the item is in the cache.
						if (activity.audioCacheService.isDownloaded(itemUrl)) {
							// A marked item loses its mark when its file is missing. An unmarked
							// item in DOWNLOADED state gains the mark when the file exists, or is
							// reset to NONE.
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							// An item marked downloaded loses the mark unless its file is
							// present. An item in DOWNLOADED state without the mark gets the
							// mark if its file is present, or is reset to NONE.
							if (cacheItem.downloaded) {
								// Mark the item as not downloaded when its file is unavailable.
								boolean available = activity.isCachedFileAvailable(cacheItem.fileName);

								if (!available) {
									activity.audioCacheService.setItemDownloaded(itemUrl, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = activity.isCachedFileAvailable(cacheItem.fileName);

									if (available) {
										activity.audioCacheService.setItemDownloaded(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}

							CacheItem.CacheState downloadedState = cacheItem.state;

							// Start the queued downloads.
							if (isMobile && (downloadedState == CacheItem.CacheState.QUEUED)) {
								// Only items that can be downloaded and are not live streams are
								// started.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((downloadedState == CacheItem.CacheState.PLAYING) || (downloadedState == CacheItem.CacheState.STREAMING)) {
								// Items that are not the active track are stopped.
								if ((!match || (!servicePlayingItem))) {
									// A row still showing PLAYING or STREAMING that the player is
									// not on goes to STOPPED.
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Reflect the player state on the active track.
						if (match && servicePlayingItem) {
							// Playing maps to STREAMING or PLAYING by how the service plays, and
							// paused to PAUSED; any other state leaves the cache entry as it is.
							CacheItem.CacheState toState;

							if (activity.audioService.isPlaying()) {
								toState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								toState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							activity.audioCacheService.setItemStatus(itemUrl, toState);
							changed = true;
						}
					}
				} else {
					// Iterate over every item in the playlist.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						// Without a bound player, only the downloaded marks are reconciled, using
						// the same rules as above.
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUrl = item.uri;

						if (activity.audioCacheService.isDownloaded(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							if (cacheItem.downloaded) {
								// Mark the item as not downloaded when its file is unavailable.
								boolean available = activity.isCachedFileAvailable(cacheItem.fileName);

								if (!available) {
									activity.audioCacheService.setItemDownloaded(itemUrl, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = activity.isCachedFileAvailable(cacheItem.fileName);

									if (available) {
										activity.audioCacheService.setItemDownloaded(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when something changed and the pass was not cancelled.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
