/*
 * Drives a soundboard-style audio list screen. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, next and previous requests to
 * a bound AudioService as intents. Loading, expanding and saving the playlist run in a separate
 * playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver swaps in the new playlist and syncs it to the audio
 * service. The context menu can set a track as ringtone, notification or alarm sound after a
 * write-settings step and a storage-permission step, share it as text, manage its cached download,
 * or open a track-info dialog filled by background metadata tasks. Service binding and receiver
 * registration happen in onStart and are undone in onStop, while saved instance state carries the
 * track-info dialog contents and the refresh flags across recreation.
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
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter in showPlaylist as the click listener and as the
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audioplayer_1585653954_1b69cbac22 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when the binding made in onStart or playTrack connects, and cleared in onDestroy. Most
     * callers check it for null, because menu taps and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;

    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an explicit action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;

    /**
     * The receiver fields below double as registration flags: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and nulls the field, so each receiver is
     * registered at most once per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so that a pass over the cache does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved while the dialog shows, and
     * onPrepareDialog reapplies it so the text keeps its place after recreation.
     */
    int trackInfoScrollY;
    /**
     * This string and the other trackInfo strings are the dialog's contents. A null or empty value
     * hides that section together with its heading and divider in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched; it is non-null while progress dialog 3 is pending.
     * It is saved as a parcelable, and a restored non-null value counts as pending track info in
     * onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose fetch returned something other than TrackMetadata. isNewUrl compares
     * against it so that the same stream is not queried again. It survives recreation through the
     * saved-state key used in onSaveInstanceState.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes through the playlist manager rather than straight from the
     * resource arrays. It decides whether onRestart reloads or re-expands, whether onStop saves,
     * and whether the refresh action appears.
     */
    private boolean startPlaylistExpandable;
    /**
     * When true and the audio service is connected, showPlaylist or onServiceConnected plays track
     * 0 and then clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Set only in onRetainCustomNonConfigurationInstance, which the platform runs during a
     * configuration change between onStop and onDestroy. onDestroy therefore sees true on rotation
     * and does not stop playback. onPause resets it, and that reset comes earlier in the same
     * teardown.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item, which happens when
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * starts the progress once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item. It is saved in instance state so that a
     * recreated screen shows the same menu.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog skips
     * filling the dialog when it is false, and the value is saved across recreation.
     */
    boolean showingTrackInfo;

    // Theme color
    private int toolbarColor;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;

    /**
     * The list shown on screen. onServiceConnected can replace it with the service's own instance
     * when both are the same playlist, so that the activity and the service share one object and
     * its current index.
     */
    private Playlist playlist;
    private CacheStatusListener playlistAdapterHolder;

    /**
     * seekBar and trackTitleView are cleared in onStop. Code that needs them either looks them up
     * again or skips the update while they are null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last status or error text, saved so onCreate can put it back on the track title view.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick repeat-mode changes replace the shown message instead of
     * queueing several.
     */
    private Toast toast = null;

    // App settings
    private boolean audioServiceBoundFlag = false;
    /**
     * Set as soon as bindService is called, before any connection exists, so that onStop also
     * unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean timeVisible = false;
    /**
     * Created with the thread that constructs the activity, which is the main thread, so runnables
     * posted to it can touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate. onPause compares against it to tell a rotation from
     * really leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * consumed once, by showPlaylist or onServiceConnected, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * This field and the next remember the chosen sound type (1 ringtone, 2 notification, 3 alarm)
     * and the track index while permission dialogs or the settings screen are open. Every outcome
     * resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from the podcast preferences each time the screen starts.
     */
    private StreamType playMode = StreamType.STREAM;

    // Used for sharing list
    int appNameIndex = -1;

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent class names comes from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585653954_1b69cbac22_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, the ad container and the track
        // title views used below.
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the track-info and refresh state, then obtains a playlist. If the playlist manager
     * is idle, either a load is requested from it (expandable sources) or a playlist is built at
     * once from resource arrays. If the manager is already busy, the screen waits for its
     * broadcast. Binding to the audio service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585653954_1b69cbac22_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; the value is later used for the share text when no track
        // text is available.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // An item saved in the middle of a metadata fetch counts as pending track info even if
            // the dialog flag was false, which changes the cache age passed to loadPlaylist below.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is pushed straight back onto the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            startPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // The playlist source is chosen here only when the manager is idle. When it is busy
        // loading or expanding, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the
        // playlist to PlaylistManagerReceiver instead.
        if (!Audioplayer_1585653954_1b69cbac22_PlaylistManager.isLoadingOrExpanding(this)) {
            startPlaylistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585653954_1b69cbac22_track_types, R.array.Audioplayer_1585653954_1b69cbac22_track_files);

            if (startPlaylistExpandable) {
                needRefreshAction = true;

                // The maximum age is 60*60*24*1000 = 86,400,000 ms when no track info is showing
                // or pending, and 0 otherwise. It travels to the manager as the MAX_AGE_MILLISECS
                // extra.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? 60 * 60 * 24 * 1000L // 24 hours
                        : 0L);
            } else {
                // Static path: the list comes directly from the files, titles, descriptions and
                // types arrays. It uses the same playlist id as expandPlaylist and the stored
                // repeat mode, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1585653954_1b69cbac22/playlist_2";
                Playlist.PlaylistBuilder filesBuilder = builder.fromFilesArray(this,
                        R.array.Audioplayer_1585653954_1b69cbac22_track_files,
                        R.array.Audioplayer_1585653954_1b69cbac22_track_titles,
                        R.array.Audioplayer_1585653954_1b69cbac22_track_descriptions,
                        R.array.Audioplayer_1585653954_1b69cbac22_track_types);
                filesBuilder.source = Playlist.PlaylistSource.MANUAL;
                filesBuilder.shuffleMode = getShuffleMode();
                filesBuilder.repeatMode = getRepeatMode();
                filesBuilder.activityClassName = getClass().getName();
                playlist = filesBuilder.build();

                showPlaylist();
            }
        } else {
            // On a fresh start the expandable flag is worked out again. On recreation the value
            // restored from the bundle stands.
            if (savedInstanceState == null) {
                startPlaylistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585653954_1b69cbac22_track_types, R.array.Audioplayer_1585653954_1b69cbac22_track_files);
                needRefreshAction = startPlaylistExpandable;
            }

            // Reconnects the refresh progress to an expansion that is still running; if the menu
            // is not built yet, startRefreshProgress defers it through
            // startProgressWhenActionReady.
            if (Audioplayer_1585653954_1b69cbac22_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation captured here is compared in onPause to decide whether to stop playback.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the lower-cased event name "soundboard_event"; the analytics calls below log with
     * fixed strings instead.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Reads the stream type, binds the audio service once, and registers the three local broadcast
     * receivers. All of this is paired with teardown in onStop, so every start matches exactly one
     * stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getStreamType(this);

        // Both flags are checked, so a bind that is already pending is not requested a second
        // time.
        if (!audioServiceBoundFlag) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // Binds through SoundboardService with the START action and player type 1.
                // BIND_AUTO_CREATE creates the service if needed, and the connection callback
                // fills audioService.
                Intent intent = new Intent("net.ixlerel.dev423122.app651274.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receives state, now-playing text, position, track and error broadcasts from the audio
        // service; AudioServiceReceiver ignores them unless the service holds this screen's
        // playlist.
        if (audioServiceReceiver == null) {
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

        // Receives success and error results from SetRingtoneService after setAsSound has started
        // it.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives loaded, not-loaded, saved, expanded and error results for the requests made by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * On coming back from the stopped state, a managed playlist is brought up to date from the
     * manager's status. EXPANDED starts a fresh expansion, and SAVED reloads the saved file with a
     * 24-hour maximum age. Any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (startPlaylistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audioplayer_1585653954_1b69cbac22_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops playback when the screen is paused without rotating. Example: a screen created in
     * ROTATION_0 that is paused while still in ROTATION_0 sends the stop action, but if it was
     * rotated to ROTATION_90 the values differ and playback carries on into the new instance. The
     * scroll position is saved either way.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        // The stop request goes through startService with the service's own stop
                        // action and class, not through the binder.
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }

        saveListIndex();
        // Reset here because onRetainCustomNonConfigurationInstance, which sets it, runs later in
        // the same teardown.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate filled.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs when the user leaves deliberately, for example with the home button. Playback is
     * stopped unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    /**
     * Saves a managed playlist, cancels the cache pass, unbinds the audio service, and unregisters
     * the receivers. The flags are reset so that the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (startPlaylistExpandable) {
            // Skipped while the manager is already saving or expanding, so that two writes of the
            // playlist file are not started at once.
            if (!Audioplayer_1585653954_1b69cbac22_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested as well, then resets both flags so that onStart
        // binds again.
        if (audioServiceBoundFlag || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBoundFlag = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so that receivers and runnables skip UI updates until a fresh lookup.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred progress request.
        stopRefreshProgress();
    }

    /**
     * Stops playback unless the activity is going away for a configuration change, then cancels
     * any metadata fetch so its callback has nothing to report to.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The platform calls this only when the activity is being recreated for a configuration
     * change, which makes it a reliable signal for onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is taken from the live dialog
     * view only while the dialog is showing; otherwise the old key value is absent from the bundle
     * and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", startPlaylistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The id and modes
     * travel through a static setter, the array resource ids and file name travel as extras, and
     * the finished list comes back as PLAYLIST_EXPANDED. SAVE_AFTER_EXPANDING asks the manager to
     * write the result to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1585653954_1b69cbac22_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1585653954_1b69cbac22/playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The empty template with id, modes and activity class is handed over before the intent is
        // started, so that the manager has it when it handles EXPAND.
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585653954_1b69cbac22_track_files);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585653954_1b69cbac22_track_titles);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585653954_1b69cbac22_track_descriptions);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585653954_1b69cbac22_track_types);

        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585653954_1b69cbac22_playlist.json");
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position, and, when the
     * service is connected, starts any pending automatic playback. An explicit autoPlayTrack wins
     * over pendingAutoPlay. With no service yet, both requests stay in place for
     * onServiceConnected.
     */
    @SuppressWarnings("unchecked")
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused afterwards, so a reloaded playlist only replaces
        // the adapter's data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1585653954_1b69cbac22));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or is paused on a different
                    // playlist, so a paused session of this same playlist is not restarted.
                    // Example: autoPlayTrack 3 while the service is paused on this playlist plays
                    // nothing, yet autoPlayTrack still becomes -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * RecyclerView reports -1 for a position it cannot resolve, so negative positions are dropped
     * before any playback or analytics.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585653954_1b69cbac22");
    }

    /**
     * Selects the track in the activity's playlist, gives that playlist to the service, and starts
     * the service with a play action carrying TRACK_INDEX. The item is looked up through the
     * adapter, so the adapter must hold the same playlist. If the service is not connected, only
     * the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", position);

                // startService keeps the service running independently of the binding, so playback
                // survives the unbind in onStop until a stop action arrives.
                startService(intent);
                // Forces setStatusText to look up the title view again.
                trackTitleView = null;

                // Rebinds after an onStop-style reset so that broadcasts and service calls work
                // again.
                if (!audioServiceBoundFlag) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name in the shared
     * SoundBoardActivity preferences that loadRepeatModePref reads. commit writes synchronously,
     * so getRepeatMode sees the new value at once. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref already defaults to OFF when no value is
     * stored, so the playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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

    /**
     * valueOf needs the exact enum constant name; setRepeatMode stores repeatMode.name(), so the
     * value round-trips, and a string that is not a constant name would throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Reads the index stored by saveListIndex from this activity's own preferences, 0 when none,
     * and scrolls the list there.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, for example with an empty list, and that is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. Keeps the refresh item
     * only when needRefreshAction is set, and then starts any refresh progress that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu, plus a true flag for its own additions.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is about to show, so the repeat submenu's check mark always follows
     * the current stored mode; any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = submenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean wasHandled = false;
        // Handled entries set wasHandled; anything left false falls through to the base class at
        // the end.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                wasHandled = true;
                break;
            // Always answers with the no-current-track message, whatever is playing.
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            // The repeat entries act only once a playlist exists; otherwise they are passed to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            // The list index is saved first so that restoreListIndex, run by showPlaylist when the
            // expanded list arrives, returns to the same rows.
            case R.id.refresh:
                // Save index, then expand
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audioplayer_1585653954_1b69cbac22");

                wasHandled = true;
                break;

            // Share text is built from the service's now-playing text when the service has a
            // current track, skipping the no_track placeholder, followed by the item's uri when it
            // has a link. Otherwise it is built from the playlist's current item. The listening_to
            // text with the app name is the last fallback.
            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, text);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasLink()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                wasHandled = true;
                break;
            }
        }

        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a playlist exists, and the service holds the same
     * playlist; the play state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Each added entry uses its group id as the action code (1 ringtone, 2 notification, 3 alarm,
     * 4 share) and its item id as the track position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Ignore clicks outside the playlist range
        if (playlist == null) return;
        // Long presses outside the playlist range get no menu.
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that hasTelephony reports as phones.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu group id, using the item id as the track index. Any group with a case
     * here returns true, even when nothing happened; groups without a case go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            boolean handled = false;
            int type = item.getGroupId();
            switch (type) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Sound setting takes two steps. When system settings are already
                        // writable, the flow goes straight to the storage permission; otherwise
                        // the user is sent to the write-settings screen, and onActivityResult
                        // resumes with the same type and track.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, menuIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String text = "";
                        Intent intent = null;
                        // Share uses the same text as the share action, with the app name as
                        // fallback when the text is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Remembering the item and showing progress dialog 3 is enough: onPrepareDialog
                // for that dialog starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play. Only remote tracks that are not live streams qualify. The
                // play intent is wrapped in a PendingIntent that the cache service fires after the
                // download. It carries the track index, player type, playlist id, manager action
                // prefix, title, and a second PendingIntent that reloads the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code is taken for each PendingIntent. Otherwise
                                // two pending intents with equal intents and the same code would
                                // be the same PendingIntent and could carry stale extras.
                                int playIntentRequestCode = RequestCodes.next();
                                String itemTitle = audioItem.title;
                                Intent intent = new Intent("net.ixlerel.dev423122.app651274.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", menuIndex);

                                intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585653954_1b69cbac22_PlaylistManager.getActionPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audioplayer_1585653954_1b69cbac22_PlaylistManager.createLoadIntent(this, "Audioplayer_1585653954_1b69cbac22_playlist.json");
                                intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, playIntentRequestCode, intent, 0);
                                if (autoplayIntent != null) {
                                    // Talks to the bound cache service when available; otherwise
                                    // the download request with the autoplay intent goes to
                                    // AudioCacheService as a DOWNLOAD action.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585653954_1b69cbac22");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download without playing, again only for remote tracks that are not live
                // streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(menuIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585653954_1b69cbac22");
                    break;
                case 15:
                    playTrack(menuIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585653954_1b69cbac22");
                    break;
                // Pause acts only when the service holds this playlist and the selected row is its
                // current track. The && also guards the playlist, because isCurrentPlaylistPlaying
                // is false when the playlist is null.
                case 16: // Pause
                    if (audioService != null) {
                        handled = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(menuIndex);

                        if (handled) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        handled = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(menuIndex);

                        if (handled) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // If the selected row is the playing track, playback stops directly through the
                // service before its archive size is set to 0; for any other row only the size is
                // reset. The list is redrawn whenever something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        handled = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(menuIndex);

                        if (handled) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setArchiveFileSize(playlist.getUri(menuIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setArchiveFileSize(playlist.getUri(menuIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent.
                case 19: // Remove file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Applies the sound at once when storage writing is already granted. Otherwise it asks for the
     * permission, using the sound type 1 to 3 as the request code so that
     * onRequestPermissionsResult knows which sound to set. A rationale dialog comes first when the
     * platform says one should be shown.
     */
    private void requestStoragePermission(int ringtoneType, int menuIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = menuIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType, set at the top of this method, equals the
                                // ringtoneType argument, so both request branches use the same
                                // code.
                                ActivityCompat.requestPermissions(Audioplayer_1585653954_1b69cbac22.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu group codes 1, 2 and 3 to the RingtoneManager sound types.
            switch (ringtoneType) {
                case 1:
                    setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id passed to
     * onClick; the cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and map to ringtone, notification
     * and alarm. The pending type and track are reset after every result, including codes handled
     * by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the write-settings requirement and, on OK, opens the system screen for this package
     * with request code 50. Any other answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int menuIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = menuIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.ixlerel.dev423122.app651274"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Writing system settings needs a runtime grant only from Android 6.0 (API 23); earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Can be called from fetch callbacks. The task bookkeeping is cleared at once, while the
     * dialog work is posted to the main thread. Example: item title "Radio" with song title "Song
     * A" becomes "Radio", two line separators, then "Song A". The status text lists online state,
     * current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);

                    // The empty metadata is compared by reference with TrackMetadata.empty(), so
                    // the empty result that onPrepareDialog passes for known-bad streams falls
                    // into the title-only branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String endOfLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (metadata.status != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline)) + endOfLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endOfLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endOfLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + endOfLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those dialog sections
                    // stay hidden after a fetch.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Flagged before showDialog because onPrepareDialog returns early while
                    // showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(2 /* DIALOG_TRACK_INFO */);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending metadata fetch, as showTrackInfo does when a result arrives.
     */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Resets the stored scroll so that the next preparation of the dialog starts at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoLoading() {
        removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);
    }

    /**
     * False for a null uri and for the uri already recorded as bad; any other uri counts as new.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Uses the managed-dialog API: the platform calls this once per id, calls onPrepareDialog on
     * every showDialog, and removeDialog discards the instance so that the next show creates it
     * again. Id 2 is the track-info dialog and id 3 the fetch progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 /* DIALOG_TRACK_INFO */:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so that a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3 /* DIALOG_GETTING_TRACK_INFO */:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a fetch is running; the item and dialog
                        // are released together with the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);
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
     * For dialog 2, fills each section from the trackInfo strings. For dialog 3, starts the
     * metadata fetch for gettingTrackInfoItem, so every show of the progress dialog, including
     * after recreation, begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 /* DIALOG_TRACK_INFO */) {
            // Skips filling when the dialog is not meant to be showing or its view has not been
            // inflated.
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;

            TextView tv;

            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // Track artist
            TextView info;
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            info = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoArtist);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (info != null) info.setVisibility(View.GONE);
            }

            // Track album
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            info = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (info != null) info.setVisibility(View.GONE);
            }

            // Track year
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            info = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoYear);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (info != null) info.setVisibility(View.GONE);
            }

            // Shoutcast metadata
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The stored scroll is reapplied only here, when a description is shown. It is
                    // posted so that it runs after layout, when the content height is known.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        } else if (id == 3 /* DIALOG_GETTING_TRACK_INFO */) {
            // Read once into a final local so that the callbacks refer to this item even if the
            // field changes later.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // For streams, a uri already recorded in lastBadUrl skips the fetch and shows an
                // empty result.
                if (item.type.isLiveStream()) {
                    // Stream
                    if (isNewUrl(item.uri)) {
                        // Live stream path. The fetch is started only for a uri not yet marked
                        // bad; a result that is not TrackMetadata records the uri in lastBadUrl
                        // and closes the progress dialog without showing info.
                        gettingTrackInfoItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void metadataUpdated(final Metadata metadata) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (metadata instanceof TrackMetadata) {
                                                showTrackInfo(item, (TrackMetadata) metadata);
                                            } else {
                                                lastBadUrl = item.uri;
                                                trackInfoTask = null;
                                                gettingTrackInfoItem = null;
                                                removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;

                        // The task's result comes back through the callback, which posts to the
                        // main handler before touching dialogs.
                        metadataTask.execute(item.uri);
                    } else {
                        // Prevent fetching the same info from the same dodgy stream more than once
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream path. A failed fetch just closes the progress dialog and, unlike
                    // the stream path, does not mark the uri as bad.
                    gettingTrackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void metadataUpdated(final Metadata metadata) {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (metadata instanceof TrackMetadata) {
                                            showTrackInfo(item, (TrackMetadata) metadata);
                                        } else {
                                            trackInfoTask = null;
                                            gettingTrackInfoItem = null;
                                            removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened as file descriptors. The path is the item uri,
                    // prefixed with the playlist's folder, or ASSET_FOLDER when there is no
                    // playlist, unless that folder is null or empty.
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;

                        try {
                            String filename = item.uri;

                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed; the catch then shows the dialog with title and
                            // description only.
                            assetMetadataTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched by uri with the stream metadata task.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamMetadataTask;

                        streamMetadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, removal is posted so that it runs after this preparation
                // pass has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3 /* DIALOG_GETTING_TRACK_INFO */);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is not used; canWriteSettings
     * is checked directly, and if it passes with a request still pending, the flow continues to
     * the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone when no TelephonyManager is returned or when its phone type is
     * anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone target has telephony; each failure shows its own
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, final int type) {
        String externalErrorMessage;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            externalErrorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, externalErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types passed by the sound menu flow are accepted; any other
     * value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Intro" with artist "Band" and album "Live" but no year gives "Intro (Band,
     * Live)". A uri is appended after a space when the item has a link. An item without a title
     * uses its uri alone. The result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;

                // Artist
                boolean withArtist = audioItem.artist != null && audioItem.artist.length() > 0;

                // Album
                boolean withAlbum = audioItem.album != null && audioItem.album.length() > 0;

                // Year
                boolean withYear = audioItem.year != null && audioItem.year.length() > 0;

                // The bracket is added only when at least one of artist, album or year is present,
                // and the present ones are joined with ", ".
                if (withArtist || withAlbum || withYear) {
                    text += " (";
                    if (withArtist) {
                        text += audioItem.artist;
                        if (withAlbum) {
                            text += ", " + audioItem.album;
                            if (withYear) {
                                text += ", " + audioItem.year;
                            }
                        } else if (withYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (withAlbum) {
                        text += audioItem.album;
                        if (withYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (withYear) {
                        text += audioItem.year;
                    }

                    text += ")";
                }

                // Link
                if (audioItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a connected service. Previous and
     * next go through the service when it holds this playlist; otherwise they move the selection
     * in the local playlist and redraw the list. The repeat indicator cycles through the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current track, or track 0 when there is no playlist.
                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585653954_1b69cbac22");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step and
                // showing its message through setRepeatMode.
                String message;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so that onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so that a menu built later does not start progress that
     * has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Asks the manager to read the saved playlist JSON, passing the maximum acceptable age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxExpiresInMillisecs) {
        Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.LOAD", null, this, Audioplayer_1585653954_1b69cbac22_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585653954_1b69cbac22_playlist.json");
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiresInMillisecs);
        startService(intent);
    }

    /**
     * Hands the playlist to the manager through the static setter before starting SAVE, so that
     * the manager has it when it handles the intent. The answer arrives as PLAYLIST_SAVED or an
     * ERROR_SAVING status.
     */
    private void savePlaylist() {
        // Save new playlist
        Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.action.SAVE", null, this, Audioplayer_1585653954_1b69cbac22_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585653954_1b69cbac22_playlist.json");
        Audioplayer_1585653954_1b69cbac22_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for instance state and shows it when the title view can be found, looking
     * the view up again after it has been cleared.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from this one but is the same playlist as the new
        // list, the playing track's index is found again. The service playlist's own index is used
        // if its item is the service's current item; otherwise newPlaylist is searched by item,
        // then by uri. Example: the service plays old index 4, and the new list gained a track
        // before it, so indexOf gives 5 and 5 is selected.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it, and the new list is not
                    // handed over.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Select the same track that is playing
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback position is carried over so that the new list resumes at the same
                // point.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Stores the service. It then gives the service this playlist if it holds none or an empty
        // one, or adopts the service's instance if both are the same playlist, so that both sides
        // share the current index. Finally it runs any automatic playback that waited for the
        // connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService, or the
            // cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marks the binding as live so that playTrack does not bind again.
            audioServiceBoundFlag = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the adopted instance too, so the rows reflect
                        // the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBoundFlag = false;
        }
    };

    /**
     * On connection, switches the cache service to the shared cache file and then merges this
     * screen's own cache file into it, in that order.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Audioplayer_1585653954_1b69cbac22_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheServiceBound = false;
            playlistAdapterHolder = null;
        }
    };

    /**
     * Turns the playlist manager's results into screen updates. Loaded and expanded playlists
     * replace the current one and keep the stored repeat and shuffle modes. A not-loaded result
     * starts an expansion. An ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is also true when the service
                // has no playlist, so that the service then receives the new list.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audioplayer_1585653954_1b69cbac22_PlaylistManager.getPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before showPlaylist, so that automatic playback there
                    // sees the service already holding the new list.
                    syncServicePlaylist(playlist);

                    showPlaylist();
                    // A loaded playlist is saved straight back, while an expanded one is left to
                    // the manager's own SAVE_AFTER_EXPANDING step.
                    savePlaylist();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audioplayer_1585653954_1b69cbac22_PlaylistManager.getPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585653954_1b69cbac22.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs a PlaylistStatus constant name and throws on any other string;
                    // among the errors, only ERROR_EXPANDING has work to do, which is to end the
                    // refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list and position views from audio service broadcasts. All of them are dropped
     * while the service holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.STATE");
                int playerType = intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 0);

                // Any state change redraws every row so that the play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are skipped while seekBar is null, which is the case after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                return;
            } else if ("net.ixlerel.dev423122.app651274.broadcast.ERROR".equals(intentAction)) {
                // Only error broadcasts that carry a message change the status text.
                String message = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Each run flips the time label between visible and invisible, which makes it blink; nothing
     * happens until the label has been found.
     */
    private BlinkHandler progressRunnable = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, showing "0:00" when the
     * service reports -1. It posts itself again after 1000 ms only while the service is playing,
     * so the updates stop once playback stops.
     */
    private Runnable seekUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdateRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread to reconcile the cache entries of every track with the files on
     * disk and with what the service is playing. It returns whether any entry changed, so
     * onPostExecute redraws the list only when needed. The activity field must be set before
     * execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audioplayer_1585653954_1b69cbac22 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true whenever an entry is pinned, unpinned or changes state.
            boolean saveCacheFile = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoStartDownloads = CacheSettings.isKeepDownloaded();
                boolean autoResumeQueued = CacheSettings.isAutoResumeQueued();

                if (activity.audioService != null) {
                    // hasPlaylist is checked again at each use, so tracks count as the current one
                    // only when the service holds this same playlist.
                    boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean matchingUrl = track.isSameAs(nowPlaying);

                            boolean knownUri = activity.audioCacheService.containsItem(url);

                            if (knownUri) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only when keep-downloaded is on and
                                // its file exists; otherwise it is unpinned. With keep-downloaded
                                // off, every pinned entry is therefore unpinned.
                                if (cacheItem.pinned) {
                                    // Pinned
                                    boolean fileExists = false;
                                    if (autoStartDownloads) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File outFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (outFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        saveCacheFile = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry becomes pinned when
                                    // keep-downloaded is on and its file exists; otherwise it goes
                                    // back to NONE.
                                    CacheItem.State newState = cacheItem.state;
                                    if (newState == CacheItem.State.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoStartDownloads) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File outFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                    if (outFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                        }

                                        saveCacheFile = true;
                                    }
                                }

                                // cacheItem was fetched before the updates above, so this branch
                                // tests the state it had at that time. QUEUED remote tracks that
                                // are not live streams resume downloading when auto-resume is on,
                                // and PLAYING or STREAMING entries that are not the service's
                                // current track become STOPPED.
                                CacheItem.State state = cacheItem.state;
                                if (autoResumeQueued && state == CacheItem.State.QUEUED) {
                                    if (track.isRemote()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.audioCacheService.download(track.uri);
                                        }
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!hasPlaylist || !matchingUrl) {
                                        activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                        saveCacheFile = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (hasPlaylist && matchingUrl) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.PLAYING);
                                    }

                                    saveCacheFile = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
                                    saveCacheFile = true;
                                }
                            }
                        }
                    }
                } else { // Service is not bound
                    // Without a service, only the pinned and downloaded file checks run; no
                    // playback states are touched.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;

                            boolean knownUri = activity.audioCacheService.containsItem(url);

                            if (knownUri) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (autoStartDownloads) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File outFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (outFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        saveCacheFile = true;
                                    }
                                } else {
                                    CacheItem.State newState = cacheItem.state;
                                    if (newState == CacheItem.State.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoStartDownloads) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File outFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                    if (outFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                        }

                                        saveCacheFile = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return saveCacheFile;
        }

        /**
         * The adapter is refreshed only for a pass that finished without cancellation and changed
         * at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    // Sync new states with the UI
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The remaining overrides answer fixed configuration questions from the base class: no custom
     * window colour, toolbar enabled, not a detail screen, and "Soundboard" as the analytics type.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * A swatch value of -1 leaves the previous toolbar colour in place; the title text colour is
     * ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }
}
