/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached progress. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. The
 * playlist is either built directly from resource arrays or, when expandable, obtained from
 * Radio177356_PlaylistManager through LOAD and EXPAND service intents. The PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then replace the playlist field and hand it to the audio service.
 * Shuffle and repeat modes persist in one shared preferences file and are pushed to both the local
 * playlist and the service's. Track info, sound-setting permissions, downloads and sharing are
 * reached from a per-item context menu and dialogs 2 and 3.
 */
package com.elnovan.montreal;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls. It also receives row clicks and row context-menu requests from PlaylistAdapter.
 */
public class Radio177356	extends AndromoActivity
				implements
				View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ItemContextMenuListener
{
	private static boolean defaultFlag=true;


	/**
	 * Stays -1 until onCreate asks StationNames for it. It is used only to name the station in
	 * share text when no track text is available.
	 */
	int stationId=-1;

	/**
	 * Scroll offset of the track info dialog's scroll view. It is captured in onSaveInstanceState
	 * and reapplied once the description is filled in. showTrackInfo resets it to 0 for each new
	 * dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Static, so one checker is shared by every instance. isParentReachable asks it whether the
	 * current theme is "material".
	 */
	private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();
	/**
	 * Holds 1 for ringtone, 2 for notification or 3 for alarm, or -1 when nothing is pending.
	 * Together with pendingPosition it carries the user's choice across the write-settings screen
	 * and the storage permission request.
	 */
	private int pendingSoundType=-1;

			@Override
			protected String getActivityTypeForAnalytics()
			{
				return "Radio";
			}

			@Override
			protected String getActivityTitleForAnalytics()
			{
				return getString(R.string.Radio177356_activity_title);
			}
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with broadcastManager. onStart registers only when it is
	 * null, and onStop unregisters and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects. Every use checks it for null and falls back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private SyncCacheTask syncTask;
	/**
	 * Playlist position for the pending sound setting; -1 when none.
	 */
	private int pendingPosition=-1;

	private View trackInfoView;
	/**
	 * The track info strings shown by dialog 2. showTrackInfo fills them, and they are saved and
	 * restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	/**
	 * The item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo", and
	 * restoring a non-null value makes onCreate treat the launch as not the first run.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A uri whose stream-info request last failed. A live stream with this same uri skips the
	 * network request and shows empty info. It is volatile because the task's onError callback
	 * writes it.
	 */
	volatile String lastHtml;




	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode=PlayerType.STREAM;

	/**
	 * True when the track arrays must be expanded by the playlist manager. In that case the
	 * playlist comes from the manager's json file, is saved in onStop and is reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh launch that did not come from the notification. It is consumed, at most
	 * once, as soon as both the service and the playlist exist.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	

	/**
	 * Null until the options menu is built, or when the refresh item was removed. showRefreshMenu
	 * then only records refreshShowing for later.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A deferred request to expand the refresh action view. onCreateOptionsMenu honours it once
	 * the item exists, and it is saved across recreation.
	 */
	private boolean refreshShowing;
	/**
	 * One reused Toast, so rapid mode toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private Toast toast=null;

	/**
	 * Whether the refresh item stays in the options menu. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	boolean trackInfoShowing;

	/**
	 * May be replaced wholesale by the manager broadcasts, or by the service's own instance in
	 * onServiceConnected, so other code must not cache it.
	 */
	private Playlist playlist;

	private CacheBinding pendingLoad;

	/**
	 * Looked up lazily and nulled in onStop. progressTicker and the position broadcast branch on
	 * whether it is present.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Default is white with 0xdf alpha. applyToolbarColors replaces both colours.
	 */
	private int toolbarTextColor=0xdfffffff;
	private int toolbarAccentColor=0xdfffffff;
	/**
	 * audioBound is set by the connection callback. bindRequested stops onStart from binding twice
	 * while a bind is still in flight. onStop clears both.
	 */
	private boolean audioBound=false;
	private boolean bindRequested=false;
	/**
	 * With these three false, the ringtone, notification and alarm entries are never added to the
	 * item context menu. The matching handlers also refuse to act.
	 */
	private boolean ringtoneAllowed=false;
	private boolean notificationAllowed=false;
	private boolean alarmAllowed=false;
	private boolean shareAllowed=true;
	private boolean shareActionShown=true;

	/**
	 * Visibility to apply on the next blink tick; it flips on every tick.
	 */
	private boolean timeBlinkState=false;
	/**
	 * Created with the activity, so it posts to the main thread. Task callbacks post their UI work
	 * through it.
	 */
	private final Handler handler=new Handler();
	private int lastRotation=-1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1. It takes precedence over
	 * autoPlayPending and is cleared once acted on.
	 */
	private int pendingAutoPlayTrack=-1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Names of the parent activity classes, read from a string-array resource.
	 */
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
	 * Whether navigation to a parent is offered depends on the shared theme checker reporting the
	 * material theme.
	 */
	@Override
	protected boolean isParentReachable(){
		return themeChecker.check(this,"material");
	};


	@Override
	protected void setContentView(){
		setContentView(R.layout.audio_main);
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * A toolbarColor of -1 means no swatch colour, so the controls background is left alone. The
	 * title colour is still applied to the playback controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlsContainer =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null)
			{
				controlsContainer.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}


	/**
	 * Dispatches by view id; a null view is ignored. Each player command is sent as a startService
	 * intent built from the bound service's action names, so nothing happens while audioService is
	 * null.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play first hands this activity's playlist to the service. It then sends the
					// playlist's current index, or 0 when there is no playlist, with player type 3
					// set both on the service object and in the extra.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null,
						Radio177356.this, audioService.getClass());
					i.putExtra("com.elnovan.montreal.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null,
						Radio177356.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null,
						Radio177356.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is not playing this playlist, previous only moves the local
				// cursor and redraws the rows. Otherwise the command is forwarded to the service.
				// The forwarded branch relies on isPlayingThisPlaylist having proved audioService
				// non-null.
				if (isPlayingThisPlaylist() == false)
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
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
					Intent i = new Intent(audioService.getPreviousAction(), null,
						Radio177356.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous. The local cursor advances with reason MANUAL when this
				// playlist is not the one playing.
				if (isPlayingThisPlaylist() == false)
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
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
					Intent i = new Intent(audioService.getNextAction(), null,
						Radio177356.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button behaves as a
				// two-state switch.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat mode is read from preferences rather than from the playlist, so the
				// button works before a playlist exists. It cycles OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF. valueOf throws if the stored name is not a RepeatMode constant.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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
			}
		}
	}

	/**
	 * The share item is either forced onto the action bar with the share icon or removed. The
	 * refresh item is kept only when refreshNeeded, and any deferred spinner request is applied
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshShowing)
			{
				showRefreshMenu();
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
		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The repeat options count as handled only when a playlist exists. The shuffle options leave
	 * handled false, so super.onOptionsItemSelected is still consulted after they run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
			break;

			// Refresh saves the scroll position first, because expanding replaces the adapter's
			// data. It then asks the manager to rebuild the playlist and shows the spinner.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			break;

			case R.id.repeat_mode_all:
				Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(rm, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_off:
				rm = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(rm, null);
					handled = true;
				}
			break;

			case R.id.repeat_mode_single:
				rm = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(rm, null);
					handled = true;
				}
			break;

			// Share text is chosen in order. First comes the service's now-playing text, unless it
			// is the no_track placeholder, followed by the item's uri when the item is remote.
			// Next comes the local playlist's current item formatted by buildNowPlayingText. If
			// both leave the text empty, it falls back to "listening to" plus the station name.
			case R.id.share:
				String linkText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
						&& (title.equals(getString(
						R.string.no_track)) == false))
					{
						linkText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isRemote())
					{
						if (linkText.length() > 0)
						{
							linkText += " ";
						}
						linkText += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem item2 = playlist.getCurrentItem();
					linkText = buildNowPlayingText(item2);
				}
				if (linkText.length() == 0)
				{
					linkText = getString(R.string.listening_to,
						StationNames.getName(this,stationId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(share);
				handled = true;
			break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(sm, null);
			break;

			case R.id.shuffle_mode_off:
				sm = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(sm, null);
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null,
						Radio177356.this, audioService.getClass());
					startService(i);
				}
				handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the audio and cache services once per start cycle. The audio bind intent carries the
	 * START action and player type 3. Each receiver is registered only if it is not already
	 * present, so repeated starts do not double-register.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if ((audioBound == false) && (bindRequested == false))
		{
			bindRequested = true;
			Intent intent = new Intent("com.elnovan.montreal.audio.action.START", null,
				Radio177356.this, AudioService.class);
			intent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
			filter.addAction("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elnovan.montreal.broadcast.POSITION_CHANGED");
			filter.addAction("com.elnovan.montreal.broadcast.TRACK_CHANGED");
			filter.addAction("com.elnovan.montreal.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elnovan.montreal.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// audioService is only nulled in onDestroy. After a stop and start, this call can
		// therefore use the previous service reference before onServiceConnected replaces it.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Records the first fully visible row so the list can return to it. It also clears
	 * configChanging, which is set during a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Expandable playlists are saved here unless the manager is already saving or expanding. Both
	 * services are unbound together under audioBound alone. The cached title and seek bar views
	 * are dropped so later lookups find the views again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (Radio177356_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (audioBound)
		{
			unbindService(audioConnection);
			unbindService(cacheConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * Cancels any info fetch so its callback does not post to a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * The track info scroll offset is captured only while dialog 2 is showing and its view exists.
	 * The other fields are written unconditionally, nulls included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if ((trackInfoShowing) && (trackInfoView != null))
		{
			View scroller = trackInfoView
				.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshShowing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the controls from a ViewStub, wires the buttons, then restores saved state. It then
	 * either starts a playlist load through the manager or builds the playlist directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio177356_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout rather
			// than taking a replacement id.
			stub.setInflatedId(-1);
			View stream = stub.inflate();
			if (stream == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once, so an id already set is kept.
		if (stationId==-1)
		{
			stationId=StationNames.getStationId(this);
		}

		// A restored pending info item marks this launch as a re-creation. That case asks the
		// playlist load for a maximum age of 0 instead of one day.
		boolean firstRun = true;
		if (savedInstanceState != null)
		{
			trackInfoShowing =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				firstRun = false;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshShowing =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			pendingAutoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is wanted only on a fresh launch (no saved state) that did not come from the
		// notification. Restored or notification launches leave the current playback untouched.
		autoPlayPending = false;

		if (savedInstanceState == null)
		{

			if (fromNotification == false)
			{
				autoPlayPending = true;
			}
		}
		// If the manager is already loading or expanding, no second load is started; its broadcast
		// will deliver the playlist. On a fresh create the expandable flags are still computed,
		// and the spinner is shown if an expansion is in progress.
		if (Radio177356_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio177356_track_types,
						R.array.Radio177356_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio177356_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}
		else
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio177356_track_types,
					R.array.Radio177356_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// maxAge is 0 when the info dialog was showing or an info fetch was pending.
				// Otherwise it is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxAge = ((trackInfoShowing) || (firstRun == false)) ? 0
					: (1000 * 60 * 60 * 24);
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// under a fixed id. Shuffle and repeat come from preferences, and the list is
				// shown immediately.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = "Radio177356/radio_playlist_629644_504518_177356";
				Playlist.PlaylistExpander builder = expander.addTracks(this,
					R.array.Radio177356_track_files,
					R.array.Radio177356_track_titles,
					R.array.Radio177356_track_descriptions,
					R.array.Radio177356_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the text colour from the toolbar theme instead of a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info sheet. Its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and OK or cancel clears trackInfoShowing. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the pending info task.
	 */
	@Override
	protected Dialog onCreateDialog(final int which)
	{
		switch (which)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0,
								int arg1)
							{
								trackInfoShowing = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						})
					.create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});

				return dialog;
		}

		return super.onCreateDialog(which);
	}

	/**
	 * Dialog 2 is filled from the saved track info fields. Dialog 3 starts the fetch for
	 * pendingItem, and every successful path ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);

		switch (which)
		{
			case 2:
				if ((trackInfoShowing) && (trackInfoView != null))
				{
					TextView tv = null;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title falls back to the track_has_no_title string.
						tv.setText((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					// Artist, album, year, stream details and description each have a heading, a
					// divider line and a text view. All three are shown only when the field is
					// non-empty and hidden otherwise, so empty sections leave no gap.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
						.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								// The scroll is posted so it runs after the new description text
								// has been laid out. Scrolling earlier would be clamped to the old
								// content height.
								scroller.post(new Runnable()
									{
										@Override
										public void run()
										{
											scroller.scrollTo(0,
												trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			break;

			// Three fetch paths exist. A live stream uses StreamInfoTask unless its uri equals
			// lastHtml, in which case empty info is shown at once. An asset file uses
			// AssetInfoTask on a file descriptor. Anything else uses RemoteInfoTask.
			case 3:
				if (pendingItem != null)
				{
					final AudioItem toInfo = pendingItem;
					if (pendingItem.type.isLiveStream())
					{
						if (isNewHtml(toInfo.uri))
						{
							pendingItem = toInfo;
							StreamInfoTask.TrackLoadListener events = new StreamInfoTask.TrackLoadListener()
								{
									@Override
									public void onTrackInfoLoaded(
										final TrackInfo2 metadata)
									{
										showTrackInfo(toInfo, metadata, null);
									}

									@Override
									public void onError(String url, int code)
									{
										// Remembers the failing uri so the next info request for
										// that stream skips the network and shows empty info.
										lastHtml = url;
									}
								};
							StreamInfoTask task = new StreamInfoTask(events);
							pendingTask = task;
							task.execute(toInfo.uri);
						}
						else
						{
							showTrackInfo(toInfo, TrackInfo2.empty(), null);
						}
					}
					else
					{
						pendingItem = toInfo;
						TrackInfoCallback events = new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(
									final TrackInfo info)
								{
									showTrackInfo(toInfo, TrackInfo2.empty(), info);
								}
							};
						if (toInfo.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(events);
							pendingTask = task;
							try
							{
								String path = toInfo.uri;
								// A non-empty playlist folder is prefixed to the asset path. For
								// example, folder "music" and uri "a.mp3" open "music/a.mp3".
								if ((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false))
								{
									path = playlist.folder + "/" + path;
								}
									
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												showTrackInfo(toInfo, TrackInfo2.empty(), null);
											}
										});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(events);
							pendingTask = task;
							task.execute(toInfo.uri);
						}
					}
				}
				else
				{
					// Nothing is left to fetch, for example after a cancel, so the progress dialog
					// is removed on the next message.
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
					}
				}
			break;
		}
	}

	// A file's tags, when given, fill the artist, album and year.
	private void showTrackInfo(final AudioItem toInfo,
		final TrackInfo2 metadata, final TrackInfo tags)
	{
		// Clearing these first means a late cancel of the progress dialog finds no task and does
		// nothing more.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						String shoutcast = "";
						String title = "";
						// empty() is compared by identity, so only the shared empty instance
						// counts as "no stream data".
						if ((metadata != null) && (metadata != TrackInfo2.empty()))
						{
							String crlf = System.getProperty("line.separator");  
							// With a song title, the dialog title becomes the item title, two line
							// separators, then the song title. For example "Station" and "Song"
							// give "Station", a blank line, then "Song". Without a song title it
							// stays the item title.
							title = (metadata.getSongTitle()
								.length() > 0) ? toInfo.title
								+ crlf + crlf + metadata.getSongTitle() : toInfo.title;
							// Five lines are built: online if status is non-zero and offline
							// otherwise, then current/unique listeners, peak, maximum and bitrate.
							shoutcast = getString(
								(metadata.status != 0) ? R.string.metadata_status_online
									: R.string.metadata_status_offline)
									+ crlf
									+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
									+ crlf
									+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
									+ crlf
									+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
									+ crlf
									+ getString(
										R.string.metadata_bitrate,
										metadata.bitrate);
						}
						else
						{
							title = toInfo.title;
							shoutcast = "";
						}
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = (tags != null) ? tags.artist : "";
						trackInfoAlbum = (tags != null) ? tags.album : "";
						trackInfoYear = (tags != null) ? tags.year : "";
						trackInfoDescription = toInfo.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(2);
						isNewHtml(toInfo.uri);
					}
				});
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist position. An item id of -1,
	 * or an unknown group, goes to super. Every known group returns true even when its guard stops
	 * it from acting.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int messageId;
		int id = item.getItemId();
		if (id != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Group 6 is track info. It stores the item and shows progress dialog 3, whose
				// prepare step starts the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem toInfo = playlist.getItem(id);
						if (toInfo != null)
						{
							pendingItem = toInfo;
							showDialog(3);
						}
					}
				break;

				// Groups 1 to 3 set a ringtone, notification or alarm sound. On API 23+ the
				// write-settings permission is needed first, and handleSoundPermission then checks
				// storage permission.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(1, id);
						}
						else
						{
							requestWriteSettingsPermission(1, id);
						}
					}
				break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(2, id);
						}
						else
						{
							requestWriteSettingsPermission(2, id);
						}
					}
				break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(3, id);
						}
						else
						{
							requestWriteSettingsPermission(3, id);
						}
					}
				break;

				case 4:
					if (shareAllowed)
					{
						Intent share = null;
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(id);
							if (ai != null)
							{
								// Uses the same formatting as the share action. An empty result
								// falls back to the station name.
								String title = buildNowPlayingText(ai);
								if (title.length() == 0)
								{
									title = getString(R.string.listening_to,
										StationNames.getName(this,stationId));
								}

								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this,messageId,Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							messageId = R.string.error_no_playlist;
							Toast.makeText(this,messageId,Toast.LENGTH_LONG).show();
						}
						if (share != null)
						{
							startActivity(share);
						}
					}
				break;

				// Group 11 downloads a non-live downloadable track and then plays it. An
				// AudioService play intent is wrapped in a PendingIntent, together with a nested
				// PendingIntent that reloads the playlist json. The cache service fires them when
				// the download completes.
				case 11:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						if ((ai != null) && (ai.isDownloadable())
							&& (ai.type.isLiveStream() == false))
						{
							// A fresh request code per PendingIntent stops one from being matched
							// to an earlier one. Intents that differ only in extras count as
							// equal, and flag 0 would otherwise reuse the earlier track's extras.
							int requestCode = IdGenerator.next();
							
							Playlist playlistRef = playlist;
							String title = ai.title;
							Intent play = new Intent(
								"com.elnovan.montreal.audio.action.PLAY", null,
								Radio177356.this, AudioService.class);
							play.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", id);
							play.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
							if (playlistRef != null)
							{
								play.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID",
									playlistRef.id);
							}
							play.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX",
								Radio177356_PlaylistManager.getActionPrefix());
							if ((title != null) && (title.isEmpty() == false))
							{
								play.putExtra("com.elnovan.montreal.extra.TITLE", title);
							}
							Intent load = Radio177356_PlaylistManager.createLoadIntent(this,"Radio177356_playlist.json");
							play.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),load,0));
							
							PendingIntent pi = PendingIntent.getService(this,
								requestCode, play, 0);
							if (pi != null)
							{
								if (cacheService != null)
								{
									cacheService.download(ai.uri, false, true, pi);
								}
								else
								{
									// When the cache service is not bound, the same download with
									// autoplay is requested through an intent to
									// AudioCacheService.
									play = new Intent(
										"com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									play.putExtra("com.elnovan.montreal.extra.FROM_URI",
										ai.uri);
									play.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
										true);
									play.putExtra(
										"com.elnovan.montreal.extra.AUTOPLAY_INTENT",
										pi);
									startService(play);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								messageId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageId,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				break;

				// Group 12 only downloads the file, with autoplay false. It uses the bound service
				// or the intent fallback.
				case 12:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						if ((ai != null) && (ai.isDownloadable())
							&& (ai.type.isLiveStream() == false))
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(ai.uri);
							}
							else
							{
								Intent pds = new Intent(
									"com.elnovan.montreal.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								pds.putExtra("com.elnovan.montreal.extra.FROM_URI",
									ai.uri);
								pds.putExtra("com.elnovan.montreal.extra.AUTOPLAY",
									false);
								startService(pds);
							}
						}
					}
				break;

				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem ai = playlist.getItem(id);
						if (ai != null)
						{
							cacheService.cancelDownload(ai.uri);
						}
					}
				break;

				case 14:
				case 15:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				break;

				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track. Autoplay is turned off first.
				case 16:
					if ((audioService != null) && (playlist != null)
						&& ((playlist.isSameAs(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(id))))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pause = new Intent(
							audioService.getPauseAction(), null,
							Radio177356.this, audioService.getClass());
						startService(pause);
					}
				break;

				case 17:
					if ((audioService != null) && (playlist != null)
						&& ((playlist.isSameAs(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(id))))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(),
							null, Radio177356.this, audioService.getClass());
						startService(stop);
					}
				break;

				// Resetting progress on the service's current track also resets playback. For any
				// other track, only the cached progress is zeroed, and only when the cache service
				// is bound.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean notify = false;
						if (((playlist.isSameAs(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(id))))
						{

							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null)
							{
								cacheService.setItemProgress(
									playlist.getUri(id), 0);
							}
							notify = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(
								playlist.getUri(id), 0);
							notify = true;
						}
						if (notify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;

				// Deletes the cached file through the bound service or through a DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						if (ai != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(ai.uri);
							}
							else
							{
								Intent pds = new Intent(
									"com.elnovan.montreal.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								pds.putExtra("com.elnovan.montreal.extra.FROM_URI",
									ai.uri);
								startService(pds);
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
	 * Adds entries only for a valid position. Track info is offered whenever the item exists, and
	 * the ringtone entry also requires a telephony-capable device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem ai = playlist.getItem(position);
				if (ai != null)
				{
					menu.setHeaderTitle(ai.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneAllowed) && (hasTelephony()))
				{
					menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed)
				{
					menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed)
				{
					menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1 to 3 back to ringtone, notification or alarm. With storage permission already
	 * granted it applies the sound immediately and clears the pending pair.
	 */
	private void handleSoundPermission(int type, int position)
	{
		pendingSoundType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// A rationale dialog precedes the request when the system asks for one. Negative,
				// cancel or any other button drops the pending choice.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
							int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingSoundType = -1;
									pendingPosition = -1;
								break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio177356.this,
										new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
								break;

								default:
									pendingSoundType = -1;
									pendingPosition = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface cancel)
						{
							pendingSoundType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent load = new Intent(
			"com.elnovan.montreal.Radio177356.PlaylistManager.action.LOAD", null,
			Radio177356.this, Radio177356_PlaylistManager.class);
		load.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
			"Radio177356_playlist.json");
		load.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The same listener serves both buttons, so it must switch on the button id it receives.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * For expandable playlists, an EXPANDED status triggers a fresh expansion. A SAVED status
	 * reloads from file with a one-day maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status =
				Radio177356_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll row. It then performs any pending autoplay once the service is known.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,R.layout.audio_list_row_radio177356));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null)
		{
			if (audioService != null)
			{
				// An explicit track wins over autoPlayPending. Play starts only if the service is
				// stopped, or paused on a different playlist. For example, a service paused on
				// this same playlist keeps its paused track. With no service yet, the flags are
				// left for onServiceConnected.
				if (pendingAutoPlayTrack >= 0)
				{
					boolean isCurrent =
						playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (isCurrent == false)))
					{
						playTrackAt(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean isCurrent =
						playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (isCurrent == false)))
					{
						playTrackAt(0);
					}
				}
				else
				{
					// Neither kind of autoplay is pending, so there is nothing to clear.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it survives until the view
	 * can show it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the local cursor and reads the track from the adapter, then sends PLAY with the index.
	 * Nothing is sent without a bound service or a track at that index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
		{
			track = (AudioItem) adapter.getItem(index);
		}
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio177356.this, audioService.getClass());
				intent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi fetch the new now-playing text,
				// because it sets the title only when this field is null.
				trackTitleView = null;

				// If not bound, the play intent itself is used to bind. onServiceConnected then
				// refreshes the UI.
				if (!audioBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Reads from the activity's own preferences, defaulting to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			int index =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A stored preference wins; valueOf throws if the stored name is not a ShuffleMode constant.
	 * Otherwise the local playlist's mode is used, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the local playlist and preferences, in that order. Menu
	 * callers pass a null message, so no toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
		String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * The service's playlist object is updated separately because it may be a different instance
	 * from the local one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
		String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (audioService != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				currentPlaylist.shuffleMode = mode;
			}
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. When a track is loaded it shows
	 * the position and, while playing, schedules progressTicker one second out.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && (isPlayingThisPlaylist()))
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * With -1 the text colour comes from the toolbar theme attribute, if that is set. Otherwise
	 * the swatch title colour is used. The same colour tints the play, pause and stop icons and
	 * the title and time text.
	 */
	private void applyToolbarColors(int titleColor)
	{
		if (titleColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context cx = ThemeUtils.obtainTheme(this,toolbarTheme);
				toolbarTextColor = ThemeUtils.getTextColor(cx);
			}
		}
		else
		{
			toolbarTextColor = titleColor;
		}
		toolbarAccentColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context cx = ThemeUtils.obtainTheme(this,toolbarTheme);
			toolbarAccentColor = ThemeUtils.getAccentColor(cx,toolbarTextColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor,PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor,PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gives the manager a skeleton playlist carrying the id and modes, plus the resource ids of
	 * the four track arrays. It asks the manager to save after expanding and shows the spinner.
	 * The spinner is hidden by PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent(
			"com.elnovan.montreal.Radio177356.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio177356_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.id = "Radio177356/radio_playlist_629644_504518_177356";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
		builder.className = getClass().getName();
		Radio177356_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio177356_track_files);
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio177356_track_titles);
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio177356_track_descriptions);
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio177356_track_types);
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
			"Radio177356_playlist.json");
		expand.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshMenu();
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so
	 * setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.elnovan.montreal.Radio177356.PlaylistManager.action.SAVE", null,
			Radio177356.this, Radio177356_PlaylistManager.class);
		save.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME",
			"Radio177356_playlist.json");
		Radio177356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service already plays a list other than this activity's current one, the new list
		// is adopted only when it is the same playlist. This keeps an unrelated playback from
		// being replaced.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}
					// The service's index is trusted only if the item at that index is the item
					// actually playing. Otherwise the playing item is searched in the new list,
					// first as an item and then by uri. For example, an item that moved from row 3
					// to row 5 gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()) == false))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever the service has a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * While playing, it reschedules itself every 1000 ms on the seek bar, or on the time view when
	 * there is no seek bar. It stops rescheduling once playback stops. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(
							TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTimeText(
							TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect the cache service switches to the shared cache file and then makes sure this
	 * screen's own cache file is loaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.ensureLoaded("Radio177356_cache.dat");
		}
	};
	/**
	 * After binding, the UI is refreshed, and a paused player starts the time blink. The service
	 * then adopts the playlists. An empty service list receives this activity's playlist. An equal
	 * one is adopted as the activity's own instance, so both sides share one object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = 
						(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}
				// Same autoplay rule as refreshPlaylistView. Both pending flags are cleared either
				// way, so autoplay happens at most once per launch.
				if (pendingAutoPlayTrack >= 0)
				{
					boolean isCurrent =
						playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (isCurrent == false)))
					{
						playTrackAt(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean isCurrent =
						playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (isCurrent == false)))
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible, making the time blink
	 * while paused.
	 */
	private BlinkController blinkTimer =
		new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(
						(timeBlinkState) ? View.VISIBLE : View.INVISIBLE);
					timeBlinkState = !timeBlinkState;
				}
			}
		});

	/**
	 * Stops the blink and leaves the time visible, so a tick cannot leave it hidden.
	 */
	private void showCurrentTime()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One shared file holds shuffle and repeat modes. The list position lives separately in the
	 * activity's own preferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.elnovan.montreal.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service's playlist is the same as this screen's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null)
			&& (playlist.isSameAs(audioService.getPlaylist()));
	}



	/**
	 * Exactly one of play and pause is shown. Pause appears only when playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = (playing) && (isPlayingThisPlaylist());
		if (playButton == null)
		{	
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Below API 23 no runtime write-settings permission exists, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean okay = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			okay = Settings.System.canWrite(this);
		}
		return okay;
	}

	/**
	 * Opens the system write-settings screen for this package. onActivityResult resumes the
	 * pending sound choice under request code 50.
	 */
	private void requestWriteSettingsPermission(final int type,
		int position)
	{
		pendingSoundType = type;
		pendingPosition = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingPosition = -1;
						break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent settings =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settings.setData(
								Uri.parse("package:com.elnovan.montreal"));
							startActivityForResult(settings, 50);
						break;

						default:
							pendingSoundType = -1;
							pendingPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface cancel)
				{
					pendingSoundType = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Null counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && (html.equals(lastHtml) == false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		switch (requestCode)
		{
			// If the permission was granted, the stored choice re-enters handleSoundPermission,
			// which goes on to the storage permission. Otherwise the choice is dropped.
			case 50:
				if (canWriteSettings())
				{
					if ((pendingSoundType != -1) && (pendingPosition != -1))
					{
						handleSoundPermission(pendingSoundType,
							pendingPosition);
					}
				}
				else
				{
					pendingSoundType = -1;
					pendingPosition = -1;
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound types used as request codes. The pending pair is cleared
		// afterwards, whether or not permission was granted.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition,
						RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case 2:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case 3:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingPosition = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean menuAdded = super.onPrepareOptionsMenu(menu);
		return menuAdded;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and a ringtone is only set on a telephony device. It then
	 * hands the item, folder and type to SetRingtoneService. Each failed check shows its own
	 * toast.
	 */
	private void setAsSound(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem ai = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (ai != null)
				{
					if (ai.type.isLiveStream() == false)
					{
						if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent sound = new Intent(this, SetRingtoneService.class);
							sound.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", ai);
							sound.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							sound.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
							startService(sound);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything other than alarm, notification or ringtone.
	 */
	private String getSoundTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
			break;

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
			break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		return (manager == null)
			|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
	}

	/**
	 * A title with details becomes "title (artist, album, year)", omitting empty parts. For
	 * example "Song", "A" and "1999" give "Song (A, 1999)". Remote items append " " and the uri.
	 * Without a title the uri alone is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist =
					(artist != null) && (artist.length() > 0);
				boolean hasAlbum =
					(album != null) && (album.length() > 0);
				boolean hasYear =
					(year != null) && (year.length() > 0);
				if ((hasArtist || hasAlbum || hasYear))
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist + ((hasAlbum) ? ", " + album : "")
							+ ((hasYear) ? ", " + year : "");
					}
					else if (hasAlbum)
					{
						details += album + ((hasYear) ? ", " + year : "");
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote())
				{
					text = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}
		text = getString(R.string.listening_to,text);
		return text;
	}



	/**
	 * Without a menu item yet, the request is only recorded and applied later by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshMenu()
	{
		if (refreshMenuItem == null)
		{
			refreshShowing = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshShowing = false;
		}
	}

	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshShowing = false;
	}

	public class AudioCacheServiceReceiver	extends BroadcastReceiver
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
			if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
				;
			}
			else if ("com.elnovan.montreal.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}

	/**
	 * The activity field must be set before execute, since doInBackground and onPostExecute
	 * dereference it. The list is redrawn only when the task was not cancelled and reported
	 * changes.
	 */
	final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio177356 activity;

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if ((isCancelled() == false) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			// Reconciles each playlist item with the cache. A kept or downloaded item stays
			// downloaded only if its file exists. The
			// return value tells onPostExecute whether to refresh the list.
			boolean dirty = false;
			Playlist playlistRef = activity.playlist;
			if ((playlistRef != null) && (activity.cacheService != null))
			{
				// Queued items are started only on a mobile connection.
				boolean isOnMobile = NetworkState.isMobileConnected();
				if (activity.audioService != null)
				{
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = (playlistIsPlaying)
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Cancellation is checked once per item, so a cancel stops the scan at the
						// next item.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem ci = activity.cacheService.getItem(url);
								// An item flagged as downloaded whose file is missing is marked
								// not downloaded. A DOWNLOADED state is confirmed or reset to NONE
								// depending on whether the file exists.
								if (ci.downloaded)
								{
									boolean fileOkay = false;
									if (activity.cacheService != null)
									{
										if ((ci.fileName != null) && (ci.fileName.length() > 0))
										{
											File f = new File(activity.cacheService.getFilePath(ci.fileName));
											if (f.exists())
											{
												fileOkay = true;
											}
										}
									}
									if (fileOkay == false)
									{
										activity.cacheService.setItemDownloaded(url,false);
										dirty = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileOkay = false;
									if (activity.cacheService != null)
									{
										if ((ci.fileName != null) && (ci.fileName.length() > 0))
										{
											File f = new File(activity.cacheService.getFilePath(ci.fileName));
											if (f.exists())
											{
												fileOkay = true;
											}
										}
									}
									if (fileOkay)
									{
										activity.cacheService.setItemDownloaded(url,true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState state = ci.state;
								if ((isOnMobile) && (state == CacheItem.CacheState.QUEUED))
								{		
									if ((item.isDownloadable()) && (item.type.isLiveStream() == false))
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if ((playlistIsPlaying == false) || (isCurrent == false))
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track is stamped STREAMING, PLAYING or PAUSED from the
							// live service state, so the rows reflect playback.
							if ((playlistIsPlaying) && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only file existence is reconciled. Unchanged items
					// skip the dirty flag through continue.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem ci = activity.cacheService.getItem(url);
								if (ci.downloaded)
								{
									boolean fileOkay = false;
									if (activity.cacheService != null)
									{
										if ((ci.fileName != null) && (ci.fileName.length() > 0))
										{
											File f = new File(activity.cacheService.getFilePath(ci.fileName));
											if (f.exists())
											{
												fileOkay = true;
											}
										}
									}
									if (fileOkay)
									{
										continue;
									}
									activity.cacheService.setItemDownloaded(url,false);
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileOkay = false;
									if (activity.cacheService != null)
									{
										if ((ci.fileName != null) && (ci.fileName.length() > 0))
										{
											File f = new File(activity.cacheService.getFilePath(ci.fileName));
											if (f.exists())
											{
												fileOkay = true;
											}
										}
									}
									if (fileOkay)
									{
										activity.cacheService.setItemDownloaded(url,true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else continue;
								dirty = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return dirty;
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the buttons, time and blink and redraws the rows. valueOf throws if the state extra is
	 * missing or unknown.
	 */
	public class AudioServiceReceiver
					extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}
			if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
				intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;

					// Stopping blanks the title unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTime();
						if ((statusText != null)
							&& (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
					break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
					break;

					// Paused keeps the position and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elnovan.montreal.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.elnovan.montreal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setCurrentTimeText(
						TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
						"com.elnovan.montreal.extra.SEEK_POSITION", 0);
					setCurrentTimeText(
						TimeFormatter.format(position));
				}
			}
			else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder. Non-empty text received while
				// stopped is blanked, unless the title already shows the placeholder.
				String text = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null)
					&& (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null)
					&& (statusText.equals(getString(R.string.no_track)) == false))
				{
					text ="";
				}

				setTrackTitle(text);
			}
			else if ("com.elnovan.montreal.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.elnovan.montreal.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, reapply the stored modes, sync it
	 * to the service and redraw. NOT_LOADED falls back to expanding. ERROR only hides the spinner
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver
					extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isCurrent = true;
				// isCurrent is computed against the old playlist before it is replaced. It is
				// false when there is no service or when the service plays another list, and true
				// when the service has no list at all.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
					&& (audioService.getPlaylist().isSameAs(playlist) == false)))
				{
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist load = Radio177356_PlaylistManager.getCurrentPlaylist();
				if (load != null)
				{
					playlist = load;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A freshly loaded playlist is saved back through the manager. The expanded
					// path skips this because the expand request already asked the manager to
					// save.
					savePlaylist();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrent = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
					&& (audioService.getPlaylist().isSameAs(playlist) == false)))
				{
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio177356_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			
			}
			else if ("com.elnovan.montreal.Radio177356.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String result = intent.getStringExtra(
					"com.elnovan.montreal.PlaylistManager.extra.STATUS");
				if (result != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshMenu();
						break;

						default:
						break;
					}
				}
			}
		}
	}
}
