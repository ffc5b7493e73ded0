/*
 * Runs a radio playlist screen. In onStart it binds to AudioService and AudioCacheService. The
 * playlist is built from resource arrays, or loaded and expanded by Radio177368_PlaylistManager,
 * whose results come back as local broadcasts; it is shown in a RecyclerView, and the
 * play/pause/stop controls and time text follow the service's broadcasts. Clicks, row taps and
 * context-menu items become service intents or cache-service calls, and setting a track as a sound
 * goes through write-settings and storage permission prompts before SetRingtoneService is started.
 * Track info is fetched by background tasks behind a progress dialog and shown in a managed
 * dialog, with the playlist, audioService and the pending-track fields shared by all these paths;
 * onStop undoes what onStart set up.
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
import android.content.res.Resources;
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

// this is the subclass for Radio177368
public class Radio177368 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable asks it to check this activity against
	 * "material".
	 */
	private static AndromoActivity.ActivityThemeChecker sharedHelper = new AndromoActivity.ActivityThemeChecker();
	private static boolean enabled = true;

	/**
	 * -1 until onCreate looks the station id up through StationNames; the share actions pass it to
	 * StationNames.getName as fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused after that, which only swaps its text and shows it
	 * again.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle; saved under "StatusText" and compared with the no_track
	 * string when playback stops or the now-playing text changes.
	 */
	private String statusText;

	// maintain our own theme color, so we can alter it
	private int themeColor = 0xdfffffff;
	/**
	 * Starts equal to themeColor; applyToolbarTheme overwrites both, taking the accent from the
	 * toolbar theme when that attribute resolves.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so broadcasts are only handled while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Turns true in onServiceConnected and false on disconnect or in onStop; it decides whether
	 * onStop unbinds both connections.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Set when a bind request is issued and cleared in onStop; together with serviceBound it keeps
	 * onStart and playTrack from issuing a second bindService while one is pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * On connect it refreshes the controls, restarts blinking for a paused playlist, reconciles
	 * this screen's playlist with the service's, and then consumes any pending auto-play request;
	 * auto-play comes last because it compares against the playlist the service ends up with.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is a ServiceBinder whose serviceRef yields the service; if get() returns
			// null, the later null checks skip the reconciliation and auto-play.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

			// update the UI to match the AudioService
			syncPlaybackState();

			// if this playlist is paused, start the blink task
			if (audioService!=null && isPlayingThisPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
				// Paused playback of this playlist blinks the elapsed-time text;
				// AudioServiceReceiver stops the blink for the other states.
				if (blinkTask!=null)
					blinkTask.start();
			}

			// if we have a playlist, see if we can discover a pending track change
			if (playlist!=null && audioService!=null) {
				// When both sides have a playlist, the service's copy is kept if it describes the
				// same playlist, so its current track and state are not lost.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist!=null && servicePlaylist.size()!=0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance means index changes made here and by the
						// service act on one object.
						playlist = servicePlaylist;
						// Each time this screen hands the service a playlist, it also sets player
						// type 3 and turns off auto-play.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView recyclerView = Radio177368.this.recyclerView;
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had no playlist or an empty one, so this screen's playlist
					// becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// if we arrived here with a specific track to play, do that
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play may only interrupt a stopped service or one paused on a different
				// playlist. Example: a service paused on this same playlist gives canAutoPlay
				// false, so reopening the screen keeps the paused track instead of restarting it.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				// An explicit row from the "AutoPlayTrack" extra wins over autoPlayOnStart; both
				// are cleared even when canAutoPlay is false, so a later reconnect does not try
				// again.
				if (autoPlayTrackIndex>=0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} 

				else if (autoPlayOnStart) { // else if autoPlay is set, play the first track
					// A fresh launch starts the first row when allowed.
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is reset; audioService keeps its reference until onDestroy, and playTrack
		// rebinds when it finds serviceBound false.
		@Override public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

	};

	/**
	 * Created and registered in onStart, unregistered and set to null in onStop; the null value is
	 * what lets the next onStart register a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set when cacheServiceConnection connects; the context menu and CacheSyncTask call it
	 * directly, and the download and delete actions fall back to intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheBinding cacheBinder;
	/**
	 * On each connect this selects the active cache file and makes sure this screen's cache data
	 * is loaded.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;

			// make sure the correct audio cache is active, and if not then load it
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.ensureLoaded("Radio177368_cache.dat");
		}

		// cacheServiceBound goes false, but audioCacheService keeps its reference.
		@Override public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheBinder = null;
		}		
	};
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Type (one of the three ACTION_ sound constants) and row of a sound request waiting on a
	 * permission; -1 in either means nothing is pending. They survive the trip to the system
	 * settings page so onActivityResult and onRequestPermissionsResult can finish the request, and
	 * every deny, cancel or completion resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneTrack = -1;

	/**
	 * Options-menu refresh item, kept so showRefreshAction and hideRefreshAction can expand or
	 * collapse its action view; null when the menu has no such item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
	 * show it then; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; onCreate derives it from playlistExpandable
	 * on a fresh start and otherwise restores it from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Whether the track resource arrays need expanding by the playlist manager; expandable
	 * playlists are loaded and saved through the manager's JSON file, the others are built
	 * directly in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the info dialog should be visible; the dialog's OK and cancel listeners clear it,
	 * and it is saved so the dialog content can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info lookup is running or about to start; lookup callbacks compare their track
	 * with it by reference and drop results once it no longer matches.
	 */
	AudioItem pendingTrack;
	/**
	 * Uri of the last live stream whose lookup returned TrackInfo2.empty(); isDifferentFromLastBad
	 * compares against it so the same stream is not asked again.
	 */
	volatile String lastBadHtml;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; saveListState reads its first fully visible row and restoreListScroll
	 * scrolls it back.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Control views are looked up lazily on first use and cached in these fields.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * A null trackTitleView also tells syncPlaybackState to fetch the now-playing text again,
	 * which is why playTrack and onStop reset it.
	 */
	private TextView trackTitleView;

	/**
	 * May be the very object the service holds (see onServiceConnected) or one that
	 * PlaylistManagerReceiver took from Radio177368_PlaylistManager.
	 */
	private Playlist playlist;
	/**
	 * Row to start once both a playlist and the service exist; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True only on a first creation not launched from a notification; cleared after the first
	 * auto-play attempt.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Null until onServiceConnected and again after onDestroy; every use checks it because clicks
	 * and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;

	/**
	 * Context-menu switches; with the values set here only the track info and share entries are
	 * offered, and groups 1 to 3 do nothing in onContextItemSelected.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls whether onCreateOptionsMenu keeps the share item as a toolbar icon.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility applied on the next blink tick; each tick applies it and flips it, so the time
	 * text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Runnable handed to BlinkController; it does nothing until setTimeText has looked up the time
	 * view.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override public final void run() {
			if (timeCurrentView!=null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});

	/**
	 * Display rotation read at the end of onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Background color from the last onToolbarSwatchReady call that supplied one; it is painted
	 * behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Inflates the radio controls, wires the buttons and list, restores saved dialog and menu
	 * state and reads the auto-play extras. It then either waits for a running playlist manager
	 * job, asks the manager to load the saved playlist, or builds the playlist from the resource
	 * arrays. Services are bound later in onStart, so the auto-play values set here are consumed
	 * by whichever of refreshPlaylistAdapter and onServiceConnected first sees both a playlist and
	 * a service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// make sure the toolbar name is correct
		setToolbarTitle(R.string.Radio177368_activity_title);

		// modify the controls for showing a radio stream		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub!=null) {			
			// With NO_ID the inflated view keeps the id its radio_controls layout gives it instead
			// of taking an id from the stub.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate()==null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// setup onClick handlers for buttons
		
		if (playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Play, pause and stop clicks all reach onClick, which tells them apart by view id.
		if (playButton!=null)
			playButton.setOnClickListener(this);

		if (pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setOnClickListener(this);

		if (stopButton==null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton!=null)
			stopButton.setOnClickListener(this);		


		// setup RecyclerView
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);		
		recyclerView.setHasFixedSize(true); // the RecyclerView view is the same size every time		
		layoutManager = new LinearLayoutManager(this); // use a linear layout manager		
		recyclerView.setLayoutManager(layoutManager);

		// get or set the app label resource id
		if (appLabelRes==-1)
			appLabelRes = StationNames.getStationId(this);

		// True when the info dialog was open or a lookup was in flight when state was saved; it
		// picks the max age passed to startPlaylistLoad below.
		boolean trackInfoPending;
		boolean fromNotification = false;

		// The keys read here mirror those written in onSaveInstanceState.
		if (savedInstanceState!=null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");			
			// A saved lookup track counts as pending too.
			if (pendingTrack!=null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText!=null) // setTrackTitle sets the member variable
				setTrackTitle(statusText);

			// set refresh action restore state
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent!=null) {
			// The launching intent may name a row to play; "fromNotification" marks launches that
			// must not auto-start playback.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher gives true; a recreation (bundle present) or a
		// notification tap gives false.
		autoPlayOnStart = (savedInstanceState==null && !fromNotification);

		// if the playlist manager is not loading or expanding, load or build the playlist now
		boolean hasPlaylistManager = !Radio177368_PlaylistManager.isLoadingOrExpanding(this);
		// hasPlaylistManager is true when the manager is not loading or expanding, so this first
		// branch runs while a manager job is in progress and only restores flags and the spinner;
		// the job's result arrives later through PlaylistManagerReceiver.
		if (!hasPlaylistManager) {
			// On a restore the saved playlistExpandable and needRefreshAction are kept.
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio177368_track_types, R.array.Radio177368_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio177368_PlaylistManager.isExpanding(this))
				showRefreshAction();
		} else {
			// No job is running: expandable playlists are loaded from the saved JSON file, the
			// others are built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177368_track_types, R.array.Radio177368_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed instead when the info
				// dialog was showing or pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist needs no background work: the expander collects the
				// resource-array tracks and build() yields the playlist at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Radio177368/radio_playlist_629644_504518_177368";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio177368_track_files, R.array.Radio177368_track_titles, R.array.Radio177368_track_descriptions, R.array.Radio177368_track_types);

				// these must be set after a call to PlaylistExpander.setResources()
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				// The stored value must be a RepeatMode constant name, since valueOf throws
				// IllegalArgumentException for any other string; "OFF" is used when nothing is
				// stored.
				playlistExpander.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
				playlistExpander.className = getClass().getName();

				// build the Playlist, and set it
				playlist = playlistExpander.build();
				// audioService is still null during onCreate, so this only creates the adapter and
				// restores the scroll; auto-play is left to onServiceConnected.
				refreshPlaylistAdapter();
			}
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show the content ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// get the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	// Rotation is only recorded when a display is returned.
    	if (display!=null)
    		rotation = display.getRotation();

    	// set the toolbar theme colors
    	applyToolbarTheme(-1);
	}

	/**
	 * Builds one track's share text inside the listening_to format string. A titled track gives
	 * its title followed, in parentheses, by whichever of artist, album and year are non-empty,
	 * joined by ", "; remote tracks also get their uri after a space. Example: title "Song",
	 * artist "A", no album, year "1999", remote uri "u" gives "Song (A, 1999) u". An untitled
	 * track uses only its uri.
	 */
	private String describeTrack(AudioItem audioItem) 
	{
		String message = "";
		
		if (audioItem!=null) {
			String title = audioItem.title;
			if (title!=null && title.length()>0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist!=null && artist.length()>0);
				boolean hasAlbum = (album!=null && album.length()>0);
				boolean hasYear = (year!=null && year.length()>0);

				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum)
							message += ", " + album;
						if (hasYear)
							message += ", " + year;
					} else if (hasAlbum) {
						message += album;
						if (hasYear)
							message += ", " + year;
					} else if (hasYear)	{
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}

				if (audioItem.isRemote()) {
					message = (message.length()>0 ? message + " " : message) + audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url!=null && url.length()>0)
					message = audioItem.uri;
			}
		}

		String listeningTo = getString(R.string.listening_to, message);

		return listeningTo;
	}
	
	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
	 * sound. Without it, the method either shows a rationale whose OK asks for it or asks
	 * directly, using the type as request code so onRequestPermissionsResult knows which sound to
	 * set; the pending fields stay set until that result arrives. With the permission already held
	 * it acts at once and clears them.
	 */
	private void requestRingtonePermission(int type, int track)
	{
		pendingRingtoneType = type;
		pendingRingtoneTrack = track;

   		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
   			// We do not have access to the external storage, so ask for it
   			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
   				// Display an educational UI then request the permission
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: // button was positive
							// pendingRingtoneType is read when the button is pressed, after this
							// method has stored it.
							ActivityCompat.requestPermissions(Radio177368.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, abandons the request.
							pendingRingtoneType = -1;
							pendingRingtoneTrack = -1;
							break;
						}							
					}					
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
					}					
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
   			}

   			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);			
			return;
   		}

   		// Only the three ACTION_ constants map to a RingtoneManager type; any other type does
   		// nothing but still clears the pending request.
   		switch (type) {
   		case ACTION_RINGTONE:
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
   			break;

   		case ACTION_NOTIFICATION:
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
   			break;

   		case ACTION_ALARM:
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
   			break;

   		default:
   			break;
   		}

		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, with maxAge in milliseconds. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.elnovan.montreal.Radio177368.PlaylistManager.action.LOAD", null, this, Radio177368_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177368_playlist.json");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream and shows the dialog, posting the work to handler so
	 * dialog changes run on the main thread. Artist, album and year are cleared since stream data
	 * supplies none; the title gains the stream's song title, and the status, listener and bitrate
	 * lines go into the shoutcast section.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo2) 
	{
		// The lookup has finished, so the progress dialog's cancel listener has nothing left to
		// cancel.
		pendingTask = null;
		pendingTrack = null;

		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// TrackInfo2.empty() marks a failed lookup and is compared by reference, as in
					// onTrackInfoLoaded.
					if (trackInfo2!=null && trackInfo2 != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: title "Station" and song title "Tune" give "Station", two line
						// separators, then "Tune"; a song title of length 0 leaves "Station"
						// alone.
						trackInfoTitle = (trackInfo2.getSongTitle().length()>0) ?
								track.title + separator + separator + trackInfo2.getSongTitle() : track.title;
						String status_string = getString(R.string.metadata_status_offline);
						// Any non-zero status counts as online.
						if (trackInfo2.status !=0)
							status_string = getString(R.string.metadata_status_online);

						String current_listeners      = getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
						String peak_listeners         = getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
						String max_listeners          = getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
						String bitrate                = getString(R.string.metadata_bitrate, trackInfo2.bitrate);

						// Five lines (status, current and unique listeners, peak, max, bitrate)
						// joined by the platform line separator.
						shoutcastText     = status_string + separator + current_listeners + separator + peak_listeners + separator + max_listeners + separator + bitrate;

					} else 
						trackInfoTitle = track.title;

					trackInfoShoutcast = shoutcastText;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = track.description;

					// A new info dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(track.uri);
				}

			});
		}
	}
	
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist (possibly the same
	 * object) and stores its name under PREF_PLAYLIST_MODE, which getPlaylistMode reads first.
	 * commit() writes synchronously, so the next read already sees it. A null or empty message
	 * skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist!=null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = (audioService!=null) ? audioService.getPlaylist() : null;
		if (servicePlaylist!=null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences!=null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMessage!=null && toastMessage.length()>0)
			showToast(toastMessage);
	}	

	/**
	 * Like setShuffleMode, but the service gets the mode through setRepeatMode and the name is
	 * stored under PREF_REPEAT_MODE, which onClick and the playlist builders read back with
	 * valueOf.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService!=null)
			audioService.setRepeatMode(repeatMode);

		if (playlist!=null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences!=null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMessage!=null && toastMessage.length()>0)
			showToast(toastMessage);
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by its which argument; the
	 * cancel listener covers closing the dialog without a button, for example with the back key.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
				setOnCancelListener(onCancelListener).create().show();
	}


	/**
	 * Shows exactly one of play and pause: pause only when makeVisible is true and the service
	 * holds this playlist. Example: a Playing broadcast passes true, so pause shows; Stopped and
	 * Paused pass false, so play shows.
	 */
	private void updatePlayButtons(boolean makeVisible)
	{
		boolean showPause = makeVisible && isPlayingThisPlaylist();
		
		if (playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. Example: lastBadHtml "u1" gives
	 * false for "u1" and true for "u2"; a null uri always gives false.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		boolean isDifferent = (html!=null && !html.equals(lastBadHtml));
		return isDifferent;
	}

	/**
	 * Explains the need to change system settings and, on OK, opens the system write-settings page
	 * for this package with request code ACTION_CHANGE_WRITE_SETTINGS. The pending type and row
	 * stay stored so onActivityResult can go on to requestRingtonePermission when the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingRingtoneType = type;
		pendingRingtoneTrack = track;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // button was positive
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.elnovan.montreal"));
					startActivityForResult(intent, ACTION_CHANGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingRingtoneTrack = -1;
					break;
				}							
			}					
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}					
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * Ignores null or empty messages; otherwise reuses the single Toast field, creating it once
	 * with an empty text.
	 */
	private void showToast(String toastMessage) 
	{
		if (toastMessage!=null && toastMessage.length()>0) {
			if (toast==null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast!=null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Afterwards the play, pause and stop icons are tinted and the title and time text colored
	 * with themeColor. If colorId is -1 and the toolbar theme attribute resolves to 0, themeColor
	 * keeps its previous value.
	 */
	private void applyToolbarTheme(int colorId)
	{
		// -1 means take the color from the toolbar theme. Any other value is used as the
		// color itself.
		if (colorId==-1) {		
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme!=0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			themeColor = colorId;
		}

		accentColor = themeColor;
		// Resolved again here because an explicit colorId skips the first lookup, and the accent
		// always comes from the theme when one exists.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme!=0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
		}
		
		// change the color of controls
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView!=null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView!=null)
			textView.setTextColor(themeColor);
		
		view = (ImageView)findViewById(R.id.stop);
		if (view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}	
	
	/**
	 * Validates, then hands the work to SetRingtoneService. Checks run in order: external storage
	 * mounted, a playlist present, a valid row with an item, not a live stream, and for ringtones
	 * only a telephony-capable device; each failure shows a long toast and stops. The service
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int index, int ringType)
	{
		if (!isExternalStorageMounted()) {
			// getRingtoneTypeName throws for anything but the three RingtoneManager types, which
			// are the only values callers in this class pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist!=null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item!=null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isTelephonyAvailable() && ringType==RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", ringType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up on first use; nothing is shown if the layout lacks it.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView==null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView!=null)
			timeCurrentView.setText(timeText);
	}	

	/**
	 * Makes a row the current track and asks the service to play it. The index is stored first so
	 * the playlist keeps the choice even if nothing else happens. The item is read through the
	 * adapter, so a row is only played when the adapter exists, returns an item for it and
	 * audioService is set. The service gets this playlist before the play intent so TRACK_INDEX
	 * refers to it.
	 */
	private void playTrack(int index)
	{
		// update current track so it resumes if we are interrupted
		if (playlist!=null)
			playlist.setCurrentIndex(index);

		// get the playlist item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();	
		AudioItem item = adapter!=null ? (AudioItem)adapter.getItem(index) : null;

		if (item!=null) {
			if (audioService!=null) {				
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
				startService(playIntent);

				// clear the track title so it resets
				trackTitleView = null;

				// bind to the service if necessary
				if (!serviceBound) {
					// The service reference can outlive its binding (see onServiceDisconnected),
					// so a lost binding is re-established with the play intent itself.
					serviceStarting = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Already bound: refresh the controls now, which also refetches the title
					// because trackTitleView was just reset.
					syncPlaybackState();
				}
			}
		}		
	}

	
	/**
	 * statusText is stored even when the view is missing, so the text is still saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String newTrackTitle)
	{
		statusText = newTrackTitle;
		if (trackTitleView==null) 
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView!=null)
			trackTitleView.setText(newTrackTitle);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getRingtoneTypeName(int ringType)
	{
		int stringId;
		
		switch (ringType) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException ("Invalid type: " + ringType);
		}

		return getString(stringId);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Starts a full rebuild of an expandable playlist by the playlist manager. An expander given
	 * only the id, modes and class name (no tracks are added here) is built and registered as the
	 * manager's current playlist first; then the EXPAND intent passes the four resource array ids
	 * and the JSON file name with SAVE_AFTER_EXPANDING set. The refresh spinner stays until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.elnovan.montreal.Radio177368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177368_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Radio177368/radio_playlist_629644_504518_177368";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
		playlistExpander.className = getClass().getName();

		// build a playlist, and set it as the current playlist
		Radio177368_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177368_track_files);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177368_track_titles);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177368_track_descriptions);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177368_track_types);
				
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177368_playlist.json");
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Shows the current playlist and, once both a playlist and the service exist, applies the same
	 * auto-play rules as onServiceConnected. The adapter is created on the first call and later
	 * calls only swap its playlist, keeping its listeners attached. While the service is unbound
	 * the auto-play fields are left for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView==null)
			return;
		
		if (recyclerView.getAdapter()==null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177368);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// restore scroll position to last state, if necessary
		restoreListScroll();

		if (playlist!=null && audioService!=null) {
			
			// An explicit row is tried first and then cleared; autoPlayOnStart is cleared below as
			// well.
			if (autoPlayTrackIndex>=0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
			} else {
				// No request pending: return early and leave the flags as they are.
				if (!autoPlayOnStart)
					return;

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as canAutoPlay in onServiceConnected: only a stopped service, or one
				// paused on another playlist, is interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Named private preferences holding the shuffle and repeat modes; the list scroll state lives
	 * in the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in this order: the stored PREF_PLAYLIST_MODE name, this screen's
	 * playlist, the service's mode, then SEQUENTIAL. Example: nothing stored, no playlist yet and
	 * a service in SHUFFLE gives SHUFFLE. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = getAppPreferences().contains(PREF_PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString(PREF_PLAYLIST_MODE, null)) : null;
		if (playlistMode==null) {
			if (this.playlist!=null)
				playlistMode = playlist.shuffleMode;
			else if (audioService!=null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}	
		return playlistMode;
	}

	
	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			int firstCompletelyVisibleItemPosition = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
		}
	}

	/**
	 * Runs on every pause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1
	 * when no row is fully visible, which is stored as 0 so restoreListScroll always gets a usable
	 * position. The playlist's playback state name and current index are stored alongside it.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition==-1)
				firstCompletelyVisibleItemPosition = 0;

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences!=null) {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				if (prefsEditor!=null) {
					prefsEditor.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (playlist!=null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped on
	 * it; most service-driven UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Below API 23 no special permission exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{		
		boolean result = true;
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) // 23 or higher
			result = android.provider.Settings.System.canWrite(this);

		return result;
	}
	
	/**
	 * Only a reported PHONE_TYPE_NONE gives false; a missing TelephonyManager counts as available.
	 */
	private boolean isTelephonyAvailable()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager!=null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;

		return result;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view as a busy indicator; without the item the flag is
	 * left for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem!=null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        	refreshProgressActive = false;
        } else {
        	// remember to show it once the menu item exists
        	refreshProgressActive = true;
        }
	}

	/**
	 * Collapses the action view when present and always clears the remembered request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem!=null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Brings the controls in line with the service, but only when it holds this playlist. The
	 * title is fetched only when trackTitleView is null, and a position of -1 shows "0:00". While
	 * playing, progressRunnable is posted to tick once a second.
	 */
	private void syncPlaybackState()
	{
		if (audioService!=null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// if we don't have a track title, set it now
				if (trackTitleView==null)
					setTrackTitle(audioService.getNowPlayingText());

				// update the time position
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition!=-1 ? TimeFormatter.format(seekPosition) : "0:00");	

				// start monitoring the position
				if (audioService.isPlaying() && timeCurrentView!=null)
					timeCurrentView.postDelayed(progressRunnable, 1000);
			} else {
				setTimeText("0:00");
			}

			// update the button icons
			updatePlayButtons(audioService.isPlaying());
		}		
	}

	// Runnable to update the progress display while playing
	private Runnable progressRunnable = new Runnable() {		
		// Reads the service position, shows it (or "0:00" for -1) on the seek bar when present and
		// in the time text, and posts itself again after 1000 ms only while the service reports
		// playing, so the loop ends by itself after a pause or stop.
		@Override
		public final void run() {
			if (audioService==null)
				return;
			
			if (seekBar!=null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition!=-1) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
	
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition!=-1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}		
	};
		
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
	 * them and onPrepareDialog fills them.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in getAppPreferences; the stored values are enum constant names.
	 */
	public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The three sound constants double as permission request codes and match context-menu groups 1
	 * to 3; ACTION_CHANGE_WRITE_SETTINGS is the request code for the system write-settings page.
	 */
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION = 2;
	private static final int ACTION_ALARM = 3;
	private static final int ACTION_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * Binds both services and registers the three local receivers. Each receiver is registered
	 * only while its field is null, and onStop unregisters and nulls them, so each start registers
	 * once. The final syncPlaybackState only acts if a service reference from an earlier binding
	 * is still set.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Guards against a second bind while one is pending or active; both services are bound
		// together under it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			
			// this instantiates the service and sets the audioService variable
			Intent serviceIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// create and register for broadcasts
		if (audioServiceReceiver==null) {
			// Service broadcasts handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elnovan.montreal.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver!=null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver==null) {
			// Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
			IntentFilter intentFilter = new IntentFilter("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		syncPlaybackState();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// the set operation is already complete when we are notified
			if (!"com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track when possible. If the
	 * service's playlist no longer matches this screen's field but describes the same playlist as
	 * newPlaylist, the current index is carried over; if it matches neither, the method returns
	 * and the service is left alone. The service's playback state is copied in before setPlaylist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: a service index of 4 that still holds the service's current item is
					// reused; an index of -1, or one holding another item, falls back to finding
					// the current item in newPlaylist by item and then by uri, and a -1 result is
					// skipped by isValidIndex.
					if (index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							index = newPlaylist.indexOf(currentItem);
							if (index==-1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registers this.playlist as the manager's current playlist, then starts the SAVE action for
	 * the JSON file.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.elnovan.montreal.Radio177368.PlaylistManager.action.SAVE", null, this, Radio177368_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", "Radio177368_playlist.json");
		Radio177368_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
		
	/**
	 * LOADED and EXPANDED both replace this screen's playlist with the manager's current one,
	 * reapply the stored repeat and shuffle modes, push it to the service and refresh the list;
	 * LOADED also saves it back and restarts blinking for paused playback, while EXPANDED hides
	 * the spinner. NOT_LOADED falls back to expanding, and ERROR only hides the spinner for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before playlist is replaced: true when a service exists and either
    			// holds no playlist or holds the same one as this screen. Example: a service
    			// holding a different playlist gives false, so the new playlist is not forced on
    			// it.
    			boolean updateService = !(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist));

    			Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
    			Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

    			// copy the new playlist
    			Playlist newPlaylist = Radio177368_PlaylistManager.getCurrentPlaylist();
    			// A null result leaves the old playlist in place and does nothing else.
    			if (newPlaylist!=null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = playlistRepeatMode;
    				playlist.shuffleMode = playlistShuffleMode;
    				
    				applyPlaylistToService(playlist);
    				refreshPlaylistAdapter();
    				savePlaylistToFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					syncPlaybackState();

					if (audioService!=null && isPlayingThisPlaylist()) {
						if (audioService.getState()==AudioService.PlaybackState.Paused) {
							if (blinkTask!=null)
								blinkTask.start();
						}
					}
				}
			} else if ("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean updateService = !(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist));

    			Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
    			Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

    			// copy the new playlist
    			Playlist newPlaylist = Radio177368_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elnovan.montreal.Radio177368.PlaylistManager.broadcast.ERROR".equals(action)) {				
				String statusString = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
    			if (statusString!=null) {
    				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
    				switch (status) {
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
	
	/**
	 * Mirrors service broadcasts in the controls and ignores all of them while the service holds
	 * another playlist. STATE_CHANGED updates buttons, time, title and blinking per state and then
	 * redraws the list; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED and ERROR
	 * replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// only update the controls if it is the same playlist
    		if (!isPlayingThisPlaylist())
    			return;
    		
    		if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
				intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows pause straight away and resets the time to 0:00 before playback
				// begins.
				case Preparing:
					// update and display the track title
					if (audioService!=null)
						setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayButtons(true);

					if (blinkTask!=null && timeCurrentView!=null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar!=null)
						seekBar.setProgress(0);
					
					setTimeText("0:00");
					break;
					
				// Stopped resets the position and buttons, ends blinking with the time visible,
				// and blanks the title unless it already shows the no_track text.
				case Stopped:
					if (seekBar==null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);	
					
					if (seekBar!=null)
						seekBar.setProgress(0);
					
					setTimeText("0:00");
					updatePlayButtons(false);

					if (blinkTask!=null && timeCurrentView!=null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					
					break;
					
				case Playing:
					// syncPlaybackState restarts the one-second progress ticks.
					syncPlaybackState();
					updatePlayButtons(true);
					
					if (blinkTask!=null && timeCurrentView!=null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
					
				// Paused shows play and blinks the frozen time.
				case Paused:
					updatePlayButtons(false);

					if (blinkTask!=null)
						blinkTask.start();
					break;
					
				default:
					break;
				}
				
				// Rows are redrawn after every state change so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
				
				return;
			}

			if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					// A missing extra gives 0, shown as the start of the track.
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
				// Example: a missing text shows no_track; a new text arriving while the service is
				// stopped is blanked unless the title currently shows no_track, in which case the
				// new text is shown.
				if (nowPlayingText==null || nowPlayingText.length()==0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped) {
						if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				
				setTrackTitle(nowPlayingText);				
				return;
			}

			if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
				if (errorMessage!=null) {
					setTrackTitle(errorMessage);
				}			
				return;
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service resolves for it.
	 */
	private boolean isCacheFileExists(String cachePath)
	{
		return audioCacheService!=null && cachePath!=null && cachePath.length()>0
				&& (new File(audioCacheService.getFilePath(cachePath))).exists();
	}
	
	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and the player. owner must be set before execute. doInBackground returns a Boolean telling
	 * whether any record changed; onPostExecute redraws the list only then, and only if not
	 * cancelled. onStop cancels the task held in syncTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio177368 owner;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			if (owner.playlist!=null && owner.audioCacheService!=null) {
				// Read once for the whole pass.
				boolean isMobileConnected = NetworkState.isMobileConnected();

				if (owner.audioService!=null) {
		        	boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
		        	// When the service holds another playlist, rows are compared against
		        	// AudioItem.empty() as the current track.
		        	AudioItem currentTrack = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
		        	
		        	int trackCount = owner.playlist.size();
					for (int i=0; i<trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item!=null) {
							String url = item.uri;
							boolean isTrack = item.isSameAs(currentTrack);
							
							// does the cache have a status for this track?
							if (owner.audioCacheService.isDownloaded(url)) {
								// make sure the file is still in the cache
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// Pinned items stay downloaded only while the cached file exists.
								// Otherwise they are marked not downloaded.
								if (cacheItem.downloaded) {
									// A record flagged downloaded whose file is gone is marked not
									// downloaded.
									if (!owner.isCacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}									
								} else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									// A record in DOWNLOADED state without the flag is fixed
									// either way: flagged when its file exists, reset to NONE when
									// not.
									if (owner.isCacheFileExists(cacheItem.fileName))
										owner.audioCacheService.setItemDownloaded(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued downloads start only when
								// NetworkState.isMobileConnected() is true, and never for live
								// streams or items that are not downloadable.
								if (isMobileConnected && cacheState==CacheItem.CacheState.QUEUED) {
									boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
									if (downloadable)
										owner.audioCacheService.downloadFile(item.uri);
								} else if (cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING) {
									// tracks labeled as playing/streaming that aren't get marked as stopped
									if (!isPlayingThisPlaylist || !isTrack) {
										// Records left in PLAYING or STREAMING for a row that is
										// not the service's current track become STOPPED.
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state continue
							// skips it without counting a change.
							if (isPlayingThisPlaylist) {
								if (isTrack) {
									if (owner.audioService.isPlaying())
										owner.audioCacheService.setItemStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									else if (owner.audioService.isPaused())
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									else
										continue;
									changed = true;
								}
							}
						}
					}
		        } else {
		        	// Without a service reference only the downloaded flags are reconciled; queued
		        	// downloads and play states are left alone.
		        	int trackCount = owner.playlist.size();
					for (int i=0; i<trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);						
						if (item!=null) {
							String url = item.uri;
							
							// does the cache have a status for this track?
							if (owner.audioCacheService.isDownloaded(url)) {
								// make sure the file is still in the cache
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!owner.isCacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}									
								} else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCacheFileExists(cacheItem.fileName))
										owner.audioCacheService.setItemDownloaded(url, true);
									else
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}

						}
					}
		        }				
			} else if (owner.playlist!=null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return changed;
		}
		
		@Override protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Always the Boolean returned by doInBackground.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (owner.recyclerView!=null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}		
	}
    
    /**
     * The menu item id is the row index and the group id names the action, which is how
     * onContextItemSelected reads both back. Invalid rows get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {	
    	if (playlist==null || !playlist.isValidIndex(index))
    		return;   
    	
    	// if the item exists, use its title as the menu title
        AudioItem item = playlist.getItem(index);
        if (item!=null) {
        	// Track info (group 6) is offered only when the row has an item.
        	contextMenu.setHeaderTitle(item.title);
        	contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
        	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Ringtones are offered only on devices with telephony, matching the check in
        // setAsRingtoneOrSound.
        if (ringtoneEnabled && isTelephonyAvailable()) {
			contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) {
			contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
    }
    
    /**
     * Negative indices are ignored; any other row is started through playTrack.
     */
    @Override
    public final void onItemClick(int index) 
    {
    	if (index<0)
    		return;
    	
    	playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Play hands the service this playlist and resumes its current index; pause and stop send the
	 * matching service actions. Previous and next go through the service when it holds this
	 * playlist, and otherwise only move the playlist's own current index and redraw. The shuffle
	 * and repeat indicators toggle and cycle the stored modes, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view==null)
			return;

		int id = view.getId();

		// handle player controls
		if (id==R.id.play) {
			// make sure the service has a copy of the playlist before starting it
			if (audioService!=null) {				
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = (playlist!=null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
				
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id==R.id.pause) {
			if (audioService!=null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id==R.id.stop) {
			if (audioService!=null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}			
		} else if (id==R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist!=null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id==R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist!=null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id==R.id.indicator_shuffle) {
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			// The toggle starts from the resolved mode, so without a stored preference it follows
			// the playlist's or service's mode.
			if (playlistMode==Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id==R.id.indicator_repeat) {
			// cycle between OFF, ONE_TRACK, and ALL_TRACKS
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
			// Example: a stored "ONE_TRACK" moves to ALL_TRACKS and shows repeating_all_songs;
			// ALL_TRACKS wraps back to OFF.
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

	/**
	 * The item id carries the row index (-1 goes to the base class) and the group id picks the
	 * action. Sound groups secure write-settings, then storage permission; share sends plain text;
	 * info opens the lookup dialog; groups 11 to 19 download, cancel, play, pause, stop, reset
	 * progress or delete cached files. Unknown groups go to the base class, and handled groups
	 * return true even when a guard skipped the action.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();    
        
        if (index==-1)
            return super.onContextItemSelected(item);
  
        switch (item.getGroupId()) {
        case 1: // ringtone
        	if (ringtoneEnabled) {
	            // Write-settings access comes first; requestWriteSettingsPermission returns
	            // through onActivityResult into requestRingtonePermission.
	            if (canWriteSettings())
	            	requestRingtonePermission(ACTION_RINGTONE, index);
	        	else
	        		requestWriteSettingsPermission(ACTION_RINGTONE, index);
        	}
            break;

        case 2: // notification sound
        	if (notificationEnabled) {
	            if (canWriteSettings())
	            	requestRingtonePermission(ACTION_NOTIFICATION, index);
	        	else
	        		requestWriteSettingsPermission(ACTION_NOTIFICATION, index);
        	}
            break;

        case 3: // alarm sound
        	if (alarmEnabled) {
	            if (canWriteSettings())
	            	requestRingtonePermission(ACTION_ALARM, index);
	        	else
	        		requestWriteSettingsPermission(ACTION_ALARM, index);
        	}
            break;
            
        case 4: // share
        	if (shareEnabled) {        	
		    	Intent sendIntent = null;
		    	if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem!=null) {
						String listeningTo = describeTrack(audioItem);		
						if (listeningTo.length()==0)
							listeningTo = getString(R.string.listening_to, StationNames.getName(this, appLabelRes));
						
				        sendIntent = new Intent(Intent.ACTION_SEND);
				        sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    	
		        if (sendIntent!=null)
		        	startActivity(sendIntent);
        	}
		    break;
		    
        case 6:  // song info
	    	if (playlist!=null) { 
	    		AudioItem audioItem = playlist.getItem(index);
	    		if (audioItem!=null) {
	    			// pendingTrack must be set before showDialog, because onPrepareDialog reads it
	    			// to start the lookup and shows an error toast when it is null.
	    			pendingTrack = audioItem;
	    			showDialog(DIALOG_GETTING_TRACK_INFO);
	    		}
	    	}
	    	break;
	    	
        case 11: // download this track, then play it
        	if (playlist!=null) {
        		AudioItem audioItem = playlist.getItem(index);
				if (audioItem!=null) {
	        		boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
					if (downloadable) {			
						// set up a PendingIntent that starts playback once the download is ready
						int requestCode = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String downloadingTitle = audioItem.title;
						
			            // The play intent carries the row index, player type 3, the playlist id,
			            // the manager's action prefix, the title when present, and a PendingIntent
			            // that reloads the playlist JSON.
			            Intent playProgressIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
			            playProgressIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
			            playProgressIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
			            if (playlistCopy!=null)
			            	playProgressIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", playlistCopy.id);
			            
			            playProgressIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", Radio177368_PlaylistManager.getActionPrefix());
						if (downloadingTitle != null && !downloadingTitle.isEmpty())
							playProgressIntent.putExtra("com.elnovan.montreal.extra.TITLE", downloadingTitle);
						
						// Package up the intent that starts the playlist manager, which reloads the playlist
			            Intent managerIntent = Radio177368_PlaylistManager.createLoadIntent(this, "Radio177368_playlist.json");
			            // Each download gets fresh request codes from IdGenerator: with flags 0,
			            // PendingIntent.getService returns an existing PendingIntent, keeping its
			            // old extras, when request code and intent match apart from extras, so a
			            // reused code could carry another track's index.
			            playProgressIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
						
			            // Package up the playback intent
			            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playProgressIntent, 0);
			            
			            if (pendingIntent!=null) {
			            	// A bound cache service takes the PendingIntent directly; otherwise an
			            	// AudioCacheService DOWNLOAD intent carries it with AUTOPLAY set.
			            	if (audioCacheService!=null) {
			            		audioCacheService.download(audioItem.uri, false, true, pendingIntent);
			            	} else {
				            	Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            	intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
				            	intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
				            	intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", pendingIntent);
				            	startService(intent);
			            	}

			            	getAnalyticsEventName();
			            	getActivityTitleForAnalytics();
			            } else {
			            	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			            }
					}
				}
        	}
        	break;
        	
        case 12: // download without autoplay 
        	if (playlist!=null) {
        		AudioItem audioItem = playlist.getItem(index);
				if (audioItem!=null) {
	        		boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
					if (downloadable) {			
						// Same direct-or-intent choice as group 11, with AUTOPLAY false and no
						// play intent.
						if (audioCacheService!=null) {
		            		audioCacheService.downloadFile(audioItem.uri);				
						} else {
			            	Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
		            		intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
		            		startService(intent);
						}            		
					}
				}
        	}
        	break;
        	
        case 13: // cancel download
        	// Cancelling needs the bound cache service; without it nothing happens.
        	if (playlist!=null && audioCacheService!=null) {
    			AudioItem audioItem = playlist.getItem(index);
    			if (audioItem!=null)
   					audioCacheService.cancelDownload(audioItem.uri);
        	}
        	break;
        	
	         case 14: // play					
			// Groups 14 and 15 both start the row.
			case 15: {				
				playTrack(index);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				}
        		break;

	         case 16: // pause
	        	 if (audioService!=null && playlist!=null) {
	        		 boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
	        		 // Pause and stop act only when the service holds this playlist and the row is
	        		 // its current one, so a long press on another row leaves the playing track
	        		 // alone.
	        		 boolean isAvailable = isPlaying && playlist.isCurrentIndex(index);
	        		 
	        		 if (isPlaying && isAvailable) {
	        			 audioService.playerType = 3;
	        			 audioService.setAutoPlay(false);
	        			 startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		 }
	        	 }
	        	 break;

	         case 17: // stop
	        	 if (audioService!=null && playlist!=null) {
	        		 boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
	        		 boolean isAvailable = isPlaying && playlist.isCurrentIndex(index);
	        		 
	        		 if (isPlaying && isAvailable) {
	        			 audioService.playerType = 3;
	        			 audioService.setAutoPlay(false);
	        			 startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		 }
	        	 }
	        	 break;
	        	 
	         case 18: // reset playback position
        		boolean notifyDataSetChanged = false;
        		
	        	if (audioService!=null && playlist!=null) {
	        		boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
	        		boolean isAvailable = isPlaying && playlist.isCurrentIndex(index);
	        		
	        		// For the current row the service's position is reset as well as the stored
	        		// progress; for any other row only the cache service's stored progress is set
	        		// to 0.
	        		if (isPlaying && isAvailable) {
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	        			audioService.resetPlayback();

	        			if (audioCacheService!=null)
	        				audioCacheService.setItemProgress(playlist.getUri(index), 0);
	        			
	        			notifyDataSetChanged = true;
	        		} else if (audioCacheService!=null) {
	        			audioCacheService.setItemProgress(playlist.getUri(index), 0);
	        			notifyDataSetChanged = true;
	        		}
	        		
	        		if (notifyDataSetChanged) {
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 19: // delete from cache
			if (playlist!=null) { 
				AudioItem audioItem  = playlist.getItem(index);
				if (audioItem!=null) {
	            	if (audioCacheService!=null) {
	            		audioCacheService.deleteCachedFile(audioItem.uri);				
					} else {
						Intent intent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            		intent.putExtra("com.elnovan.montreal.extra.FROM_URI", audioItem.uri);
	            		startService(intent);
					}
				}
			}
			break;
        	
        default:
            return super.onContextItemSelected(item);            
        }
        
        return true;    
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);	
	}


	/**
	 * Saves the dialog and menu state that onCreate reads back. The info dialog's scroll position
	 * is taken from its ScrollView and written only while the dialog is showing; otherwise no
	 * scroll key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack!=null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView!=null) {
	        View view = trackInfoView.findViewById(R.id.scrollview);
	    	if (view!=null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	/**
	 * Contents of the info dialog, filled by the lookup callbacks and read by onPrepareDialog;
	 * they are saved in the bundle so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The lookup in progress, if any; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * For DIALOG_TRACK_INFO it copies the stored texts into the inflated view, hiding each
	 * section's heading, line and text when its value is null or empty. For
	 * DIALOG_GETTING_TRACK_INFO it starts the lookup for pendingTrack: StreamInfoTask for live
	 * streams, AssetInfoTask for bundled assets, RemoteInfoTask for other uris. A finished lookup
	 * removes the progress dialog and shows DIALOG_TRACK_INFO; a missing track or unreadable asset
	 * shows an error toast instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id==DIALOG_TRACK_INFO) {
			// trackInfoView exists once onCreateDialog has inflated it, which happens before this
			// call for the same showDialog.
			if (showingTrackInfo && trackInfoView!=null) {				
				// set the title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView!=null) {
					String track = "";
					// A missing title shows the track_has_no_title text.
					if (trackInfoTitle==null || trackInfoTitle.length()==0) {
						track = getString(R.string.track_has_no_title);
					} else {
						track = trackInfoTitle;
					}
					textView.setText(track);
				}
				
				// set the artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
					if (artistLine!=null) artistLine.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				// set the album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
					if (albumLine!=null) albumLine.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				// set the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
					if (yearLine!=null) yearLine.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}
				
				// set the shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				// set the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() { 
								@Override
			                    public final void run() { 
			                    	scrollView.scrollTo(0, trackInfoScrollY); 
			                    }
							});
						}
					}
				} else {
					if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}				
			}
		} else if (id==DIALOG_GETTING_TRACK_INFO) {
			if (pendingTrack!=null) {
				final AudioItem track = pendingTrack;	
				// A live stream whose uri failed last time skips the lookup and shows its title
				// with empty stream data straight away.
				if (track.type.isLiveStream()) {
					// don't get info for an invalid track, or if the page is the same as last time
					if (isDifferentFromLastBad(track.uri)) {
						pendingTrack = track;

						StreamInfoTask.TrackLoadListener callbacks = new StreamInfoTask.TrackLoadListener() {
							@Override
							public final void onError(String url, int code) {
								// onTrackInfoLoaded follows with TrackInfo2.empty().
							}

							@Override
							public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
								// ignore the callback if it doesn't belong to our current track
								if (track!=pendingTrack)
									return;

								pendingTask = null;
								pendingTrack = null;

								// On failure the track's URL is stored, and
								// isDifferentFromLastBad then compares a track URL against it to
								// decide whether to fetch again. After a success it is reset to an
								// empty string.
								if (trackInfo2==TrackInfo2.empty()) {// don't attempt to get it again, if the html is unchanged
									lastBadHtml = track.uri;
								} else {
									lastBadHtml = "";
								}

								showTrackInfo(track, trackInfo2);
							}
						};

						StreamInfoTask task = new StreamInfoTask(callbacks);
						// Kept so cancelling the progress dialog can cancel the task.
						pendingTask = task;
						task.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, TrackInfo2.empty());
					}
				} else {
					pendingTrack = track;

					TrackInfoCallback callbacks = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo trackInfo) {
							// ignore the callback if it doesn't belong to our current track
							if (track!=pendingTrack)
								return;

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								// Field and dialog updates are posted to handler so they run on
								// the main thread.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										StringBuilder albumBuilder = new StringBuilder();
										StringBuilder artistBuilder = new StringBuilder();
										StringBuilder descriptionBuilder = new StringBuilder();

										String trackTitle = "";
										if (track.title!=null && track.title.length()!=0)
											trackTitle = track.title;
										else
											trackTitle = getString(R.string.track_has_no_title);									
										trackInfoTitle = trackTitle;

										// The tag's album and artist fill their fields; its other fields (title, year) are
										// appended to the description with no separator. A file without a tag has none.
										if (trackInfo!=null) {
											albumBuilder.append(trackInfo.album);
											artistBuilder.append(trackInfo.artist);
											descriptionBuilder.append(trackInfo.title).append(trackInfo.year);
										}

										String description = descriptionBuilder.toString();
										String artist = artistBuilder.toString();
										String album = albumBuilder.toString();
										String year = "";
										String comment = "";
										
										// without an album tag, take artist, album and year from the description lines
										if (album==null || album.length()==0) {
											// Splits on LF or CRLF line ends; with more than two
											// lines, the first three trimmed lines become artist,
											// album and year.
											String[] columns = description.split("\\r?\\n");
											int columnCount = columns.length;
											if (columnCount>2) {
												if (columns[0]!=null) {
													String artistName = columns[0].trim();
													if (artistName!=null)
														artist = artistName;
												}
												
												if (columns[1]!=null) {
													String albumName = columns[1].trim();
													if (albumName!=null)
														album = albumName;
												}

												if (columns[2]!=null) {
													String yearString = columns[2].trim();
													if (yearString!=null)
														year = yearString;
												}
												
												// Next, a later line starting with the artist and
												// then a line starting with "Comments" are searched
												// for; if any line follows the last match, the final
												// line becomes the comment. Example: lines "Art",
												// "Alb", "2001", "Comments", "Nice" give artist
												// "Art", album "Alb" and comment "Nice", and the
												// year is dropped because an album is present.
												int lastColumn = 2;
												
												// check for a matching artist line
												if (artist!=null && artist.length()>0) {
													for (int i=lastColumn; i<columnCount; i++) {
														String column = columns[i].trim();
														if (column!=null && column.length()>0) {
															if (column.startsWith(artist)) {
																lastColumn = i;
																break;
															}
														}
													}
												}

												// step forward to the comments
												for (int i=lastColumn; i<columnCount; i++) {
													String column = columns[i].trim();
													if (column!=null && column.length()>0) {
														if (column.startsWith("Comments")) {
															lastColumn = i;
															break;
														}
													}
												}
												
												// if lines remain, use the last one as a comment
												if (lastColumn<(columnCount-1)) {
													comment = columns[columnCount-1];
												}
												
												// if we have an album and a year, remove the year
												if (album!=null && album.length()>0 && year!=null && year.length()>0)
													year = "";
											}
										}

										// The comment is shown in the dialog's shoutcast section.
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = comment;
										trackInfoDescription = description;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);						
									}
								});
							}
						}
					};

					// Assets are opened through the AssetManager with the playlist folder prefixed
					// when set: folder "music" and uri "a.mp3" open "music/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						pendingTask = task;
						try {
							String path = track.uri;
							String folder = playlist!=null ? playlist.folder : null;
							if (folder!=null && !"".equals(folder))
								path = folder + "/" + path;
							task.execute(new AssetFileDescriptor[]{Radio177368.this.getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is dropped and the
							// progress dialog replaced by an error toast.
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio177368.this, "Error getting track info", Toast.LENGTH_LONG).show();
									}
								});
							}					
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callbacks);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else {
				// With no track to look up, the progress dialog is removed and an error toast
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio177368.this, "Error getting track info", Toast.LENGTH_LONG).show();
						}
					});
				}
			}			
		}
	}

	
	/**
	 * A bgColor of -1 leaves the control background as it is; fgColor goes to applyToolbarTheme,
	 * where -1 means the toolbar theme's own text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) 
	{
		if (bgColor!=-1) {
			toolbarColor = bgColor;

			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls!=null)
				mediaControls.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(fgColor);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio177368_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent screens come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		int parentClassesId = R.array.activity_000_classes;
		String[] parentClasses = resources.getStringArray(parentClassesId);
		return parentClasses;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{		
		return sharedHelper.check(this, "material");
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * For expandable playlists, returning to the screen refreshes ads and resyncs with the
	 * manager: an EXPANDED status starts a fresh expansion, while a SAVED status reloads the file
	 * when it is under 24 hours (86400000 ms) old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable) {
			// enable new ads if they are available
    		AdManager.refresh();
    		
    		// get the current playlist status
    		PlaylistStatus status = Radio177368_PlaylistManager.getStatus(this);
    		if (status==PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}

    		if (status==PlaylistStatus.SAVED) {
    			startPlaylistLoad(86400000L);
    		}
    	}
	}
		

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	


	@Override
	public void onBackPressed()
	{				
		super.onBackPressed();
	}	

	/**
	 * The scroll position is saved on every pause so restoreListScroll can return to it.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();

		saveListState();
		
		retainedInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync task, unbinds both services when bound, unregisters and
	 * nulls the receivers so the next onStart registers them anew, clears the cached title and
	 * seek-bar views, and collapses the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// save the playlist if it is expandable and isn't being saved or expanded
		if (playlistExpandable && !Radio177368_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (syncTask!=null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// finished unbinding from the service
		if (serviceBound) {
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			// Reset so the next onStart binds again.
			serviceStarting = false;
		}
		
		// unregister from broadcasts
		if (audioServiceReceiver!=null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver!=null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver!=null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// reset music control view cache
		trackTitleView = null;
		seekBar = null;
		
		// hide refresh animation, if active
		hideRefreshAction();
	}

	/**
	 * Cancels any running info lookup and clears pendingTrack so a late callback is dropped, then
	 * releases the service reference before the base class finishes.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask!=null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		// clear references to unused members
		audioService = null;

		super.onDestroy();
	}	
	
	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
	 * and both its OK and cancel clear showingTrackInfo. The progress dialog's cancel stops the
	 * lookup and removes the dialog so a later showDialog creates it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch (id) {
		
		// track info
		case DIALOG_TRACK_INFO:
			trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}}).create();								 
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					// With no task running, cancelling leaves only the platform's own dismissal.
					if (pendingTask!=null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}					
				}});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}


	/**
	 * A delayed ad load replaces the content ad in the same container onCreate filled.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// reset the content ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Inflates the radio options menu, keeps share as a toolbar icon when enabled, and keeps the
	 * refresh item only when needRefreshAction is set. A spinner requested before the menu existed
	 * is shown here, right after refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem!=null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem!=null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) 
				showRefreshAction();				
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Refresh saves the scroll and re-expands the playlist; share prefers the service's
	 * now-playing text plus a remote uri, then the playlist's current row, then the station name.
	 * The repeat items are only handled when a playlist exists, and the shuffle items are not
	 * marked handled, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;

		switch (item.getItemId()) {	

		case R.id.goto_current_track:
			// This screen has no current-track jump; the item only shows no_current_track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListState();
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;

		case R.id.share:
			String listeningTo = "";
			
			// Example: a service playing "Tune" from a remote item with uri "u" gives
			// listening_to("Tune") followed by " u"; the no_track text is never shared as a title.
			if (audioService!=null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) { 
					listeningTo = getString(R.string.listening_to, title);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem!=null && audioItem.isRemote()) {
					listeningTo += ((listeningTo.length()>0) ? " " : "") + audioItem.uri;
				}					
			} else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
				AudioItem audioItem = playlist.getCurrentItem();					
				listeningTo = describeTrack(audioItem);
			}
			
			if (listeningTo.length()==0)
				listeningTo = getString(R.string.listening_to, StationNames.getName(this, appLabelRes));
	    	
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

			startActivity(sendIntent);				
			handled = true;
			break;

		case R.id.stop: // stop playback
			if (audioService!=null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}





	/**
	 * The request code is the ACTION_ value set by requestRingtonePermission, and the stored row
	 * is set as that sound only when the first result is granted; a denial or an empty result
	 * array does nothing. The pending request is cleared afterwards in every case, including codes
	 * passed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		
        switch (requestCode) {
        case ACTION_RINGTONE: 
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            	setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            } 
            break;
        case ACTION_NOTIFICATION: 
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            	setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        case ACTION_ALARM: 
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            	setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            } 
            break;
        default:
        	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	 break;
        }
        
        pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
    }

	/**
	 * Background cache reconciliation task; onStop cancels and clears it.
	 */
	CacheSyncTask syncTask;
	
	/**
	 * On return from the system write-settings page, a stored request continues to the storage
	 * permission step if writing is now allowed, and is dropped otherwise. Every request code is
	 * then passed to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// returning from the WRITE_SETTINGS permission page
		if (requestCode==ACTION_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// settings saving now allowed; take action based on current state
	        	if (pendingRingtoneType!=-1 && pendingRingtoneTrack!=-1) // did we intend to set ringtone or sound?
	        		requestRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
