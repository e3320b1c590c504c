/*
 * Shows a playlist of audio tracks in a list and drives playback by sending action intents to a
 * bound audio service, while a separate playlist manager service loads, expands and saves the
 * playlist in the background. When the track resources can be expanded, the playlist arrives later
 * through PlaylistManagerReceiver, which swaps it in, reconciles it with the service through
 * syncServicePlaylist and rebinds the list through setupList. Otherwise the playlist is built at
 * once from resource arrays in onCreate. A requested auto-play waits until both a playlist and a
 * bound service exist, so setupList and the service connection each try to start it. Long-press
 * actions route to ringtone setting (through a write-settings step and then a storage-permission
 * step), sharing, a track info dialog pair and cache actions. Receivers and the service binding
 * live from onStart to onStop, and playback is stopped when the user leaves unless the activity is
 * only being recreated for a configuration change.
 */
package net.ixlerel.dev423122.app651274;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.ixlerel.dev423122.app651274.Playlist.AdvanceMode;
import net.ixlerel.dev423122.app651274.Playlist.RepeatMode;
import net.ixlerel.dev423122.app651274.Playlist.ShuffleMode;

/**
 * Soundboard activity that lists the audio tracks of a playlist.
 */
public class Audioplayer_1585643525_9fba73a653 extends AndromoActivity implements  View.OnClickListener,
																PlaylistAdapter.ItemClickListener, 
																PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1585643525_9fba73a653_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public Audioplayer_1585643525_9fba73a653() {
	}

	/**
	 * Index passed to AppInfo for the default share text, or -1 if not loaded yet.
	 */
	int appNameIndex = -1;
	
	/**
	 * The most recent rotation reported by the activity display.
	 */
	private int lastRotation = -1;
	
	/**
	 * Permission type awaiting user-granted permission
	 * (see {@link #requestStoragePermission(int, int)})
	 */
	private int pendingPermissionType = -1;
	
	/**
	 * List index of the track waiting for a permission grant. It is reset to -1 together with
	 * pendingPermissionType whenever the request completes, is denied or the dialog is cancelled,
	 * so -1 in either field means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	
	
	/*
	 * Audio-related state
	 */
	
	/**
	 * The current media player type.
	 */
	private StreamType playerType = StreamType.STREAM;
	
	/**
	 * The audio playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Pending track index when an automatic play request is initiated.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Pending auto-play of the first track when the playlist is ready and the service bound 
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * True when the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers below.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop; the null check in onStart keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * serviceBound turns true in onServiceConnected; bindingPending is true from bindService until
	 * onStop. Together they keep onStart from issuing a second bind while one is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Null until the service connection delivers it and again after onDestroy, so every use below
	 * checks it first.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects; the context menu cache actions fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheStatusListener cacheObserver;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheRefreshTask cacheRefreshTask;
	
	/**
	 * Created while the activity object is constructed, on the main thread, so runnables posted to
	 * it run on the UI thread; metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// View for track info dialog
	private android.view.View trackInfoView;
	
	/* package-local */ TrackInfoTask pendingMetadataTask;
	/* package-local */ volatile String lastBadUrl;
	/* package-local */ boolean showingTrackInfo;
	/* package-local */ int trackInfoScrollY;
	/* package-local */ String trackInfoTitle;
	/* package-local */ String trackInfoAlbum;
	/* package-local */ String trackInfoArtist;
	/* package-local */ String trackInfoYear;
	/* package-local */ String trackInfoShoutcast;
	/* package-local */ String trackInfoDescription;
	/* package-local */ AudioItem trackInfoItem;
	
	/**
	 * The list of tracks.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the list
	 * position.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True while the instance is being retained across a configuration change.
	 */
	private boolean retainingInstance;
	
	/**
	 * If true when onCreateOptionsMenu is called, show the refresh progress.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * If true when onCreateOptionsMenu is called, keep the refresh menu item
	 * and store it in refreshMenuItem.
	 */
	private boolean needRefreshAction;
	
	/**
	 * A reference to the refresh menu item, when displayed
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Toggles the visibility of the current time text each time it runs.
	 */
	private boolean showTimeText = false;
	/**
	 * Each run flips the current-time view: with showTimeText starting false, the first run hides
	 * the text and the second shows it again, giving one blink per two runs.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (showTimeText) {
					timeCurrentView.setVisibility(android.view.View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(android.view.View.INVISIBLE);
				}
				showTimeText = !showTimeText;
			}
		}
	});
	
	/**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position once per run and reschedules itself every 1000 ms only
			// while the service reports playing, so pausing or stopping ends the loop. A position
			// of -1 is passed to the seek bar as is and the time text shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the lowercase key "soundboard_event" from the activity type.
	 */
	private static final String eventKey() {
		return "Soundboard".toLowerCase() + "_event";
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched before anything else in onCreate because onStart registers every receiver
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1585643525_9fba73a653_activity_title);

		// The recycler and its layout manager must exist before setupList runs later in this
		// method, since setupList returns early when recyclerView is null.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Load index for the default share text
		if (appNameIndex == -1) {
			// Looked up only once per activity object; the -1 sentinel marks that no index has
			// been read yet.
			appNameIndex = AppInfo.getAppNameIndex(this);
		}
		
		// Stays false unless the saved state carries a track item whose metadata fetch was
		// interrupted; it widens the saved-playlist age limit below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			
			// These keys mirror those written in onSaveInstanceState; a missing key yields false,
			// null or the given default.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A restored status text is pushed back to the title view, and setTrackTitle stores it
			// again so it survives the next save.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		/*
		 * Check intent for a track to play automatically.
		 */
		Intent intent = getIntent();
		if (intent != null) {
			// A value of -1 means no auto-play request; otherwise setupList or onServiceConnected
			// consumes the index once a playlist and the service are both present.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared on every creation; setupList and onServiceConnected act on it only while it is
		// true.
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, no new request is sent; the playlist
		// stays null until the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it.
		if (Audioplayer_1585643525_9fba73a653_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// The playlist manager is busy; display the refresh action
			if (savedInstanceState == null) {
				// Only recomputed on a fresh start; after recreation the restored flags are kept
				// as they were saved.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585643525_9fba73a653_track_types,
						R.array.Audioplayer_1585643525_9fba73a653_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown only for expansion; a plain load in progress leaves the refresh
			// action collapsed.
			if (Audioplayer_1585643525_9fba73a653_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
			
		} else {
			
			// Load the playlist through the playlist manager if it can be expanded,
			// otherwise build it from the static track resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585643525_9fba73a653_track_types,
					R.array.Audioplayer_1585643525_9fba73a653_track_files);
			if (playlistExpandable) {
				
				// Request playlist manager to load a saved playlist.
				// When showing the track info, load the saved playlist regardless of its age.
				needRefreshAction = true;
				// gettingTrackInfo is true when a
				// metadata fetch was in progress before recreation, which is signalled by a
				// non-null "GettingTrackInfo" parcel.
				long maxAge = (showingTrackInfo || gettingTrackInfo)? 0 : DateUtils.DAY_IN_MILLIS;
				// Example: with no dialog state, maxAge is DateUtils.DAY_IN_MILLIS, 86,400,000 ms;
				// with the track info dialog open or a fetch pending it is 0. The answer arrives
				// as a broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
				loadPlaylist(maxAge);
				
			} else {
				
				// Built-in playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same playlist id is used by expandPlaylist, so a playlist built here and one
				// expanded later carry the same id.
				builder.playlistId = "Audioplayer_1585643525_9fba73a653/playlist_1";
				// The four arrays are read in parallel: files, titles, descriptions and track
				// types.
				Playlist.PlaylistBuilder filesBuilder = builder.fromFilesArray(this, R.array.Audioplayer_1585643525_9fba73a653_track_files, 
										R.array.Audioplayer_1585643525_9fba73a653_track_titles, 
										R.array.Audioplayer_1585643525_9fba73a653_track_descriptions, 
										R.array.Audioplayer_1585643525_9fba73a653_track_types);
				filesBuilder.source = Playlist.PlaylistSource.MANUAL;
				// Repeat mode comes from the saved preference first, so a mode the user chose
				// earlier is applied to the freshly built playlist.
				filesBuilder.shuffleMode = currentShuffleMode();
				filesBuilder.repeatMode = currentRepeatMode();
				filesBuilder.activityClassName = getClass().getName();
				// Building and then calling setupList attaches the adapter and may start a pending
				// auto-play if the service is already bound.
				playlist = filesBuilder.build();
				setupList();
	
			}
		}

		// Ensure that hardware volume controls affect music playback only
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The banner is loaded into the content ad container here and again when onDelayedAdLoad
		// fires.
		AdLoader.loadBanner(this, contentAdLayout);

		// The rotation at creation is remembered so onPause can tell a rotation-driven pause from
		// a real departure.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Determine the configured player type from the preference
		playerType = PodcastPreferences.getStreamType(this);

		/*
		 * Connect to the audio service, creating it if it is not running.
		 */
		if (!serviceBound && !bindingPending) {
			// Set before bindService so a repeated onStart before the connection arrives does not
			// bind a second time.
			bindingPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 1 travel with the bind intent.
			Intent serviceIntent = new Intent("net.ixlerel.dev423122.app651274.soundboard.action.START", null, this, SoundboardService.class);
			serviceIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Prepare to listen for audio state broadcasts
		if (audioServiceReceiver == null) {
			// Five service actions are routed to AudioServiceReceiver, which ignores them unless
			// the service is playing this activity's playlist.
			IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED");
			filter.addAction("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED");
			filter.addAction("net.ixlerel.dev423122.app651274.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Prepare to listen for ringtone set broadcasts sent by SetRingtoneService
		if (setRingtoneReceiver == null) {
			// Results of the ringtone service, sent after setAsRingtone starts it.
			IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Prepare to listen for playlist broadcasts sent by the playlist manager
		if (playlistManagerReceiver == null) {
			// The manager reports load, not-loaded, save, expansion and error outcomes on these
			// five actions.
			IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
	}

	@Override
	protected void onRestart() {
		// Runs only when the activity returns from the stopped state, not on first launch.
		super.onRestart();
		
		/*
		 * If the playlist can be expanded, check its status with the
		 * playlist manager and expand or reload it accordingly
		 */
		if (playlistExpandable) {
			
			// Ad state is reset before the playlist check on every restart of an expandable
			// playlist.
			AdLoader.reset();
			PlaylistStatus status = Audioplayer_1585643525_9fba73a653_PlaylistManager.getStatus(this);
			// EXPANDED triggers a fresh expansion, while SAVED reloads the saved file if it is at
			// most one day old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Same one-day limit as onCreate. Statuses other than EXPANDED or SAVED
				// leave the current playlist untouched.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			
		}
	}

	@Override
	public void onResume() {
		/*
		 * Called by the system, as part of activity lifecycle onResume, after
		 * onStart(), when this activity is brought to the foreground.
		 */
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity goes into the background. If audio is playing and
	 * the display rotation has not changed, the stop action is sent to the audio service.
	 */
	@Override
	public void onPause() {
		// Playback stops only when audio is playing and the rotation still equals the one recorded
		// in onCreate. Example: recorded rotation 0 and current rotation 1 means the pause comes
		// from rotating, so the stop intent is not sent.
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (lastRotation == rotation) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		}
		// The list position is saved on every pause; setupList restores it after the next adapter
		// update.
		saveScrollPosition();
		// retainingInstance is raised by onRetainCustomNonConfigurationInstance, which the
		// framework calls between onStop and onDestroy during a configuration change, so it is
		// true only while that recreation is in progress.
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// Called when the deferred ad load fires; it fills the same container used in onCreate.
		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves on purpose, such as pressing Home; playback stops unless the
		// instance is being retained for recreation.
		if (audioService != null && !retainingInstance) {
			// If playing, send the stop action to the audio service
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
	}

	@Override
	public void onStop() {
        super.onStop();
        
		// Skipped while the manager is already saving or expanding, so a save request does not
		// overlap work already in progress.
		if (playlistExpandable && !Audioplayer_1585643525_9fba73a653_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

		// Unbinding is also done while a bind is still pending, because bindService registers the
		// connection before it connects.
		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Release view references
		trackTitleView = null;
		// With the seek bar reference gone, seekBarUpdater stops updating it; setTrackTitle and
		// setTimeCurrentText look their views up again when needed.
		seekBar = null;

		// Collapses the refresh item and clears startProgressWhenReady so a stale progress request
		// is not replayed on the next menu creation.
		hideRefreshAction();

	}

	@Override
	public void onDestroy() {

		// During a configuration change retainingInstance is true, so playback continues into the
		// new instance.
		if (audioService != null && !retainingInstance) {

			// If playing, send the stop action to the audio service
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}

		// A running metadata task is cancelled so its callbacks do not reach a destroyed activity.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true /* mayInterruptIfRunning */);
			pendingMetadataTask = null;
		}
		
		// Release references
		trackInfoItem = null;

		// Dropping the service reference makes later callbacks see no service and skip their
		// service calls.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being recreated; onDestroy reads this flag, and onPause clears it
		// on the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a metadata fetch is in progress; onCreate treats the presence of this
		// parcel as the sign that a fetch was interrupted.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view. When the dialog is not shown the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
		// These flags let onCreateOptionsMenu restore the refresh item and its progress after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the playlist manager to expand the playlist from the track resource
	 * arrays and save it afterwards, and shows the refresh progress.
	 */

	private void expandPlaylist() {
		
		Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.action.EXPAND", null, 
											 getApplicationContext(), Audioplayer_1585643525_9fba73a653_PlaylistManager.class);
		
		// Create an empty playlist for the playlist manager to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Matches the id used for the built-in playlist in onCreate.
		builder.playlistId = "Audioplayer_1585643525_9fba73a653/playlist_1";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.activityClassName = getClass().getName();
		
		// The empty playlist is handed to the manager through its static setter before the service
		// is started, so the manager has it when the intent arrives.
		Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(builder.build());

		// Define all the static string resource(s) to extract data from
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID", 				R.array.Audioplayer_1585643525_9fba73a653_track_files);
		// The resource ids tell the manager which arrays to expand into tracks; the file name is
		// the same one used by loadPlaylist and savePlaylist.
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID", 			R.array.Audioplayer_1585643525_9fba73a653_track_titles);
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 		R.array.Audioplayer_1585643525_9fba73a653_track_descriptions);
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID", 		R.array.Audioplayer_1585643525_9fba73a653_track_types);
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", 				"Audioplayer_1585643525_9fba73a653_playlist.json");
		// With this set, the expanded playlist is saved by the manager, which is why the
		// PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 		true);
		
		startService(intent);
		// Shows progress now, or defers it through startProgressWhenReady if the menu does not
		// exist yet.
		showRefreshAction();
	}
	

	/**
	 * If the recycler view is null, returns without doing anything. Otherwise
	 * if there is no current adapter, creates a new adapter and attaches it to 
	 * the recycler view, else updates the playlist in the existing adapter.
	 * Then starts any pending automatic play.
	 */
	private void setupList() {
		
		if (recyclerView == null) return;
		
		// The adapter is created once; later calls, such as after an expansion or a load, only
		// swap the playlist into it.
		if (recyclerView.getAdapter() == null) {
			
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audioplayer_1585643525_9fba73a653);
			recyclerView.setAdapter(listAdapter);
			
		} else {
			// There is already an adapter; update the playlist in case it has been expanded since
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		
		// Restore saved scroll position within the list
		restoreScrollPosition();

		// Start a pending automatic play once there is a playlist and the service is bound
		if (playlist != null && audioService != null) {

			// The requested index plays only if the service is stopped, or paused on a different
			// playlist; paused on the same playlist leaves it alone. Example: index 3 with the
			// service paused on this playlist plays nothing, yet the index is still reset to -1.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (!pendingAutoPlay) {
				// With no request of either kind the method ends here; pendingAutoPlay is already
				// false.
				return;
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			
			// Whichever kind of request was handled, it is consumed once so a later setupList call
			// does not replay it.
			pendingAutoPlay = false;
		}
	}
	
	// Handle ItemClickListener events
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) return;
		playTrack(index);
		
		// Record event in analytics
		eventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585643525_9fba73a653");
	}
	
	/**
	 * Play the item from the playlist at the specified index. If there is
	 * a running audio service, assign the playlist to it and start playing.
	 * 
	 * @param index
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index is set first so the playlist handed to the service
			// already points at the chosen track.
			playlist.setCurrentIndex(index);
		}

		// The adapter lookup returns null for an index it cannot resolve, and then nothing is sent
		// to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The service receives the playlist before the play intent, and the intent carries the
			// track index to start.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", index);
			startService(serviceIntent);
		    // The title view is dropped so setTrackTitle looks it up again for the next update.
		    trackTitleView = null;
			// When the service is not yet bound, the play intent is reused to bind, so the
			// activity gets a connection to the service it just started.
			if (!serviceBound) {
				bindingPending = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	// Apply and save the repeat mode, optionally showing a message
	private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode is set on the service, on the playlist and in preferences; the preference is
		// what currentRepeatMode reads first, so the choice survives restarts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// save to shared preferences
		SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is stored before the method returns.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so repeated taps replace the text instead of queuing
				// several messages.
				if (toast == null) {
					toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Returns the current (saved)
	 * or running repeat mode.
	 */
	private RepeatMode currentRepeatMode() {
		// Preferences take precedence; when no mode has been saved the stored default name OFF
		// yields RepeatMode.OFF.
		RepeatMode repeatMode = loadRepeatMode();
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Returns the current shuffle mode.
	 */
	private ShuffleMode currentShuffleMode() {
		// Shuffle is not persisted like repeat; the mode handed to playlists built here is
		// SEQUENTIAL.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Returns the current repeat mode from the settings 
	 * or null if not set.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
		// Reads the same preferences file and key that applyRepeatMode writes; valueOf throws
		// IllegalArgumentException if the stored text is not a RepeatMode name.
		return (prefs != null)? 
						RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) 
						: null;
	}
	
	/**
	 * Scrolls the list to the position saved in the preferences.
	 * 
	 * @see #saveScrollPosition()
	 */
	private void restoreScrollPosition() {
		// getPreferences uses a file private to this activity, separate from the named file that
		// holds the repeat mode; a missing entry scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first completely visible list position in the preferences.
	 * 
	 * @see #restoreScrollPosition()
	 */
	private void saveScrollPosition() {
		// Save the scroll location
		if (layoutManager != null) {
			// NO_POSITION occurs when no row is fully visible, for example with an empty list, and
			// is stored as 0 so the restore scrolls to the top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}    		
		}
	}
	
	// Create the Options menu on the Action bar  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		// Show or remove the Share action based on its flag
		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Keep or remove the refresh menu item
		if (needRefreshAction) {

			// Store reference to menu item so it can be shown or hidden later
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// If a refresh was in progress show the progress
			if (startProgressWhenReady) {
				// A showRefreshAction call made before the menu existed only set
				// startProgressWhenReady; now that refreshMenuItem is stored, this call expands it
				// and clears the flag.
				showRefreshAction();
			}
		} else {
			// Without the refresh action the stored item is cleared so showRefreshAction and
			// hideRefreshAction fall back to the flag alone.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the repeat mode radio item matching the current repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The repeat submenu's radio item is checked from currentRepeatMode each time the menu is
		// prepared. Example: ONE_TRACK checks repeat_mode_single, and OFF or any other mode checks
		// repeat_mode_off.
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = (menuItem != null)? menuItem.getSubMenu() : null;
		if (repeatMenu != null) {
			RepeatMode repeatMode = currentRepeatMode();
			int radioId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK:
				radioId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				radioId = R.id.repeat_mode_all;
				break;
			default:
				break;
			}
			MenuItem radio = repeatMenu.findItem(radioId);
			if (radio != null) {
				radio.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// validMenuItem marks the item as handled; items left false, including repeat items when
		// there is no playlist, fall through to the superclass.
		boolean validMenuItem = false;
		switch (item.getItemId()) {
		
		case R.id.refresh:{
			validMenuItem = true;
			
			// Store the current scroll position
			saveScrollPosition();
			
			// Request the playlist manager to refresh
			expandPlaylist();
			
			// Record event in analytics
			eventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audioplayer_1585643525_9fba73a653");
		}
		break;
		case R.id.goto_current_track: {
			validMenuItem = true;
			android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
		}
		case R.id.stop: {
			validMenuItem = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				validMenuItem = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				validMenuItem = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				validMenuItem = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.share: {
			validMenuItem = true;
			// Example: with the service playing "Song" and a link on the current item, the text
			// becomes the listening_to message for "Song", a space, then the item's uri. The
			// no_track placeholder is never used as a song name.
			String shareText = "";
			String songName = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				// Text of the currently playing track
				songName = audioService.getNowPlayingText();
				if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, songName);
				}
				
				// Include the link of the current track
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.hasLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		
				// Not playing: share the current list selection
				shareText = buildShareText(playlist.getCurrentItem());
			}
			// Falls back to the app name, chosen by appNameIndex, when nothing else produced text.
			if (shareText.length() == 0) {
				// Reached when neither the playing track nor the list selection produced text.
				shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
			}
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);    			
			break;
		}
		}
		return validMenuItem ? true : super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds the same playlist as this activity; the
		// previous and next controls and AudioServiceReceiver depend on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		
		// Rows outside the playlist get no context menu at all.
		if (playlist == null || !playlist.isValidIndex(listIndex)) {
			return;
		}
		
		AudioItem item = playlist.getItem(listIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneMenuEnabled && hasPhoneTelephony()) {
			// The group id encodes the action and the item id carries the list index, which
			// onContextItemSelected reads back. Example: a long press on row 5 with ringtones
			// enabled adds an item with group 1 and id 5. The ringtone entry appears only on
			// devices with phone telephony.
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled) {
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmMenuEnabled) {
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareMenuEnabled) {
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the list index stored by onCreateItemContextMenu; -1 marks an item that
		// is not a row action.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId) {
		
			case 1:{
				
				// Set as phone ringtone
				if (ringtoneMenuEnabled) {
					// The write-settings grant is checked first; when it is missing the settings
					// screen is shown, and onActivityResult continues to the storage-permission
					// step, which finally calls setAsRingtone.
					if (canWriteSettings()) {
						requestStoragePermission(1, listIndex);
					} else {
						requestWriteSettings(1, listIndex);
					}
				}
				break;
			}
			case 2:{
				
				// Set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, listIndex);
					} else {
						requestWriteSettings(2, listIndex);
					}
				}
				break;
			}
			case 3:{
				
				// Set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, listIndex);
					} else {
						requestWriteSettings(3, listIndex);
					}
				}
				break;
			}
			case 4:{
				
				// Share the selected audio item
				if (shareMenuEnabled) {
					// The intent is built only when the row resolves to an item; otherwise an
					// error toast is shown and no activity is started.
					Intent intent = null;
					if (playlist == null) {
						android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
					} else {
						AudioItem existingItem = playlist.getItem(listIndex);
						if (existingItem != null) {
							String shareText = buildShareText(existingItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
							}
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							
						} else {
							android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, 
																		Toast.LENGTH_LONG).show();
						}
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6:{

				// Get track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// Storing the item before showDialog(3) lets onPrepareDialog for the
						// progress dialog start the metadata fetch for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 14:{

				// Play the selected item
				playTrack(listIndex);
				
				// Record event in analytics
				eventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585643525_9fba73a653");
				break;
			}
			case 15:{
				
				// Play the selected item
				playTrack(listIndex);
				
				// Record event in analytics
				eventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585643525_9fba73a653");
				break;
			}
			case 12:{
				
				// Download the selected item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					// Only remote items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							
						} else {
							Intent cacheIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 11:{
				
				// Play the cached track after downloading if necessary
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						
						// Intent to play the selected track
						int requestCode = RequestCodes.next();
						Playlist plist = playlist;
						String title = audioItem.title;
						Intent audioIntent = new Intent("net.ixlerel.dev423122.app651274.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", listIndex);
						audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
						
						if (plist != null) {
							audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_ID", plist.id);
						}
						audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585643525_9fba73a653_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TITLE", title);
						}

						// Attach a pending intent that loads the saved playlist
						Intent loadIntent = Audioplayer_1585643525_9fba73a653_PlaylistManager.createLoadIntent(this, "Audioplayer_1585643525_9fba73a653_playlist.json");
						int playlistLoadCode = RequestCodes.next();
						// The attached PendingIntent lets the audio service ask the manager to
						// load the saved playlist file.
						audioIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, playlistLoadCode, loadIntent, 0));

						// Service request to play the track
						PendingIntent audioPI = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (audioPI != null) {
							if (audioCacheService != null) {
								// The play request is queued with the download, so playback starts
								// through the PendingIntent once the cache service acts on it.
								audioCacheService.enqueueDownload(audioItem.uri, false, true, audioPI);
								
							} else {
							
								// Send to the cache service for downloading
								Intent launchIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								launchIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
								launchIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", true);
								launchIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY_INTENT", audioPI);
								startService(launchIntent);
							}
							
							// Record event in analytics
							eventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585643525_9fba73a653");
							
						} else {
							android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 16:{
				
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null) {
					
					// Pause if the selected item is the current track of the playing playlist
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(listIndex);
					
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17:{
				
				if (audioService != null && playlist != null) {
					
					// Stop if the selected item is the current track of the playing playlist
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(listIndex);
					
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 18:{
				
				// refreshAdapter turns true only when the cache service is bound, after the row's
				// archive size has been reset to 0; the list is then redrawn.
				boolean refreshAdapter = false;
				if (audioService != null && playlist != null) {
					
					// Stop playback first if the selected item is the current track
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(listIndex);
					
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						// Playback stops directly on the service object before the cached size is
						// reset, rather than through a stop intent.
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setArchiveFileSize(playlist.getUri(listIndex), 0);
						}
						refreshAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setArchiveFileSize(playlist.getUri(listIndex), 0);
						refreshAdapter = true;
					}
					
					if (refreshAdapter) {
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 13:{
				
				// Cancel the download for the selected item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioCacheService != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 19:{
				
				// Delete the cached file of the selected item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// Deleting works whether or not the cache service is bound, through a
						// DELETE intent in the second case.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							
						} else {
							Intent cacheIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private void requestStoragePermission(int permissionType, int listIndex) {
		
		// Write to external storage permission required to write ringtone files
		pendingPermissionType = permissionType;
		// The pending values are stored before any dialog or request, because the answer arrives
		// later in a callback that only has the request code.
		pendingTrackIndex = listIndex;
		
		// The permission type doubles as the request code, so onRequestPermissionsResult can
		// switch on 1, 2 or 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// When the system asks for a rationale, the request is made only after the user
				// accepts it; declining or cancelling clears the pending state.
				showPermissionRationale(getString(R.string.file_save_permission_request), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Audioplayer_1585643525_9fba73a653.this, 
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
															pendingPermissionType);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													pendingPermissionType = -1;
													pendingTrackIndex = -1;
													break;
												default:
													pendingPermissionType = -1;
													pendingTrackIndex = -1;
												}
											}
										}, 
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												pendingPermissionType = -1;
												pendingTrackIndex = -1;
											}
										}
				);
				
			} else {
				
				// No explanation needed
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
			
		} else {
			
			// Permission already granted; do the work now
			switch (permissionType) {
				// Already granted: the type maps straight to a ringtone type, 1 to RINGTONE, 2 to
				// NOTIFICATION and 3 to ALARM.
				case 1:{
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE); 
					break;
				}
				case 2:{
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION); 
					break;
				}
				case 3:{
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM); 
					break;
				}
			}
			
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Callback for result of user granting (or denying) the storage permission requested
	 * by {@link #requestStoragePermission(int, int)}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, sets nothing.
		switch (requestCode) {
		
			case 1:{
				
				// Permission required to write ringtone file
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			}
			
			case 2:{ 
				
				// Permission required to write notification sound file
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			}
			
			case 3:{ 
				
				// Permission required to write alarm sound file
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// The pending state is cleared for every request code, including ones passed on to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the user to grant the permission to write system settings.
	 * 
	 * @param permissionType
	 * @param listIndex the list position index
	 */
	private void requestWriteSettings(final int permissionType, final int listIndex) {
		
		pendingPermissionType = permissionType;
		pendingTrackIndex = listIndex;
		
		showPermissionRationale(getString(R.string.write_settings_permission_request), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// Opens the system screen for this package's
											// write-settings grant; request code 50 ties the
											// return to onActivityResult.
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:net.ixlerel.dev423122.app651274"));
											startActivityForResult(intent, 50);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											pendingPermissionType = -1;
											pendingTrackIndex = -1;
											break;
										default:
											pendingPermissionType = -1;
											pendingTrackIndex = -1;
										}
									}
								}, 
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									}
								}
		);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for writing system settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Clearing the pending task and item first marks the fetch as finished before the UI work
		// is posted.
		pendingMetadataTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			// Callbacks may come from a background task, so the dialog work is posted to the
			// main-thread handler.
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);
					
					// The empty metadata sentinel is compared by reference and treated like a
					// missing result.
					if (metadata != null && metadata != TrackMetadata.empty()) {
			    		
			    		// Add both title and shoutcast metadata
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
				    		// Example: item title "Intro" and song title "Live Set" produce
				    		// "Intro", a blank line, then "Live Set".
				    		trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle());
						} else {
							trackInfoTitle = audioItem.title;
						}
			    		
						// A nonzero status selects the online text; listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = 	(getString(metadata.status != 0 
																? R.string.metadata_status_online : R.string.metadata_status_offline))
												+ lineSeparator
												+ (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
												+ lineSeparator
												+ (getString(R.string.metadata_peak_listeners, metadata.peakListeners))
												+ lineSeparator
												+ (getString(R.string.metadata_max_listeners, metadata.maxListeners))
												+ lineSeparator
												+ (getString(R.string.metadata_bitrate, metadata.bitrate));
					
					} else {
			    		
			    		// Add title only, not metadata
			    		trackInfoTitle = audioItem.title;
			    		trackInfoShoutcast = "";
					}
					
					// Artist, album and year are cleared so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					// The progress dialog is removed before the info dialog is shown, and
					// showingTrackInfo lets onPrepareDialog fill it.
					showDialog(2);
					
					shouldRefreshMetadata(audioItem.uri);
				}
			});
		}
	}
	
	/* package-local */ void cancelTrackInfoRequest() {
		pendingMetadataTask = null;
		trackInfoItem = null;
	}
	
	/* package-local */ void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}
	
	/* package-local */ void dismissTrackInfoLoading() {
		removeDialog(3);
	}
	
	private boolean shouldRefreshMetadata(String url) {
		// Returns false for a null url or for the url that last failed. Example: after an error on
		// one stream url, asking again for that url shows the dialog without a new fetch.
		return (url != null && !url.equals(lastBadUrl));
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		
		Dialog dialog;
		
		switch (id) {
		
		case 2: {
			
			// Inflate the track info view for the alert dialog builder
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog either way clears showingTrackInfo so it is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			
			dialog = builder.create();
			break;
		}
		
		case 3: {
			
			// Cancelling the progress dialog cancels a running fetch and drops the pending item,
			// so its callbacks are not waited for.
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingMetadataTask != null) {
						pendingMetadataTask.cancel(true /* mayInterruptIfRunning */);
						pendingMetadataTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			
			break;
		}
		
		default: {
			// Other ids are left to the superclass.
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			
			// Each optional row is shown only when its text is non-empty and hidden with GONE
			// otherwise, so empty fields take no space.
			if (showingTrackInfo && trackInfoView != null) {
				// Set track info into the dialog view, and scroll view to last pos
				
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						// A missing or empty title falls back to the no-title string.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				android.view.View heading = trackInfoView.findViewById(R.id.artist_heading);
				android.view.View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (valueText != null)
						valueText.setVisibility(android.view.View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (valueText != null)
						valueText.setVisibility(android.view.View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (valueText != null)
						valueText.setVisibility(android.view.View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (valueText != null)
						valueText.setVisibility(android.view.View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(android.view.View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the view has not been laid out yet when
							// the dialog is prepared; it runs only in the description branch.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (valueText != null)
						valueText.setVisibility(android.view.View.GONE);
				}
			}
			
		} else if (id == 3) {
			
			// A local copy is taken because showTrackInfo clears trackInfoItem before the
			// callbacks finish using the item.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				
				// Live streams fetch their metadata from the stream url; a url that failed before
				// goes straight to the dialog with empty metadata.
				if (trackItem.type.isLiveStream()) {
					// Shoutcast - use metadata in html page
					if (shouldRefreshMetadata(trackItem.uri)) {
						
						// Not already on the exclusion list
						trackInfoItem = trackItem;
						TrackInfoTask.TaskStatusListener taskListener = new TrackInfoTask.TaskStatusListener() {
							
							@Override
							public void onSuccess(TrackMetadata result) {
								pendingMetadataTask = null;
								showTrackInfo(trackItem, result);
							}
							
							@Override
							public void onError(final String errorMessage) {
								pendingMetadataTask = null;

								// De-dupe bad metadata pages
								lastBadUrl = trackItem.uri;
								showTrackInfo(trackItem, null);
								
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(taskListener);
						pendingMetadataTask = fetchTask;
						fetchTask.execute(trackItem.uri);
					
					} else {
						
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
					
				} else {
					
					// Not a Shoutcast stream
					trackInfoItem = trackItem;
					TrackInfoTask.TaskStatusListener taskListener = new TrackInfoTask.TaskStatusListener() {
						
						@Override
						public void onSuccess(final TrackMetadata result) {
							pendingMetadataTask = null;
							showTrackInfo(trackItem, result);
						}
						
						@Override
						public void onError(final String errorMessage) {
							pendingMetadataTask = null;

							// Still display Title, Description and Year
							showTrackInfo(trackItem, null);
							
						}
					};
					
					if (trackItem.isAsset()) {
						// Asset file
						AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
						pendingMetadataTask = assetTask;
						try {
							
							String assetFileName = trackItem.uri;
							// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder opens the uri unchanged.
							String plistDir = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (plistDir != null && !"".equals(plistDir)) {
								assetFileName = plistDir + "/" + assetFileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
							assetTask.execute(assetFd);
							
						} catch (IOException exc) {
							// When the asset cannot be opened, the pending state is cleared and
							// the dialog is posted with no metadata.
							exc.printStackTrace();
							pendingMetadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, null);
									}
								});
							}
						}
						
					} else {
						
						// Stream or file
						StreamMetadataTask streamTask = new StreamMetadataTask(taskListener);
						pendingMetadataTask = streamTask;
						streamTask.execute(trackItem.uri);
					}
				}
				
			} else {
				// With no item to fetch, the progress dialog is removed on the next main-thread
				// pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50){ 
			// Returned from the request to write system settings
			
			if (canWriteSettings()){
				// The chain resumes only when both pending values are set; it then re-enters
				// requestStoragePermission with the saved type and index.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					
					// Permission granted and a request is pending
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
				
			} else {
				// Write settings permission denied - drop the pending request
				pendingPermissionType = -1; 
				pendingTrackIndex = -1;	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasPhoneTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated
		// as no phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Set the playlist selection as phone ringtone, notification sound,
	 * or alarm sound by sending an intent to the SetRingtoneService.
	 * 
	 * @param listIndex
	 */
	private void setAsRingtone(int listIndex, int ringtoneType) {
		
		// Check for external storage
		if (isExternalStorageMounted()) {
			
			// Check for playlist
			if (playlist == null) {
				android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Retrieve item
			AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
			if (audioItem == null) {
				android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Check for shoutcast
			if (audioItem.type.isLiveStream()) {
				String type = ringtoneTypeName(ringtoneType);
				android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
				return;
			}
			
			if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Create and send intent to SetRingtoneService
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			// The item, playlist folder and ringtone type travel to the service, whose result
			// broadcasts reach SetRingtoneReceiver.
			serviceIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_ITEM", audioItem);
			serviceIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
			
		} else {
			String type = ringtoneTypeName(ringtoneType);
			android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		// Callers pass only the three RingtoneManager types, and any other value throws.
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Returns true if external storage status is mounted
	 * for reading and writing; false if not mounted, or 
	 * if mounted with read-only access.
	 */
	private static boolean isExternalStorageMounted(){
		// Read-only mounts report a different state string, so they yield false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Returns the share text for the specified item, built from its title,
	 * artist, album, year and link.
	 * 
	 * @return string of share text
	 */
	private String buildShareText(AudioItem audioItem) {
		
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
				// 1999)"; with a link, a space and the uri follow.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				
				if (audioItem.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				
				shareText = title;
			
			} else {
				// Without a title the uri alone is used, and with neither the text stays empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		
		// The result is wrapped in the listening_to string, with the built text as its argument.
		return getString(R.string.listening_to, shareText);
	}
	
	@Override
	public void onClick(final android.view.View v) {
		
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				serviceIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
				startService(serviceIntent);
				
				// Record event in analytics
				eventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585643525_9fba73a653");
			}
		
		} else if (id == R.id.pause) {

			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		
		} else if (id == R.id.stop) {
			
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			
		} else if (id == R.id.prev) {
			
			// When the service plays this playlist, the request goes to the service; otherwise
			// only the list selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				
			} else {
				android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.next) {
			
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				
			} else if (playlist != null) {
				// MANUAL advance mode is passed for a user-requested step.
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				
			} else {
				android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.indicator_shuffle) {
			
			ShuffleMode mode = currentShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
			
		} else if (id == R.id.indicator_repeat) {
			
			// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			// Example: ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs message.
			RepeatMode mode = currentRepeatMode();
			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;
				applyRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;
				applyRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = RepeatMode.OFF;
				applyRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			
		} 
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder carries a reference to the running service, read once per connection.
			ServiceBinder binder = (ServiceBinder) iservice;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// If the service has no playlist, give it ours; if the service already
			// holds the same playlist, use the service's instance.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; a service already holding the same playlist
				// has its instance adopted, so the list shows the service's current index. A
				// different non-empty playlist leaves both untouched.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					
				} else {
					
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				
				// Auto play from intent extra takes precedence
				if (autoPlayTrackIndex >= 0) {
					// Unlike setupList, this path plays without checking whether the service is
					// paused or stopped.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
					
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service reference is kept; only the bound flag changes.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder) iservice;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// The cache switch runs before merging this activity's own cache file, in that order.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1585643525_9fba73a653_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The observer is dropped with the connection.
			cacheObserver = null;
		}
	};
	
	/**
	 * Gives the new playlist to the audio service, keeping the service's current
	 * track and saved position when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// Callers assign the new playlist to the playlist field before calling, so this
				// compares the service's playlist with the new one. A different playlist identity
				// returns early and leaves the service's playlist in place.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = audioPlaylist.getCurrentIndex();
					// The service's current index is kept when it still points at the item being
					// played; otherwise the new playlist is searched by item, then by uri.
					// Example: the playing item at index 4 now sits at 6 in the new playlist, so 6
					// becomes current.
					if (newIndex == -1 || 
							!AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = newPlaylist.indexOf(audioItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The playback position is copied even when the playlists compare equal, so
				// resuming keeps its place.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * Update the display based on audio state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Broadcasts about a different playlist are ignored, so the list reflects only this
			// activity's playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
	    		
			if ("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED".equals(action)) {
				
				intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 0);
				// A state change redraws every row, since the playing marker may have moved.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// A missing position extra reads as 0; the time view is looked up again if
					// onStop released it.
					int seekPosition = intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null)
						timeCurrentView = findViewById(R.id.time_current);
					
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
				}
				
			} else if ("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("net.ixlerel.dev423122.app651274.broadcast.ERROR".equals(action)) {
				
				// An error message replaces the track title and is kept in statusText for
				// recreation.
				String errorMessage = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
		    		setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Receiver for AudioCacheService broadcast intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// The saved playlist was loaded
				boolean wasPlayingOldPlaylist = (audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Modes are read before the swap so the new playlist inherits the current repeat
				// choice.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
		    	Playlist newPlaylist = Audioplayer_1585643525_9fba73a653_PlaylistManager.getCurrentPlaylist();
		    	
		    	if (newPlaylist != null) {
		    		playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is reconciled first, then the list is rebound,
					// then the loaded playlist is saved back.
					syncServicePlaylist(playlist);
					setupList();
					savePlaylist();
					
					// A service that was on the old playlist, or on none, is handed the new one so
					// it keeps playing the refreshed list.
					if (wasPlayingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
		    	
			} else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No saved playlist was loaded; expand it
				expandPlaylist();
				
			} else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Playlist was just expanded
				boolean wasPlayingOldPlaylist = (audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
		    	Playlist newPlaylist = Audioplayer_1585643525_9fba73a653_PlaylistManager.getCurrentPlaylist();
		    	
		    	if (newPlaylist != null) {
		    		playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					
					if (wasPlayingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
		    	// The refresh progress is hidden even when no new playlist was delivered.
		    	hideRefreshAction();
		    	
			} else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Saved playlist
				
			} else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusCode = intent.getStringExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The status string is parsed with valueOf, so it must be a PlaylistStatus
					// name; only ERROR_EXPANDING hides the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING: {
			    		hideRefreshAction();
						break;
					}
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and
		// replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Load the playlist from the configured playlist manager, 
	 * up to the maximum allowed age of the playlist file.
	 * 
	 * @param maxAge
	 */
	private void loadPlaylist(long maxAge) {
		
		// Uses the same playlist file name as savePlaylist and expandPlaylist.
		Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.action.LOAD", null, 
											 this, Audioplayer_1585643525_9fba73a653_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585643525_9fba73a653_playlist.json");
		// 0 requests the saved file regardless of age, matching the comment in onCreate. onCreate
		// and onRestart otherwise pass DateUtils.DAY_IN_MILLIS.
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Save the playlist to the configured playlist manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585643525_9fba73a653.PlaylistManager.action.SAVE", null, 
											 this, Audioplayer_1585643525_9fba73a653_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585643525_9fba73a653_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent.
		Audioplayer_1585643525_9fba73a653_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The current track text for a status string. 
	 */
	private String statusText;
	
	/**
	 * The view displaying the title of the current track.
	 */
	private TextView trackTitleView;
	
	/**
	 * The seek bar view for progress update and seek.
	 */
	private SeekBar seekBar;
	
	/**
	 * TextView displaying current time
	 */
	private TextView timeCurrentView;
	
	private void setTrackTitle(String titleText) {
		// statusText is stored even if the view is missing, so onSaveInstanceState keeps the
		// latest text.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	private void setTimeCurrentText(String text) {
		// The view is looked up lazily because onStop releases references and this may run before
		// it is found again.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Created on first use by applyRepeatMode and reused afterwards.
	 */
	private Toast toast = null;
	
	// Context menu options
	private boolean notificationMenuEnabled = true;
	/**
	 * These flags gate both adding the context menu entries and acting on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	
	// Setting this to false hides the share option in the context menu
	private boolean shareMenuEnabled = true;
	// Setting this to false removes the share action from the options menu
	private boolean shareMenuVisible = true;
	
	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {

		// -1 means no swatch colour, and the previous value is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	
	/**
	 * Reconciles cache entries with the playlist and the playing track on a background thread; the
	 * activity field must be set before execute. It returns true when any entry changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
		
		Audioplayer_1585643525_9fba73a653 activity;
		
		@Override
		protected final Boolean doInBackground(Object[] params) {
			
			boolean anyUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Both settings are read once per pass and apply to every item.
				boolean useCache = CacheSettings.isKeepDownloaded();
				boolean useCacheQueue = CacheSettings.isAutoResumeQueued();
				if (activity.audioService != null) {
					boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Off the current playlist, an empty item is used so the per-item comparisons
					// below find no playing item.
					AudioItem nowPlaying = isPlayingCurrent? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					// isCancelled is checked each iteration so a cancel from onStop ends the pass
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isNowPlayingItem = audioItem.isSameAs(nowPlaying);
							
							if (activity.audioCacheService.containsItem(audioUri)) {

								CacheItem item = activity.audioCacheService.getCacheItem(audioUri);
								if (item.pinned) {
								
									// A pinned entry stays pinned only when keeping downloads is
									// on and its named file exists; otherwise it is unpinned.
									boolean usePinnedItem = useCache && activity.audioCacheService != null
										&& item.fileName != null && item.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									if (!usePinnedItem) {
										activity.audioCacheService.setPinned(audioUri, false);
										anyUpdated = true;
									}
									
								} else {
									
									if (item.state == CacheItem.State.DOWNLOADED) {
										
										boolean usePinnedItem = useCache && activity.audioCacheService != null
															&& item.fileName != null && item.fileName.length() > 0
															&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
										// A downloaded, unpinned entry is pinned when its file
										// exists and keeping is on; otherwise it is reset to NONE.
										if (usePinnedItem) {
											activity.audioCacheService.setPinned(audioUri, true);
										} else {
											activity.audioCacheService.setState(audioUri, CacheItem.State.NONE);
										}
										anyUpdated = true;
									}
								}
								
								CacheItem.State state = item.state;
								// Queued remote items are resumed only when the auto-resume
								// setting is on and the item is not a live stream.
								if (useCacheQueue && state == CacheItem.State.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
									
								} else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
									// Entries still marked as playing or streaming are set to
									// STOPPED unless they are the service's current item.
									if (!isPlayingCurrent || !isNowPlayingItem) {
										activity.audioCacheService.setState(audioUri, CacheItem.State.STOPPED);
										anyUpdated = true;
									}
								}
							}
							
							// The current item's entry is set to STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves it unchanged.
							if (isPlayingCurrent && isNowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(audioUri, CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setState(audioUri, CacheItem.State.PLAYING);
									}
									anyUpdated = true;
									
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(audioUri, CacheItem.State.PAUSED);
									anyUpdated = true;
								}
							}
						}
					}
					
				} else {
					
					// Without a service, only the pinning and download checks run; no playback
					// state is written.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.containsItem(audioUri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(audioUri);
								if (item.pinned) {
									boolean usePinnedItem = useCache && activity.audioCacheService != null
														&& item.fileName != null && item.fileName.length() > 0
														&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									if (!usePinnedItem) {
										activity.audioCacheService.setPinned(audioUri, false);
										anyUpdated = true;
									}
									
								} else {
									
									if (item.state == CacheItem.State.DOWNLOADED) {
										boolean usePinnedItem = useCache && activity.audioCacheService != null
														&& item.fileName != null && item.fileName.length() > 0
														&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
										if (usePinnedItem) {
											activity.audioCacheService.setPinned(audioUri, true);
										} else {
											activity.audioCacheService.setState(audioUri, CacheItem.State.NONE);
										}
										anyUpdated = true;
									}
								}
							}
						}
					}
				}
			
			} else if (activity.playlist != null) {

				AudioCacheService acs = activity.audioCacheService;
			}
			
			return anyUpdated;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
