/*
 * Runs a radio screen that shows a playlist in a RecyclerView, plays it through a bound
 * AudioService and downloads items through a bound AudioCacheService. The playlist is built in one
 * of two ways. If the resource arrays can be used directly, onCreate builds it at once. Otherwise
 * Radio177352_PlaylistManager loads, expands and saves it in the background and reports back
 * through local broadcasts. onStart binds both services and registers three receivers, and onStop
 * undoes each of those steps, so the two methods must stay paired. The fields playlist,
 * audioService and cacheService are shared by menu handlers, dialogs and receivers, and binding
 * finishes asynchronously, so any of them may still be null when a handler runs. Context-menu
 * entries carry the row position as the item id and an action code as the group id.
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

public class Radio177352 extends AndromoActivity
	                   implements 
	                   	      View.OnClickListener, 
	                   	      PlaylistAdapter.ItemClickListener,
	                   	      PlaylistAdapter.ItemContextMenuListener
{
    private static boolean       defaultEnabled =  true;
    /**
     * Shared by every instance of this screen. isParentReachable returns its check of this
     * activity against "material".
     */
    private static ActivityThemeChecker activityChecker = new ActivityThemeChecker();

    /**
     * Background color of the music control bar. It is only set from a toolbar swatch whose
     * background is not opaque white, and it stays 0 until then.
     */
    private int                  toolbarColor;

	/**
	 * File name that the playlist manager loads from and saves to. loadPlaylist, savePlaylist,
	 * expandPlaylist and the reload intent built for download-and-play all pass this same name.
	 */
	private static final String  PLAYLIST_FILENAME = "Radio177352_playlist.json"; 
	/**
	 * Id given to every playlist this screen builds through PlaylistExpander, both in onCreate and
	 * in expandPlaylist.
	 */
	private static final String  PLAYLIST_STORAGE_KEY = "Radio177352/radio_playlist_629644_504518_177352";

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the stop handlers
	 * compare it with R.string.no_track to decide whether to blank the title.
	 */
	private String               statusText;
	/**
	 * Assigned when the audio binding connects and cleared only in onDestroy. It is null before
	 * the first connection, so every caller has to handle null.
	 */
	private AudioService         audioService;
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * True between the cache connection's connect callback and its disconnect callback or onStop.
	 * onStop unbinds only when this is set.
	 */
	private boolean              cacheBound;
	private AudioCacheService    cacheService;
	
	/**
	 * Local receivers created in onStart and unregistered and nulled in onStop. The null check in
	 * onStart is what keeps them from being registered twice.
	 */
	private SetRingtoneReceiver  ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Background pass that brings the cache states in line with the files on disk. onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask        cacheTask;
		    
    /**
     * Root view of the track info dialog's layout. onCreateDialog inflates it for id 2, and
     * onPrepareDialog and onSaveInstanceState read it.
     */
    private View                 trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved on recreation and applied again
     * after the description has been filled in, and showTrackInfo resets it to 0 for each new
     * item.
     */
    int    				         trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, and they are carried across
     * recreation so that a dialog that was open can be filled again.
     */
    String 						 trackTitle;
    String 						 trackAlbum;
    String 						 trackArtist;
    String 						 trackYear;
    String 						 trackShoutcast;
    String 						 trackDescription;
    /**
     * Item whose details are being fetched. When it is non-null, preparing dialog 3 starts a
     * lookup for it. It is saved as a Parcelable so that a lookup interrupted by recreation starts
     * again.
     */
    AudioItem                    pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or when the
     * activity is destroyed.
     */
    TrackInfoTask                infoTask;
    /**
     * URL of the last stream whose lookup reported an error, so that isNewHtml skips a second
     * lookup of the same URL. It is volatile because the lookup's error callback writes it while
     * onPrepareDialog reads it.
     */
    volatile String              lastBadHtml;
    
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean              playlistExpandable;
    /**
     * Requests that track 0 start once both the service and the list are available. It is true
     * only on a fresh launch that did not come from a notification, and it is cleared after the
     * first attempt.
     */
    private boolean              autoPlayOnConnect;
    /**
     * Set while a configuration change is retaining state and cleared again in onPause.
     */
    private boolean              retainingConfig;
    
    protected RecyclerView       recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item. It is kept only when needRefreshAction is true and is null until the
	 * options menu has been built.
	 */
	private MenuItem             refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation.
     */
    private boolean              startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean              needRefreshAction;
    
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it.
     * onCreate also reads it to ask for a fresh load instead of a cached one.
     */
    boolean                      showingTrackInfo;
    private Playlist             playlist;
    private CacheBinding         cacheRequest;
    /**
     * Optional seek bar. It is only looked up when a Stopped state arrives, and onStop clears it.
     * While it is null, the progress code updates only the time text.
     */
    private SeekBar              seekBar;
    private TextView             currentTimeView;
    private TextView             trackTitleView;
    private ImageButton          playButton;
    private ImageButton          pauseButton;
    private ImageButton          stopButton;
    
    /**
     * Stays -1 until onCreate reads it from StationNames. Share texts use the station's name when
     * a track gives them nothing to share.
     */
    int                          stationId;
	/**
	 * This field and the next remember a pending sound action across the permission dialogs and
	 * the write-settings screen. The action codes are 1 for ringtone, 2 for notification and 3 for
	 * alarm, paired with a list position. The value -1 in both fields means nothing is pending.
	 */
	private int                  pendingRequestCode;
	private int                  pendingItemIndex;
    private PlayerType           playerMode;
    /**
     * A single Toast reused by showToast, so a second message replaces the text of the first.
     */
    private Toast                toast;
    /**
     * Tints for the control icons and texts, recomputed by applyToolbarColor from the toolbar
     * theme or from the swatch.
     */
    private int                  primaryColor;
    private int                  secondaryColor;
    /**
     * serviceBound reflects a live connection. serviceBindRequested stops onStart from binding
     * again while an earlier bind is still pending, and onStop resets both after unbinding.
     */
    private boolean              serviceBound;
    private boolean              serviceBindRequested;
    
    /**
     * These flags decide which context-menu sound and share entries are offered, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean              ringtoneEnabled;
    private boolean              notificationEnabled;
    private boolean              alarmEnabled;
    private boolean              shareEnabled;
    
    /**
     * Decides whether the share action is pinned in the toolbar or removed from the options menu.
     */
    private boolean              showShareAction;
    
    /**
     * Visibility flag toggled by the blink runnable, which makes the elapsed-time text flash while
     * playback is paused.
     */
    private boolean              blinkVisible;
	/**
	 * Created in the constructor. It is used to post dialog work so that it runs after the current
	 * callback has returned.
	 */
	private final Handler        handler;
	private int                  displayRotation;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed
	 * once, by whichever of onServiceConnected and refreshTrackList first finds both the service
	 * and the list present.
	 */
	private int                  autoPlayTrack;

	/**
	 * Connection to AudioService. On connect, the activity either adopts the service's list when
	 * it is the same list or gives its own list to a service that has none. After that it carries
	 * out any pending auto-play.
	 */
	private ServiceConnection    audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder wraps a reference to the service. The checks below allow for audioService
			// being null even after this assignment.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// Reconnecting to a paused playback of this list starts the time display flashing
			// again.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the lists are the same, the activity takes the service's instance so
					// that it sees the service's current index and state, and it passes that
					// instance to the adapter.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every hand-off to the service in this class sets playerType to 3, which
						// is the same value the play intents carry as PLAYER_TYPE.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service holds no list, or an empty one, so it receives this one with
					// auto-play turned off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent takes priority over the generic
				// auto-play. Both flags are consumed here, so refreshTrackList will not start
				// playback a second time.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					// && binds tighter than ||. Playback therefore starts when the service is
					// stopped, or when it is paused on a different list. For example, a stopped
					// service plays the track, while a service paused on this same list is left
					// paused.
					if (audioService.isStopped() || audioService.isPaused() && !sameList)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
					return;
				}

				if (autoPlayOnConnect)
				{
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList)
					{
						playTrack(0);
					}
					autoPlayOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection    cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Once this is set, the context-menu download actions call the service directly
			// instead of sending start commands.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current cache name is set first, and then the service is asked to make sure this
			// screen's own cache file is loaded.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.ensureLoaded("Radio177352_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheRequest is only ever cleared, here.
			cacheRequest = null;
		}
	};

    private BlinkController      blinkTimer;

	// Refreshes the seek bar and the elapsed time once a second while playing
	private Runnable             progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The updater reschedules itself one second later only while the service is playing,
			// so a pause or a stop ends the loop without any cancel call. A position of -1 shows
			// as 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar only the time text changes. By this point setTimeText has
				// already tried to look up currentTimeView, and rescheduling posts on that view.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	public Radio177352()
	{
		// Runs before onCreate. The blink controller is created here so that it already exists
		// when the service connection or a Paused broadcast starts it.
		super();
		
		stationId = -1;
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		playerMode = PlayerType.STREAM;
		toast = null;
		primaryColor = 0xdfffffff;
		secondaryColor = 0xdfffffff;
		
		serviceBound = false;
		serviceBindRequested = false;

		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		// Sharing is the only context action enabled by default. The ringtone, notification and
		// alarm entries stay hidden and ignored while their flags are false.
		shareEnabled = true;
		
	 	// The options menu
	 	showShareAction = true;
	 		 	
	 	blinkVisible = false;
		handler = new Handler();
		// Each tick shows or hides the elapsed-time view according to blinkVisible and then flips
		// the flag. blinkVisible starts false, so the first tick hides the text and the second one
		// shows it again.
		blinkTimer = new BlinkController(new Runnable()
											 {
											 	 @Override
											 	 public final void run()
											 	 {
											 	 	if (currentTimeView != null)
											 	 	{
											 		    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
											 		    blinkVisible = !blinkVisible;
											 	    }
											 	 }
											 });
		
		// -1 means the display rotation has not been read yet. onCreate replaces it with the
		// current rotation when a display is available.
		displayRotation = -1;
		autoPlayTrack = -1;
	}
	
	@Override
	public final void onItemClick(int position)
    {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other
		// position starts that row playing.
		if (position < 0)
			return;
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the list produce no menu. For a valid row, the group id encodes the
		// action and the item id encodes the row. For example, choosing share on row 5 arrives in
		// onContextItemSelected as group 4, item 5.
		if (playlist == null || playlist.isValidIndex(position) == false)
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
		    menu.setHeaderTitle(item.title);
		    
		    // The info entry (group 6) is only added when the row holds an item. An empty slot
		    // gets a generic header instead.
		    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// A ringtone can only be offered when the flag is set and the device has a phone radio.
		if (ringtoneEnabled && hasTelephony())
		{
		    int type = 1;
		    menu.add(type, position, 0, R.string.audio_context_menu_ringtone);
		}
			    
		if (notificationEnabled)
		{
		    int type = 2;
		    menu.add(type, position, 0, R.string.audio_context_menu_notification_sound);
		}
			    
		if (alarmEnabled)
		{
		    int type = 3;
		    menu.add(type, position, 0, R.string.audio_context_menu_alarm_sound);
		}
	
		if (shareEnabled)
		{
		    int type = 4;
		    menu.add(type, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Request 50 comes back from the system write-settings screen that requestWriteSettings
	    // opened. The grant is checked again because the user may return without granting it. A
	    // pending action resumes only when both pending values are set; otherwise the pending
	    // state is cleared.
	    if (requestCode == 50)
	    {
	        if (canWriteSettings())
	        {
	            if (pendingRequestCode != -1 && pendingItemIndex != -1)
	    		{
		    	    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
		    	}
	        }
	        else
		    {
		    	pendingRequestCode = -1;
		    	pendingItemIndex = -1;
		    }
	    }
	    
	    // Results for any other request code are left to the superclass.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics()
    {
	    return getString(R.string.Radio177352_activity_title);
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
		// The parent activities are listed in a string-array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
	@Override
    protected boolean isParentReachable()
    {
	    // Whether the parent can be navigated to depends on the shared checker's result for
	    // "material".
	    return activityChecker.check(this, "material");
    }

	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int viewId = view.getId();
			
		// Play gives the service this screen's list first, so that the request applies to it. It
		// starts the list's current index, or 0 when there is no list.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
			    audioService.setPlaylist(playlist);
	            audioService.playerType = 3;

	            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
				startService(playIntent);
	
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service holds this list, the service moves to the previous track. Otherwise
			// only the local current index moves and the rows redraw, and nothing starts playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// Same as previous, but forward, and the local list is told that the move was
				// MANUAL.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so this click turns shuffle off.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current value
			// from preferences rather than from the playlist. Enum valueOf throws
			// IllegalArgumentException if the stored name matches no constant.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position set in onCreateItemContextMenu. An id of -1 marks
		// entries not made there, and those go to the superclass.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);
				
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
		    case 1: // ringtone
		    	// A disabled action still returns true, so the selection is consumed without doing
		    	// anything.
		    	if (this.ringtoneEnabled == false)
		    		return true;
		    	
		    	// On Android 6.0 and later, changing system sounds needs the write-settings grant.
		    	// Without it the user is first sent to the settings screen, and the action resumes
		    	// in onActivityResult.
		    	if (canWriteSettings())
		    	{
		    		setRingtoneWithPermission(1, position);
		    	}
		    	else
		    	{
		    		requestWriteSettings(1, position);
		    	}
		    	
		        break;
				
		    case 2: // notification sound
		    	if (this.notificationEnabled == false)
		    		return true;
		    	
		    	if (canWriteSettings())
		    	{
		    		setRingtoneWithPermission(2, position);
		    	}
		    	else
		    	{
		    		requestWriteSettings(2, position);
		    	}
		    	
		        break;
				
		    case 3: // alarm sound
		    	if (this.alarmEnabled == false)
		    		return true;
		    	
		    	if (canWriteSettings())
		    	{
		    		setRingtoneWithPermission(3, position);
		    	}
		    	else
		    	{
		    		requestWriteSettings(3, position);
		    	}
		    	
		        break;
				
			case 4: // share
			{
				if (this.shareEnabled == false)
					return true;
				
				Intent intent = null;

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						String text = buildNowPlayingText(track);
						// If the built text is empty, the share falls back to a "listening to"
						// line that names the station.
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
				
				if (intent != null)
				{
					startActivity(intent);
				}

				break;
			}
			// Skips live streams and items that cannot be downloaded. The play request is wrapped
			// in a PendingIntent that the cache service fires once the download is done. It
			// carries the playlist id, the manager's preference prefix, an optional title and a
			// second PendingIntent that reloads PLAYLIST_FILENAME.
			case 11: // download and play
			{
				if (playlist == null)
					return true;

				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, so the system
					// does not match it with an earlier PendingIntent built from an equal intent.
					int requestCode = IdGenerator.next();
				
					Playlist currentList = this.playlist;
					final String title = track.title;
					Intent playIntent = new Intent("com.elnovan.montreal.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
					if (currentList != null)
					{
						playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_ID", currentList.id);
					}
					String prefPrefix = Radio177352_PlaylistManager.getPrefsName();
					playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_MANAGER_PREFIX", prefPrefix);
					if (title != null && title.isEmpty() == false)
					{
						playIntent.putExtra("com.elnovan.montreal.extra.TITLE", title);
					}
					Intent loadIntent = Radio177352_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					int id = IdGenerator.next();
					PendingIntent loadPendingIntent = PendingIntent.getService(this, id, loadIntent, 0);
					playIntent.putExtra("com.elnovan.montreal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					PendingIntent playPendingIntent = 
						PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						// The bound cache service is used directly when it is present. Otherwise
						// the same download goes out as a start command to AudioCacheService, with
						// the play PendingIntent as its autoplay action.
						if (cacheService != null)
						{
							cacheService.download(track.uri, false, true, playPendingIntent);
						}
						else
						{
							final String url = track.uri;
							Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, 
														getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", url);
							downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", playPendingIntent);
							
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12: // download
			{
				if (this.playlist == null)
					return true;

				AudioItem track = this.playlist.getItem(position);
				if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
				{
					// A plain download without autoplay, routed the same way: a start command when
					// the cache service is not bound, and a direct call when it is.
					if (cacheService == null)
					{
						final String url = track.uri;
						Intent downloadIntent = new Intent("com.elnovan.montreal.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", url);
						downloadIntent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", false);
							
						startService(downloadIntent);
					}
					else
					{
						cacheService.downloadFile(track.uri);
					}
				}
				break;
			}
			case 13: // stop download
			{
				// Cancelling a download needs the bound cache service, so without it the action is
				// consumed and nothing happens.
				if (playlist == null || cacheService == null)
					return true;

				AudioItem track = playlist.getItem(position);
				if (track != null) 
				{
					cacheService.cancelDownload(track.uri);
				}
				break;
			}
			// Both codes simply play the selected row, like a tap on it.
			case 14:
			case 15:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // pause
			{
				// The service is paused only when the row is the current track of a list the same
				// as the service's list. For any other row the action does nothing.
				boolean isCurrent = false;
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist))
				    {
						if (playlist.isCurrentIndex(position))
						{
							isCurrent = true;
						}
				    }
				}
				
				if (isCurrent)
				{
			       audioService.playerType = 3;
			       audioService.setAutoPlay(false);
			       
			       Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			       startService(pauseIntent);
				}
			    break;
			}
			case 17: // stop
			{
				boolean isCurrent = false;
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist))
				    {
						if (playlist.isCurrentIndex(position))
						{
						    isCurrent = true;
						}
				    }
				}
				
				if (isCurrent)
				{
			       audioService.playerType = 3;
			       audioService.setAutoPlay(false);
			       
			       Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			       startService(stopIntent);
				}
			    break;
			}
			case 18: // reset
			{
				// For the current track, the service resets playback and the cached progress is
				// set to zero. For any other row, only the cached progress is zeroed, which needs
				// the cache service. The list redraws only if one of those changes happened.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
					
					boolean changed = false;
					
					if (isCurrent)
					{
				       audioService.playerType = 3;
				       audioService.setAutoPlay(false);
				       
					   audioService.resetPlayback();
				       
					   if (cacheService != null)
					   {
						   cacheService.setItemProgress(playlist.getUri(position), 0);
					   }
					   changed = true;
					}
				    else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19: // delete
			{
				if (playlist == null)
					return true;

				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null)
				{
					// Deletion goes straight to the bound cache service, or otherwise through a
					// DELETE start command carrying the item's URI.
					if (cacheService == null)
					{
						Intent deleteIntent = new Intent("com.elnovan.montreal.AudioCache.action.DELETE", null, 
										getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.elnovan.montreal.extra.FROM_URI", currentItem.uri);
						
						startService(deleteIntent);
					}
					else
					{
						cacheService.deleteCachedFile(currentItem.uri);
					}
				}
				break;
			}
			case 6: // info
			{
		    	if (this.playlist == null)
		    		return true;
		    	
		    	// Stores the item and opens the progress dialog. Preparing that dialog is what
		    	// starts the lookup for pendingItem.
		    	AudioItem selectedItem = this.playlist.getItem(position);
		    	if (selectedItem != null)
		    	{
			        pendingItem = selectedItem;
			        showDialog(3);
		    	}
		        break;
			}
		    default:
		        return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177352_activity_title);

		// Replaces the stub with the radio control bar. NO_ID keeps the id of the inflated root
		// instead of giving it the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if unset and are wired to this activity's onClick.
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
		
		// allocate a recycler and a layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the list's own size, so the RecyclerView can skip remeasuring
		// itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// If there's no station id get it from resources
    	if (stationId == -1)
		{
			stationId = StationNames.getStationId(this);
		}

		boolean showingInfo = false;
		boolean fromNotification = false;

		// Restores the dialog, refresh and status state written by onSaveInstanceState, using the
		// same keys.
		if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An interrupted info lookup also makes the playlist load below skip the cached copy.
			if (pendingItem != null)
				showingInfo = true;
						
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
        }
		
		Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
        	// -1 when the extra is absent, which means no explicit track should start.
        	autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

		// Auto play on connect, unless recreating or started from a notification
        autoPlayOnConnect = (savedInstanceState == null && fromNotification == false);

		// While the manager service is still loading or expanding for an earlier instance, no load
		// is started. Its results arrive later through PlaylistManagerReceiver.
		if (Radio177352_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Load the playlist file if there is one
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177352_track_types, R.array.Radio177352_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean useCache = true;
				if (showingTrackInfo || showingInfo)
				{
					useCache = false;
				}

				// With a visible or pending info dialog the maximum age passed is 0. Otherwise it
				// is one day: 1000*60*60*24 = 86,400,000 ms.
				long maxAgeMillis = (useCache) ? 1000*60*60*24 : 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A list that needs no expansion is built right away from the four resource
				// arrays, using the saved shuffle and repeat modes, and is then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_STORAGE_KEY;
				expander = expander.addTracks(this, R.array.Radio177352_track_files, R.array.Radio177352_track_titles, 
										R.array.Radio177352_track_descriptions, R.array.Radio177352_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();		    
				expander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				expander.repeatMode = repeatMode;
				
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// The playlist manager is still busy; only restore the flags here
			if (savedInstanceState == null)
			{
				// This chained assignment sets both flags to whether the list is expandable,
				// but only on a fresh start. Otherwise the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177352_track_types, R.array.Radio177352_track_files);
			}

			// Resumes the refresh progress indicator for an expansion that is still running.
			if (Radio177352_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
		    displayRotation = display.getRotation();
		}

		// Passing 0xFFFFFFFF tells applyToolbarColor to take the text color from the toolbar theme
		// until a real swatch arrives.
		applyToolbarColor(0xFFFFFFFF);
	}

	@Override
    protected Dialog onCreateDialog(int id)
	{ 
	    Dialog dialog = null;
	    // Id 2 is the track info dialog and id 3 is the progress dialog shown while info loads.
	    // Managed dialogs are created once and then reused, so their content is filled in
	    // onPrepareDialog each time they are shown.
	    switch (id)
	    {
	        case 2: // track information
	    		LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            
	            dialog = new android.support.v7.app.AlertDialog.Builder(this)
	                       .setView(trackInfoView)
	                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                           	 {
	                        	     @Override
	                        	     public final void onClick(DialogInterface dialog, int whichButton)
	                        	     {
	                        	    	 // Clearing the flag here and on cancel stops
	                        	    	 // onSaveInstanceState from marking the dialog as open.
	                        	    	 showingTrackInfo = false;
	                        	     }
	                           	 })
	                       .setOnCancelListener(new DialogInterface.OnCancelListener()
	                           	 {
	                        	     @Override
	                		    	 public final void onCancel(DialogInterface dialog)
	                		    	 {
	                        	     	showingTrackInfo = false;
	                		    	 }
	                           	 })
	                    .create();
	                break;

	        case 3:
	        	ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	        	progress.setMessage(getString(R.string.getting_track_info));
	        	progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
	                          {
	                        	  @Override
	                        	  public final void onCancel(DialogInterface dialog)
	                        	  {
	                        		  // When a lookup is running, cancelling aborts it and forgets
	                        		  // the item. removeDialog then drops the dialog, so the next
	                        		  // info request builds a new one.
	                        		  if (infoTask != null)
	                        		  {
	                        		      infoTask.cancel(true);
	                        		      infoTask = null;
	                        		      pendingItem = null;
	                        		      removeDialog(3);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon, or removed entirely when
		// showShareAction is false.
		if (showShareAction)
		{
        	MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		        if (shareItem != null)
		        {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is true. A progress request that
		// came in before the menu existed is carried out now that refreshItem is known.
		if (needRefreshAction)
		{
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
            	this.showRefreshAction();
            }
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The superclass variant receives the inflater and false as extra arguments.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// A lookup still running is cancelled, so its callbacks stop touching this screen.
		if (infoTask != null)
	    {
	        infoTask.cancel(true);
	        infoTask = null;
	    }
	    pendingItem = null;
	    audioService = null;
	    
	    super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
			    // Each repeat entry is applied only when there is a list, and it makes no toast
			    // because its text is null.
			    if (playlist != null)
			    {
				    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
				break;

			case R.id.repeat_mode_off:
			    if (playlist != null)
			    {
				    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
			    break;

			case R.id.repeat_mode_single:
			    if (playlist != null)
			    {
				    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
			    break;

			case R.id.refresh:
				// Refresh stores the scroll position and then rebuilds the list through the
				// playlist manager, which also turns on refresh progress.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Share now playing
			case R.id.share:
			{
				String text = "";
				
				// The share text prefers the service's now-playing text, unless it reads no_track,
				// and appends the stream URI for remote items. Failing that it uses the current
				// playlist item, and last of all the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				 Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			     setShuffleMode(shuffleMode, null);
				 break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode2, null);
				break;

			case R.id.stop:
				// Stop is sent whenever the service is known. Unlike the other stop paths, this
				// one does not check which list the service holds.
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		
		// Returns true for entries handled here, and lets the superclass try all the others.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback state are stored on every pause, so that
		// restoreListPosition can bring the list back to them.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);
	    if (id == 2)
	    {
	    	// The dialog is filled only when a result is waiting and the view exists. Each section
	    	// (artist, album, year, stream info, description) shows its heading, rule and text
	    	// when the text is non-empty, and otherwise hides all three.
	    	if (showingTrackInfo == false || trackInfoView == null)
	    		return;
	    	
	        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	        if (titleText != null)
	        {
	            titleText.setText((trackTitle != null && trackTitle.length() > 0) ? 
	                       trackTitle : getString(R.string.track_has_no_title));
	        }

	        View    heading = trackInfoView.findViewById(R.id.artist_heading);
	        View    line = trackInfoView.findViewById(R.id.artist_line);
	        TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        if (trackArtist != null && trackArtist.length() > 0)
	        {	
	            if (heading != null)
	            {
	            	heading.setVisibility(View.VISIBLE);
	            }
	            if (line != null)
	            {
	            	line.setVisibility(View.VISIBLE);
	            }
	            if (bodyText != null)
	            {
	            	bodyText.setText(trackArtist);
	            	bodyText.setVisibility(View.VISIBLE);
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
	            if (bodyText != null)
	            {
	            	bodyText.setVisibility(View.GONE);
	            }
	        }

	        heading = trackInfoView.findViewById(R.id.album_heading);
	        line = trackInfoView.findViewById(R.id.album_line);
	        bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
	        if (trackAlbum != null && trackAlbum.length() > 0)
	        {
	            if (heading != null)
	            {
	            	heading.setVisibility(View.VISIBLE);
	            }
	            if (line != null)
	            {
	            	line.setVisibility(View.VISIBLE);
	            }
	            if (bodyText != null)
	            {
	            	bodyText.setText(trackAlbum);
	            	bodyText.setVisibility(View.VISIBLE);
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
	            if (bodyText != null)
	            {
	            	bodyText.setVisibility(View.GONE);
	            }
	        }

	        heading = trackInfoView.findViewById(R.id.year_heading);
	        line = trackInfoView.findViewById(R.id.year_line);
	        bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
	        if (trackYear != null && trackYear.length() > 0)
	        {
	            if (heading != null)
	            {
	            	heading.setVisibility(View.VISIBLE);
	            }
	            if (line != null)
	            {
	            	line.setVisibility(View.VISIBLE);
	            }
	            if (bodyText != null)
	            {
	            	bodyText.setText(trackYear);
	            	bodyText.setVisibility(View.VISIBLE);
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
	            if (bodyText != null)
	            {
	            	bodyText.setVisibility(View.GONE);
	            }
	        }

	        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        line = trackInfoView.findViewById(R.id.shoutcast_line);
	        bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        if (trackShoutcast != null && trackShoutcast.length() > 0)
	        {
	            if (heading != null)
	            {
	            	heading.setVisibility(View.VISIBLE);
	            }
	            if (line != null)
	            {
	            	line.setVisibility(View.VISIBLE);
	            }
	            if (bodyText != null)
	            {
	            	bodyText.setText(trackShoutcast);
	            	bodyText.setVisibility(View.VISIBLE);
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
	            if (bodyText != null)
	            {
	            	bodyText.setVisibility(View.GONE);
	            }
	        }

	        heading = trackInfoView.findViewById(R.id.description_heading);
	        line = trackInfoView.findViewById(R.id.description_line);
	        bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
	        if (trackDescription != null && trackDescription.length() > 0)
	        {
	            if (heading != null)
	            {
	            	heading.setVisibility(View.VISIBLE);
	            }
	            if (line != null)
	            {
	            	line.setVisibility(View.VISIBLE);
	            }
	            if (bodyText != null)
	            {
	            	bodyText.setText(trackDescription);
	            	
		        	bodyText.setVisibility(View.VISIBLE);

		            // The saved offset is applied by posting, so that the scroll happens after the
		            // description has been laid out.
		            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null)
			        {
			        	final ScrollView scrollView2 = scrollView;
			            scrollView.post(new Runnable()
			                                {
			                            	    @Override
			                            	    public final void run()
			                            	    {
			                                	    scrollView2.scrollTo(0, trackInfoScrollY);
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
	            if (bodyText != null)
	            {
	            	bodyText.setVisibility(View.GONE);
	            }
	        }
	    }
	    else if (id == 3)
	    {
	        // Live streams ask StreamInfoTask for server statistics unless their URL has already
	        // failed once. Other items read tags, through AssetInfoTask for bundled assets or
	        // RemoteInfoTask otherwise.
	        final AudioItem item = pendingItem;
	        if (item != null)
	        {
	        	if (item.type.isLiveStream())
	            {
	                if (isNewHtml(item.uri))
	                {
	                	pendingItem = item;
	                	StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener()
	                	{
	                		@Override
	                		public void onTrackInfoLoaded(TrackInfo2 info)
	                		{
	                			showTrackInfo(item, info, null);
	                		}
	                		@Override
	                		public void onError(String url, int code)
	                		{
	                			// The failing URL is remembered, so the next info request for this
	                			// stream opens the dialog without statistics.
	                			lastBadHtml = url;
	                		}
	                	};
	                	StreamInfoTask streamTask = new StreamInfoTask(listener);
	                    infoTask = streamTask;
	                    streamTask.execute(new String[] { item.uri });
	                }
	                else
	                {
	                    // For a URL already known to fail, the dialog opens at once without stream
	                    // statistics.
	                    showTrackInfo(item, TrackInfo2.empty(), null);
	                }
	            }
	            else
	            {
	            	pendingItem = item;
	            	TrackInfoCallback listener = new TrackInfoCallback()
	            	{
	            		@Override
	            		public void onTrackInfo(TrackInfo info)
	            		{
	            			showTrackInfo(item, TrackInfo2.empty(), info);
	            		}
	            	};
	                if (item.isAsset())
	                {
	                	AssetInfoTask assetTask = new AssetInfoTask(listener);
	                    infoTask = assetTask;
	                    try
	                    {
	                        String assetName = item.uri;
	                        String folder = playlist != null ? playlist.folder : null;
	                        if (folder != null && "".equals(folder) == false)
	                        {
	                            // The playlist folder is put in front of the asset name. For
	                            // example, folder "music" and uri "a.mp3" open the asset
	                            // "music/a.mp3".
	                            assetName = folder + "/" + assetName;
	                        }
	                        AssetFileDescriptor afd = getAssets().openFd(assetName);
	                        assetTask.execute(new AssetFileDescriptor[] { afd });
	                    }
	                    catch (IOException e)
	                    {
	                        e.printStackTrace();
	                        infoTask = null;
	                        pendingItem = null;
	    		            if (handler != null)
	    		            {
	    		                handler.post(new Runnable()
	    		                                 {
	    		                	                 @Override
	    		                	                 public final void run()
	    		                	                 {
	    		                         	    	         Radio177352.this.showTrackInfo(item, TrackInfo2.empty(), null);
	    		                         	             }
	    		                                 });
	    		            }
	                    }
	                }
	                else
	                {
	                	RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
	                    infoTask = remoteTask;
	                    remoteTask.execute(new String[] { item.uri });
	                }
	            }
	        }
	        else if (handler != null)
            {
                // With no item to look up, the progress dialog is removed on a later turn of the
                // message loop instead of in the middle of being prepared.
                handler.post(new Runnable()
                                 {
                	                 @Override
                	                 public final void run()
                	                 {
                         	    	     removeDialog(3);
                         	         }
                                 });
            }
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    // The request codes are the menu action codes 1 to 3 that setRingtoneWithPermission
	    // passes. Code 3, alarm, maps to sound type 4, which matches getSoundTypeName.
	    switch (requestCode)
	    {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setSystemSound(pendingItemIndex, 1);
	            }

	            break;

	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setSystemSound(pendingItemIndex, 2);
	            }

	            break;

	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setSystemSound(pendingItemIndex, 4);
	            }

	            break;
	            
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }

	    // The pending action is cleared after any request result, whether granted, denied or
	    // unknown.
	    pendingRequestCode = -1;
	    pendingItemIndex = -1;		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// When an expandable list comes back from the background, it is checked against the
		// manager's status. EXPANDED starts a new expansion, and SAVED reloads a file up to one
		// day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus state = Radio177352_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				long maxAge = 1000*60*60*24; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		
		// Only records the retain; the superclass decides what is kept.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null)
		{
			// The item is written only when a lookup is pending. onCreate reads a missing key back
			// as null.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live only while the dialog is showing. Otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
			
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type comes from PodcastPreferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, once per start. BIND_AUTO_CREATE creates a service if
		// it is not running, and the audio bind uses the START action with player type 3.
		if (serviceBound == false && serviceBindRequested == false)
		{
            serviceBindRequested = true;
			
			Intent startIntent = new Intent("com.elnovan.montreal.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 3);
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app through that manager reach them. Each receiver is created only once and is
		// released in onStop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elnovan.montreal.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET");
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
			IntentFilter filter = new IntentFilter("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
	            broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the title, time and buttons when the service is already bound from an earlier
		// start.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Saves an expandable list unless the manager is already busy saving or expanding.
		if (playlistExpandable && Radio177352_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Undoes what onStart did. Resetting serviceBindRequested lets the next onStart bind
		// again, and the receivers are nulled so they are created afresh.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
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

		// The cached views are dropped so they are looked up again. A null trackTitleView also
		// makes updateNowPlaying fetch the title again.
		trackTitleView = null;
	    seekBar = null;
				
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
		// An opaque white background is treated as having no swatch and leaves the control bar's
		// color alone. The foreground color is applied in either case.
		if (bgColor != 0xFFFFFFFF)
		{
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(fgColor);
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
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote
	 * items, and uses the URI alone when there is no title. For example, title "Song", artist
	 * "Band", year "1999" and no album give "Song (Band, 1999)". The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
		    String title = item.title;
		    if (title != null && title.length() > 0)
		    {
			    String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			    boolean hasAlbum = false;
			    boolean hasArtist = false;
			    boolean hasYear = false;
			    if (album != null && album.length() > 0)
			    {
			    	hasAlbum = true;
			    }
			    if (artist != null && artist.length() > 0)
			    {
			    	hasArtist = true;
			    }
			    if (year != null && year.length() > 0)
			    {
			    	hasYear = true;
			    }
			    
			    if (hasAlbum || hasArtist || hasYear)
			    {
			        title += " (";
			        
			        // Tracks whether a part has already been written, so that a comma goes between
			        // parts but never right after the opening bracket.
			        boolean useComma = false;
			    
				    if (hasAlbum)
				    {
				        title += album;
				        useComma = true;
				    }
				    
				    if (hasArtist)
				    {
					    if (useComma)
					       title += ", ";
					    
				        title += artist;
				        useComma = true;
				    }
				    
				    if (hasYear)
				    {
					    if (useComma)
					       title += ", ";
					    
				        title += year;
				        useComma = true;
				    }
				    
				    title += ")";
			    }
			    
				if (item.isRemote())
    			{
    				if (title.length() > 0)
    					title += " ";
    				
    			    title += item.uri;
    			}
			    
			    text = title;
		    }
		    else
		    {
		    	String url = item.uri;
		    	if (url != null && url.length() > 0)
		        {
			    	text = item.uri;
		    	}
		    }
		}
		
		return getString(R.string.listening_to, text);
	}
	
	private boolean canWriteSettings()
	{
		boolean granted = false;
		
		// Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the
		// check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		else
		{
		    granted = true;
		}
		
		return granted;
	}
	
	private void expandPlaylist()
	{
    	// Builds a list shell without adding any tracks, using the current modes, and hands it to
    	// the manager through setCurrentPlaylist. The manager service is then asked to fill it
    	// from the resource arrays and save it to PLAYLIST_FILENAME. The result comes back as
    	// PLAYLIST_EXPANDED.
    	Intent intent = new Intent("com.elnovan.montreal.Radio177352.PlaylistManager.action.EXPAND", null, 
    							getApplicationContext(), Radio177352_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_STORAGE_KEY;
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	    expander.shuffleMode = shuffleMode;
	    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
	    expander.repeatMode = repeatMode;
	    expander.className = this.getClass().getName();
	    Playlist builtList = expander.build();
	    Radio177352_PlaylistManager.setCurrentPlaylist(builtList);
	    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177352_track_files);
	    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177352_track_titles);
	    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177352_track_descriptions);
	    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177352_track_types);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshAction();
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAudioPreferences()
	{
		// Private preferences that hold REPEAT_MODE and PLAYLIST_MODE for this screen.
		return getSharedPreferences("com.elnovan.montreal.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode comes from the saved PLAYLIST_MODE preference first, then from the activity's
		// list, then from the service, and finally defaults to SEQUENTIAL. Enum valueOf throws if
		// the stored name is unknown.
		Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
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

	private String getSoundTypeName(int type)
	{
		int resId;
		// Takes the sound type codes 1, 2 and 4 used by setSystemSound, not the menu codes.
		// Passing 3 or any other value throws.
		switch (type)
		{
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}
	
    private boolean hasTelephony()
    {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
		// device without a phone radio.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		    return false;
		
		return true;
    }

    private void hideRefreshAction()
    {
    	// Collapses the progress action view and also drops any progress request still waiting for
    	// the menu.
    	if (refreshItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
    }
    
    private void applyToolbarColor(int textColor)
    {
    	// 0xFFFFFFFF asks for the toolbar theme's text color. If the theme attribute cannot be
    	// resolved, primaryColor keeps its previous value. secondaryColor becomes that theme's
    	// accent color, or otherwise equals primaryColor.
    	if (textColor == 0xFFFFFFFF)
		{
		    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		    if (themeResId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
		}
		else
		{
		    primaryColor = textColor;
		}
    	
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
		
		// Play, pause and stop icons and the title and time texts all take the same primary tint.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
		    text.setTextColor(primaryColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
		    text.setTextColor(primaryColor);
		}
		
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null)
		{
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
    }

    private boolean isCachedFileAvailable(String fileName)
    {
    	// A cached file counts as present only when the cache service is bound, the name is
    	// non-empty and the file exists at the path the service reports.
    	return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a list that is the same as this screen's, whether it is
		// playing, paused or stopped.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private static boolean isExternalStorageMounted()
 	{
     	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 	}

	private boolean isNewHtml(String html)
	{
		// False for null and for the last URL whose lookup failed, so a stream that keeps failing
		// is not fetched again on every request.
		return (html != null && html.equals(lastBadHtml) == false);
	}

	private void loadPlaylist(long maxAgeInMillis)
	{
    	// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which in turn
    	// starts an expansion. The maximum age is passed on as given.
    	Intent intent = new Intent("com.elnovan.montreal.Radio177352.PlaylistManager.action.LOAD", null, 
    							this, Radio177352_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		
		startService(intent);
	}
	
	private void playTrack(int pos)
	{
		// The local index moves first. Then, if the adapter has an item at pos and the service is
		// known, the list is handed to the service and that index is started.
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
				
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.elnovan.montreal.extra.TRACK_INDEX", pos);
			startService(playIntent);
			// Clearing the title view makes updateNowPlaying fetch the new track's title.
			trackTitleView = null;
			
			// If the binding has dropped, the service is bound again with the same play intent
			// instead of updating the display now.
			if (serviceBound == false) 
			{
                serviceBindRequested = true;
		        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created on the first call and gets its list replaced on later calls. The
		// scroll position is then restored.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177352));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Uses the same auto-play rules as onServiceConnected, so whichever of the two first finds
		// both the list and the service ready starts playback.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without any pending auto-play there is nothing more to do, and autoPlayOnConnect
				// is left as it is.
				if (!autoPlayOnConnect)
					return;

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}
			autoPlayOnConnect = false;
		}
	}
	
    private void requestWriteSettings(int type, int position)
    {
        // Remembers the action and asks for confirmation. On OK the system write-settings screen
        // for this package opens with request code 50, and the result returns in onActivityResult.
        pendingRequestCode = type;
	    pendingItemIndex = position;
	    
	    showConfirmDialog(getString(R.string.write_settings_permission_request), 
                           new DialogInterface.OnClickListener() 
                    	         {
	                                 @Override
                    	             public final void onClick(DialogInterface dialog, int which) 
                    	             {
                                         switch(which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
	                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                                             intent.setData(Uri.parse("package:com.elnovan.montreal"));
	                                             startActivityForResult(intent, 50);
	
                                                 break;
	
                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 // Cancel, any other button and a dismissed dialog
                                                 // all clear the pending action.
                                                 pendingRequestCode = -1;
                                                 pendingItemIndex = -1;
	
                                                 break;
	
                                             default:
                                                 pendingRequestCode = -1;
                                                 pendingItemIndex = -1;
	
                                                 break;
                                         }
                    	             }
                    	         },
	
                           new DialogInterface.OnCancelListener()
                    	         {
                                     @Override
                                     public final void onCancel(DialogInterface dialog) 
                                     {
                                         pendingRequestCode = -1;
                                         pendingItemIndex = -1;
                                     }
                    	         });
    }

    private void restoreListPosition()
    {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		// Uses activity-private preferences and defaults to the top row.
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
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// -1 means no row is completely visible, for example in an empty list, and it is
    		// stored as 0.
    		if (firstVisible == -1)
    		{
    			firstVisible = 0;
    		}

    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null)
    		{
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
    			{
    				editor.putInt("listIndex", firstVisible);
    				if (playlist != null)
    				{
    					// The list's playback state and current track are stored alongside the
    					// scroll position. commit writes synchronously before it returns.
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
    	}
    }
    
    private void savePlaylist()
   	{
       	Intent intent = new Intent("com.elnovan.montreal.Radio177352.PlaylistManager.action.SAVE", null, 
       							this, Radio177352_PlaylistManager.class);
		intent.putExtra("com.elnovan.montreal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is published through the manager's static slot before the save starts, so the
        // service can find it when it runs.
        Radio177352_PlaylistManager.setCurrentPlaylist(playlist);
   		startService(intent);
   	}
    
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		// The mode goes to the service, the local list and the preferences. A toast appears only
		// when status text is given, so the menu choices, which pass null, stay silent.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
	    {
	        playlist.repeatMode = repeatMode;
	    }
		
		SharedPreferences prefs = getAudioPreferences();
	    if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    	    editor.putString("REPEAT_MODE", repeatMode.name());		
			    editor.commit();
	    	}
		}
		
		if (statusText != null && statusText.length() > 0)
		    showToast(statusText);
	}
	
	/**
	 * @param type the sound type:
	 *   1 = ringtone
	 *   2 = notification
	 *   4 = alarm
	 */
	private void setSystemSound(int index, int type)
	{
		// Checks in order that storage is mounted, a list exists, the index is valid, the item is
		// not a live stream, and, for ringtones, that a phone radio is present. Each failure shows
		// its own toast. For example, choosing an alarm on a live stream shows
		// unable_to_set_live_stream with the alarm sound's name.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem currentItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (currentItem == null)
				{
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (currentItem.type.isLiveStream())
					{
						String message = this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony() == false && type == 1)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the list's folder and the
							// sound type. Its outcome is broadcast back as RINGTONE_SET or ERROR.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_ITEM", currentItem);
							intent.putExtra("com.elnovan.montreal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elnovan.montreal.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		// The mode is written to the local list, to the service's list when there is one, and to
		// the preferences. A toast appears only when text is given.
		if (playlist != null)
	    {
	        playlist.shuffleMode = shuffleMode;
	    }

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
			{
	            editor.putString("PLAYLIST_MODE", shuffleMode.name());		
			    editor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
		    showToast(text);
	}
	
	private void setTimeText(String text)
	{
		// The time view is looked up lazily. Without it, the text is silently dropped.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

	    if (currentTimeView != null)
		{
		    currentTimeView.setText(text);
	    }
	}
	
    private void setTrackTitle(String text)
    {
    	// statusText is stored even when the title view cannot be found, so it is still saved and
    	// compared later.
    	statusText = text;
    	
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
    }

    private void showConfirmDialog(String message, 
  	                               DialogInterface.OnClickListener clickListener,
  		                           DialogInterface.OnCancelListener cancelListener)
  	{
  	    // One listener serves both buttons and tells them apart by the which argument. The cancel
  	    // listener handles back and outside taps.
  	    new android.support.v7.app.AlertDialog.Builder(this)
  	    		.setMessage(message)
  	 		    .setPositiveButton(android.R.string.ok, clickListener)
  	 		    .setNegativeButton(android.R.string.cancel, clickListener)
  	 		    .setOnCancelListener(cancelListener)
  	 		    .create()
  	 		    .show();
  	}

    private void showRefreshAction()
    {
    	boolean pending;
    	// Expands the refresh item's action view. Before the menu exists, it leaves
    	// startProgressWhenReady set so that onCreateOptionsMenu can do it later.
    	if (refreshItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		pending = false;
    	}
    	else
    	{
    		pending = true;
    	}
    	startProgressWhenReady = pending;
    }
    
    /**
     * Shows the track info dialog for the given item, filled with
     * the stream information when there is any.
     * A file's tags, when given, fill the artist, album and year.
     * 
     * @param item the item
     * @param info the stream information, or the empty instance
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags)
    {
    	// Clears the lookup state at once, then posts the interface work so it runs on the
    	// handler's thread after the caller has returned.
    	this.infoTask = null;
    	this.pendingItem = null;
        if (handler != null)
        {
    	    handler.post(new Runnable()
    	                     {
    		                     @Override
    		                     public final void run()
    		                     {
    		                    	 removeDialog(3);
    		
    		                         String html = "";
    		                         // TrackInfo2.empty() is compared by reference and marks a
    		                         // result with no statistics. With statistics, the dialog
    		                         // title gains the current song as its own paragraph, and the
    		                         // stream section lists status, current and unique listeners,
    		                         // peak, maximum and bitrate.
    		                         if (info != null && info != TrackInfo2.empty())
    		                         {
    		                        	 String newLine = System.getProperty("line.separator");
    		                        	 String description = info.getSongTitle();
    		                        	 if (description.length() > 0)
    		                        	 {
    		                        	     trackTitle = item.title + newLine + newLine + info.getSongTitle();
    		                        	 }
    		                        	 else
    		                        	 {
      		                                 trackTitle = item.title;
					                     }
    		                        	 
    		                        	 // Any non-zero status reads as online.
    		                        	 int resId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
    		                        	 
    		                             html = getString(resId) + newLine +
    			                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
    					                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
    					                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
    					                        getString(R.string.metadata_bitrate, info.bitrate);
    		                         }
    		                         else
    		                         {
    		                             trackTitle = item.title;
    		                         }
    		
    		                         trackShoutcast = html;
    		                         // Without tags, the fields become empty strings, so
    		                         // onPrepareDialog hides those sections.
    		                         trackArtist = tags != null ? tags.artist : "";
    		                         trackAlbum = tags != null ? tags.album : "";
    		                         trackYear = tags != null ? tags.year : "";
    		                         trackDescription = item.description;
    		                         trackInfoScrollY = 0;
    		                         
    		                         showingTrackInfo = true;
    		                         
    		                         // The progress dialog is removed before the info dialog is
    		                         // shown, so the two never sit on top of each other.
    		                         showDialog(2);
    		                         isNewHtml(item.uri);
    		                     }
    	                     });
        }
    }
    
    private void showToast(String toastText)
    {
	    if (toastText != null && toastText.length() > 0)
	    {
	        // The toast is created once with an empty text and then reused, with only its text
	        // replaced on each call.
	        if (toast == null)
	    	    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
	        if (toast != null)
	        {
	            toast.setText(toastText);
		        toast.show();
		    }
	    }
    }
    
    private void setRingtoneWithPermission(final int typeRequest, final int index)
    {
    	// Needs WRITE_EXTERNAL_STORAGE. If it is already granted, the menu codes map to sound
    	// types (3 becomes 4) and the pending state is cleared. Otherwise the permission is
    	// requested with the menu code as the request code, after an explanation dialog whenever
    	// Android says a rationale should be shown. The answer arrives in
    	// onRequestPermissionsResult.
    	pendingRequestCode = typeRequest;
	    pendingItemIndex = index;
	    
	    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	if (permission != PackageManager.PERMISSION_GRANTED)
    	{
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showConfirmDialog(getString(R.string.file_save_permission_request), 
	                  new DialogInterface.OnClickListener() 
	           	         {
            	             @Override
	           	             public final void onClick(DialogInterface dialog, int which) 
	           	             {
                                 switch (which)
                                 {
	                	             case DialogInterface.BUTTON_POSITIVE:
	                	                 // pendingRequestCode was set to typeRequest above, so the
	                	                 // request code matches the menu action.
	                	                 ActivityCompat.requestPermissions(Radio177352.this, new String[]
	             	                             {
		                        			          Manifest.permission.WRITE_EXTERNAL_STORAGE	
		                        			     },
		                        			     pendingRequestCode);

	               	                     break;

	               	                 case DialogInterface.BUTTON_NEGATIVE:
	               	                     pendingRequestCode = -1;
	               	                     pendingItemIndex = -1;

	               	                     break;

	               	                 default:
	               	                     pendingRequestCode = -1;
	               	                     pendingItemIndex = -1;

	               	                     break;
                                 }
	           	             }
	           	         },

                  new DialogInterface.OnCancelListener()
	           	         {
                             @Override
                             public final void onCancel(DialogInterface dialog) 
                             {
                                 pendingRequestCode = -1;
                                 pendingItemIndex = -1;
                             }
	           	         });
            }
            else
            {
            	// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions
                (
                    this,
                    new String[]
                	{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE	
                    }, 
                    typeRequest
                );
            }
    	}
        else
        {
    		switch (typeRequest)
    		{
	    	    case 1:
    		        setSystemSound(pendingItemIndex, 1);
	    	        break;
    		                
	    	    case 2:
	    		    setSystemSound(pendingItemIndex, 2);
	    	    	break;
    		                
	    	    case 3:
	    		    setSystemSound(pendingItemIndex, 4);
	    	    	break;
	    	    	
	    	    default:
	    	    	break;	
    		}

    		pendingRequestCode = -1;
    		pendingItemIndex = -1;
    	}
    }

    // Brings the audio service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist newList)
    {
    	// If the service's list is neither a match for the activity's list nor the same list as
    	// the new one, nothing changes. If it is the same list, the new list's index moves to the
    	// track the service is on, and then the service's state is copied and the new list
    	// replaces the service's list.
    	if (audioService != null && newList != null)
    	{
    		Playlist currentList = audioService.getPlaylist();
    		if (currentList != null)
    		{
    			if (currentList.matches(playlist) == false)
    			{
    				if (currentList.isSameAs(newList) == false)
    					return;

    				int serviceIndex = currentList.getCurrentIndex();
    				// The service's own index is trusted only if it still points at the service's
    				// current item. Otherwise that item is searched for in the new list, first by
    				// identity and then by URI. For example, if index 2 no longer holds the
    				// playing item, the item is found by search instead.
    				if (serviceIndex == -1 || AudioItem.areSame(currentList.getItem(serviceIndex), audioService.getCurrentItem()) == false)
    				{
    					AudioItem servicePlaying = audioService.getCurrentItem();
    					if (servicePlaying != null)
    					{
    						serviceIndex = newList.indexOf(servicePlaying);
    						if (serviceIndex == -1)
    						{
    							serviceIndex = newList.indexOfUri(servicePlaying.uri);
    						}
    					}
    					else
    					{
    						serviceIndex = -1;
    					}
    				}

    				// When the search finds nothing (-1), the new list keeps the index it was
    				// loaded with.
    				if (newList.isValidIndex(serviceIndex))
    				{
    					newList.setCurrentIndex(serviceIndex);
    				}
    			}

    			newList.playbackState = audioService.getState();
    		}

    		audioService.setPlaylist(newList);
    		audioService.playerType = 3;
    	}
    }

    private void updateNowPlaying()
    {
    	// Does nothing unless the service holds this list. The title is fetched only when
    	// trackTitleView is null, and the progress loop starts only while the service is playing.
    	if (audioService != null && isCurrentPlaylistPlaying())
    	{
    		if (audioService.hasTrack())
    		{
    			if (trackTitleView == null)
    			{
    				setTrackTitle(audioService.getNowPlayingText());
    			}

    			int position = audioService.getPosition();
    			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

    			if (audioService.isPlaying() && currentTimeView != null)
    			{
    				currentTimeView.postDelayed(progressUpdater, 1000L);
    			}
    		}
    		else
    		{
    			setTimeText("0:00");
    		}

    		updatePlayButtons(audioService.isPlaying());
    	}
    }

    private void updatePlayButtons(boolean playing)
    {
    	// Exactly one of play and pause is visible. Pause shows only while this list is the one
    	// playing.
    	boolean showPause = playing && isCurrentPlaylistPlaying();

    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}

    	if (playButton != null)
    	{
    		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    	}

    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}

    	if (pauseButton != null)
    	{
    		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    	}
    }

	/**
	 * Brings the cache states of the playlist items in line with
	 * the files on disk and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Source of the list and the services read in doInBackground. It must be set before the
		 * task is executed.
		 */
		Radio177352 activity;

		@Override
		protected final void onCancelled()
		{
		}

	    @Override
		protected final Boolean doInBackground(Object... args)
		{
	    	Playlist currentList = activity.playlist;
			boolean haveChanges = false;
			
	    	if (currentList != null && activity.cacheService != null)
	    	{
    	        // Queued downloads below are started only while a mobile connection is reported.
    	        boolean mobileConnected = NetworkState.isMobileConnected();
    	        
    	        if (activity.audioService != null)
    	        {
		    	    // The current item counts only when the service holds this list. Otherwise an
		    	    // empty item is compared, so no row is treated as current.
		    	    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    	            AudioItem currentItem = (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
    	        	int count = activity.playlist.size();
    	    		for (int i = 0; i < count && isCancelled() == false; i++)
    	    		{
    	    			AudioItem item = activity.playlist.getItem(i);
    	    			if (item == null)
    	    				continue;
    	    			
    	    			String url = item.uri;
    	    			boolean sameItem = item.isSameAs(currentItem);
    	    			
    	    			// Flags and files are reconciled. A downloaded flag whose file is gone is
    	    			// cleared. A DOWNLOADED state becomes the flag when its file exists, or
    	    			// goes back to NONE when it does not.
    	    			if (activity.cacheService.isDownloaded(url))
    	    			{
    	    				CacheItem cacheItem = activity.cacheService.getItem(url);
    	    				if (cacheItem.downloaded)
    	    				{
    	    					// A saved entry stays downloaded only with its file present.
    	    					if ((activity.isCachedFileAvailable(cacheItem.fileName)) == false)
    	    					{
    	    						activity.cacheService.setItemDownloaded(url, false);
    	    						haveChanges = true;
    	    					}
    	    				}
    	    				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
    	    				{
    	    					if (activity.isCachedFileAvailable(cacheItem.fileName))
    	    					{
    	    						activity.cacheService.setItemDownloaded(url, true);
    	    					}
    	    					else
    	    					{
    	    						activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
    	    					}
    						
    	    					haveChanges = true;
    	    				}
    					
    	    				CacheItem.CacheState state = cacheItem.state;
    						// Starts queued items that can be downloaded and are not live streams.
    						// A row still marked PLAYING or STREAMING that is no longer the
    						// service's current item is set to STOPPED.
    						if (mobileConnected && state == CacheItem.CacheState.QUEUED)
    						{
    							if (item.isDownloadable() && item.type.isLiveStream() == false)
    							{
    								activity.cacheService.downloadFile(item.uri);
    							}
    						}
    						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
    								&& (sameList == false || sameItem == false))
    						{
	    						activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							    haveChanges = true;
    						}
    					}

    	    	        // The current item's state mirrors the service: STREAMING or PLAYING while
    	    	        // playing, PAUSED while paused. When the service is stopped, the state is
    	    	        // left untouched and the loop moves on.
    	    	        if (sameList && sameItem)
    	    		    {
    	    			    CacheItem.CacheState state;
    	    			    if (activity.audioService.isPlaying())
    					    {
    	    				    state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
    					    }
    					    else if (activity.audioService.isPaused())
    					    {
    						    state = CacheItem.CacheState.PAUSED;
    					    }
    					    else
    					    {
    					    	continue;
    					    }

    					    activity.cacheService.setItemStatus(url, state);
    					    haveChanges = true;
    	    		    }
    	    		}
    	    	}
    	    	else
    	    	{
    	        	// Without the audio service, only the checks between flags and files run.
    	        	int count = activity.playlist.size();
    	    		for (int i = 0; i < count && isCancelled() == false; i++)
    	    		{
    	    			AudioItem item = activity.playlist.getItem(i);
    	    			if (item == null)
    	    				continue;
    	    			
    	    			String url = item.uri;
    	    			if (activity.cacheService.isDownloaded(url))
    	    			{
    	    				CacheItem cacheItem = activity.cacheService.getItem(url);
    	    				if (cacheItem.downloaded)
    	    				{
    	    					if (activity.isCachedFileAvailable(cacheItem.fileName))
    	    						continue;

    	    					activity.cacheService.setItemDownloaded(url, false);
    	    				}
    	    				else
    	    				{
    	    					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
    	    						continue;

    	    					if (activity.isCachedFileAvailable(cacheItem.fileName))
    	    					{
    	    						activity.cacheService.setItemDownloaded(url, true);
    	    					}
    	    					else
    	    					{
    	    						activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
    	    					}
    	    				}

    	    				haveChanges = true;
    	    			}
    	    		}
    	    	}
	    	}
						
			return haveChanges;
		}

	  	@Override
	  	protected final void onPostExecute(Boolean result)
	  	{
	  		// Redraws only when something changed and the task was not cancelled.
	  		if (isCancelled() == false && result && activity.recyclerView != null)
	  		{
	              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	              if (adapter != null)
	              {
	              	adapter.notifyDataSetChanged();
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	        // Broadcasts about any other list are ignored.
	        boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
	        if (isCurrentPlaylist == false)
	        	return;
	        
	        if ("com.elnovan.montreal.broadcast.STATE_CHANGED".equals(action))
	    	{
		        String state = intent.getStringExtra("com.elnovan.montreal.extra.STATE");
		        intent.getIntExtra("com.elnovan.montreal.extra.PLAYER_TYPE", 0);

		        // valueOf throws if STATE is missing or names no constant.
		        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
		        switch (playbackState)
		        {
		        	// A new track is starting, so the title is refreshed, pause is shown, the
		        	// flashing stops, and the time and seek bar reset to zero.
		        	case Preparing:
		        		if (audioService != null)
		        		{
		        			setTrackTitle(audioService.getNowPlayingText());
		        		}
		        		updatePlayButtons(true);

		        		if (blinkTimer != null && currentTimeView != null)
		        		{
		        			blinkTimer.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
		        		}

		        		if (seekBar != null)
		        		{
		        			seekBar.setProgress(0);
		        		}
		        		setTimeText("0:00");
		        		break;

		        	case Stopped:
		        		if (seekBar == null)
		    			{
		    				seekBar = (SeekBar) findViewById(R.id.seekbar);
		    			}
		    			if (seekBar != null)
		    	        {
		    				seekBar.setProgress(0);
		    	        }
						setTimeText("0:00");
		        		updatePlayButtons(false);

		        		if (blinkTimer != null && currentTimeView != null)
		        		{
		        			blinkTimer.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
		        		}
						
						// The title is blanked unless it already reads no_track.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
		        	    	setTrackTitle("");
						}

		        		break;
		        		
		        	case Playing:
		        		updateNowPlaying();
		        		updatePlayButtons(true);

		        		if (blinkTimer != null && currentTimeView != null)
		        		{
		        			blinkTimer.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
		        		}
		        		break;
			        		
		        	case Paused:
		        		// Shows play and starts the elapsed time flashing until the next state
		        		// arrives.
		        		updatePlayButtons(false);
			            if (blinkTimer != null)
			                blinkTimer.start();
		        		break;
			        		
		        	default:
		        		break;
			    }
			    
		        // The rows are redrawn after every state change so that each row shows its current
		        // status.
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
	                // Broadcast positions drive the seek bar, when there is one, and the time
	                // text. A missing extra shows 0:00.
	                int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
			        setTimeText(TimeFormatter.format(position));
	        	}
	        	else
	        	{
	        		int position = intent.getIntExtra("com.elnovan.montreal.extra.SEEK_POSITION", 0);
			        setTimeText(TimeFormatter.format(position));
	        	}
			}
		    else if ("com.elnovan.montreal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
		    {
				String html = intent.getStringExtra("com.elnovan.montreal.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, incoming text is
				// blanked unless the title already reads no_track.
				if (html == null || html.length() == 0)
				{
					html = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
				    	html = "";
				}
				
				setTrackTitle(html);
			} 
		    else if ("com.elnovan.montreal.broadcast.ERROR".equals(action)) 
		    {
		    	String errorMessage = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
				// A missing error message leaves the title unchanged.
				if (errorMessage != null) 
				{
					setTrackTitle(errorMessage);
				}
			}
	    }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	        if ("com.elnovan.montreal.SetRingtoneService.RINGTONE_SET".equals(action) == false) 
	        {
	        	"com.elnovan.montreal.SetRingtoneService.ERROR".equals(action);
	        }
	    }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {
            String action = intent.getAction();
            if ("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
                // Computed before the list is replaced. It is true when the service exists and
                // either has no list or holds one that is the same as the old list.
                boolean attachToService = !(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands its result over through its static current playlist. The saved
				// repeat and shuffle modes override whatever was loaded.
				Playlist loadedList = Radio177352_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;

				    syncServicePlaylist(playlist);
					refreshTrackList();
					// The loaded list is immediately saved again through the manager.
					savePlaylist();
					
					if (attachToService)
					{
				        audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
					}
				
					updateNowPlaying();
				
			        if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
		            {
			           if (blinkTimer != null)
				            blinkTimer.start();
		            }
				}
		    }
		    else if ("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
		    {
				// Nothing usable was loaded, so the list is built again from the resources.
				expandPlaylist();
		    }
		    else if ("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
		    {
                boolean attachToService = !(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Handled like a load but without saving again, since the expansion request
                // already asked for a save.
                Playlist expandedList = Radio177352_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                	playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

			        if (attachToService)
			        {
				        audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
			        }
                }

                // Progress stops whether or not a list came back.
                hideRefreshAction();
            }
            else if ("com.elnovan.montreal.Radio177352.PlaylistManager.broadcast.ERROR".equals(action)) 
		    {
                String state = intent.getStringExtra("com.elnovan.montreal.PlaylistManager.extra.STATUS");
                if (state != null)
                {
                	// Only an expansion error stops the refresh progress. valueOf throws if the
                	// status name is unknown.
                	PlaylistStatus playlistState = PlaylistStatus.valueOf(state);
                	switch (playlistState)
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
}
