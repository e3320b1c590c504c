/*
 * Displays a playlist of audio tracks in a RecyclerView and drives playback by sending action
 * intents to an audio service. The activity binds that service in onStart and unbinds it in
 * onStop, registering and unregistering three local broadcast receivers at the same points.
 * Expandable playlists are loaded, expanded and saved through a separate playlist manager service,
 * which hands its result back through a static shared playlist plus a local broadcast. The
 * activity then adopts that playlist and passes it on to the audio service. Long-press menus set a
 * track as ringtone, notification or alarm sound after a permission flow, and numbered dialogs
 * fetch and show track metadata through background tasks.
 */
package net.ixlerel.dev423122.app651274;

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

/**
 * The adapter reports row clicks and long presses back through the two listener interfaces. The
 * index it passes is a playlist index, which playTrack and the context menu handlers use directly
 * to find the item in playlist.
 */
public class Audioplayer_1585654187_7a2a495d99 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Metadata callbacks therefore post through it, so dialog removal and display
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * These track-info fields are filled by showTrackInfo and copied into dialog 2 by
     * onPrepareDialog. They are also written to and read back from the instance state bundle, so
     * their contents survive recreation of the activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewUrl compares urls against this value. A live-stream url equal to it skips the network
     * fetch and is shown with empty metadata. The field is volatile, so a write on one thread is
     * visible to reads on any other thread.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is meant to be open; its OK button and cancel handlers clear it.
     * onPrepareDialog fills the view only when it is true, and onCreate then loads the playlist
     * with max age 0 instead of one day.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Holds the refresh menu item only while the menu contains it. When it is null,
     * showRefreshAction cannot expand the spinner and instead records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private RefreshCacheTask refreshTask;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu checks it and expands the spinner as soon as refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only for
     * expandable playlists and is carried across recreation in the state bundle.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    /**
     * The item whose track info is being fetched. It is set before dialog 3 is shown and cleared
     * by showTrackInfo, by a cancel, or by a failed asset open. It is also saved in state, and a
     * restored value makes onCreate pass max age 0 when loading the playlist.
     */
    AudioItem pendingItem;
    private int toolbarColor;
    private String statusText;
    int appNameIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from the podcast preferences on every onStart, so a change made elsewhere is
     * picked up when the activity returns.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    private int statusColor = -536870913;
    private int navColor = -536870913;
    private CacheStatusListener statusListener;
    /**
     * bindingRequested covers the gap between bindService and onServiceConnected. Because of it,
     * onStart does not bind twice, and onStop still unbinds a connection that has not connected
     * yet.
     */
    private boolean audioBound = false;
    private boolean bindingRequested = false;
    /**
     * When true, track 0 is played once both the playlist and the service are available. Both
     * onServiceConnected and refreshPlaylistView clear it after use, so the first track is started
     * at most once.
     */
    private boolean playFirstOnConnect;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; reading it back yields the AudioService
            // instance that every direct call below uses.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Nothing happens until both the playlist and the service exist. A service with an
            // empty or missing playlist is given ours. One already holding a playlist with the
            // same id makes the activity adopt the service's instance, so the current index and
            // position shown here match the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // there is no playlist, lets set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // A service holding a different playlist is left alone here. It only switches
                    // to ours when a track is played through playTrack or the play button.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay index from the launching intent takes precedence over
                // playFirstOnConnect. Both are cleared afterwards, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here. onStop still unbinds whenever bindingRequested is
            // set, even after a disconnect.
            audioBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is first switched to one cache file, and only then asked to load a
            // second, activity-specific file and merge it in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Let's tell the service which cache file we're using...
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1585654187_7a2a495d99_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The status listener is dropped together with the connection, so nothing keeps
            // notifying through a service that is gone.
            statusListener = null;
        }
    };
    /**
     * Each run toggles the current-time label between visible and invisible. blinkOn flips after
     * every call, so successive runs alternate. A null label makes the run do nothing, including
     * not flipping blinkOn.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms while the service is playing. Once playback stops, the chain ends and has to be
     * restarted by posting the runnable again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is no position to show. The label then reads 0:00,
                // while the seek bar still receives -1.
                if (position == -1) {
                    seekBar.setProgress(position);
                    // The label is found on first use and kept in timeCurrent, so later ticks skip
                    // the view lookup.
                    if (timeCurrent == null) {
                        timeCurrent = findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText("0:00");
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrent == null) {
                        timeCurrent = findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(TimeFormatter.format(position));
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };
    /**
     * The display rotation captured in onCreate. onPause compares the current rotation with it: if
     * they are equal it stops playback, and if they differ the pause is taken as a rotation and
     * playback continues.
     */
    private int initialRotation = -1;
    /**
     * -1 means no autoplay. It is set from the AutoPlayTrack extra of the launching intent and
     * consumed by whichever of onServiceConnected or refreshPlaylistView first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the fixed word and appends a suffix. For example, "Soundboard" becomes
     * "soundboard", so the result is "soundboard_event".
     */
    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585654187_7a2a495d99_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchCode) {
        // -1 marks a missing swatch; in that case the previously stored toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585654187_7a2a495d99_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so item updates do not
        // trigger a relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameIndex stays -1 until resolved. It is resolved once per instance.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        boolean needInfoTask = false;
        // Reads back every key that onSaveInstanceState writes, so the key strings in both methods
        // must stay identical. A missing boolean reads as false and a missing string as null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was in progress. That later makes the
            // playlist load pass max age 0 rather than one day.
            if (pendingItem != null) {
                needInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status or error text to the title view, which also stores it
            // again for the next save.
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist later, so no second request is started here.
        if (!Audioplayer_1585654187_7a2a495d99_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audioplayer_1585654187_7a2a495d99_track_types, R.array.Audioplayer_1585654187_7a2a495d99_track_files);
            if (expandable) {
                needRefreshAction = true;
                // Max age is one day. When a track-info dialog is showing or being
                // fetched, 0 is passed instead.
                boolean refreshIfCached = (!showingTrackInfo && !needInfoTask);
                // With no track-info dialog involved, the maximum age passed is 86,400,000 ms;
                // otherwise it is 0.
                loadPlaylist(refreshIfCached ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, so the
                // list appears without a round trip through the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so isSamePlaylist can match this list against
                // the one the service holds.
                builder.playlistId = "Audioplayer_1585654187_7a2a495d99/playlist_0";
                Playlist.PlaylistBuilder tracks = builder.fromFilesArray(this, R.array.Audioplayer_1585654187_7a2a495d99_track_files, R.array.Audioplayer_1585654187_7a2a495d99_track_titles, R.array.Audioplayer_1585654187_7a2a495d99_track_descriptions, R.array.Audioplayer_1585654187_7a2a495d99_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // we're currently getting a playlist
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value. This only runs on a
                // fresh start, because a restored bundle already carried both values.
                expandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audioplayer_1585654187_7a2a495d99_track_types, R.array.Audioplayer_1585654187_7a2a495d99_track_files);
            }

            // Only expanding shows the spinner; a plain load in progress leaves the menu as it is.
            if (Audioplayer_1585654187_7a2a495d99_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // let's show an Ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is recorded here for onPause to compare against.
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // BIND_AUTO_CREATE creates the service if needed and binds in a single step. The
        // PLAYER_TYPE extra of 1 matches the playerType the activity assigns to the service
        // everywhere else.
        if (!audioBound && !bindingRequested) { // Let's bind our service
            bindingRequested = true;
            Intent serviceIntent = new Intent("net.ixlerel.dev423122.app651274.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering. Each start and stop pair therefore registers and unregisters each
        // receiver once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts,
        // which PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resynchronise on restart. An EXPANDED status expands again,
        // SAVED reloads with a one-day max age, and any other status leaves the current list in
        // place.
        if (expandable) {
            AdLoader.reset();

            PlaylistStatus status = Audioplayer_1585654187_7a2a495d99_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the device was rotated while paused.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); // Main window, not secondary screens
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // Stores the first fully visible row, so restoreListPosition can scroll back to it after
        // the next adapter refresh.
        saveListPosition();

        // Cleared on every pause. Only a retain call made during the current teardown then stops
        // onDestroy from stopping playback.
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
        // The platform calls this when the user leaves the activity, for example by pressing Home.
        // Playback stops unless the activity is being retained across a configuration change.
        if (audioService != null && !retaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop, unless the manager is already saving or
        // expanding it.
        if (expandable && !Audioplayer_1585654187_7a2a495d99_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also makes the task's isCancelled checks true, so its loop ends early and
        // onPostExecute is skipped.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds even when the binding is only requested, because a pending bindService already
        // holds the connection. Both flags are reset so the next onStart binds again.
        if (audioBound || bindingRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindingRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitle is cleared, so showStatusText looks the view up again after the activity
        // restarts.
        trackTitle = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a later onCreateOptionsMenu
        // does not expand it again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // During a configuration change retaining is true, so a rotation keeps the music playing,
        // while a real finish stops it.
        if (audioService != null && !retaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // A running metadata task is cancelled, so its callback does not reach a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this between onStop and onDestroy during a configuration change. The
        // flag it sets lets onDestroy skip stopping playback.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored as a Parcelable, so AudioItem must implement Parcelable for this
        // call to compile.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. Otherwise the key is not
        // written and restores as 0, which is getInt's default in onCreate.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This method is called after {@link #onStart} when the activity is
     * being re-initialized from a previously saved state, given here in
     * <var>savedInstanceState</var>.  Most implementations will simply use {@link #onCreate}
     * to restore their state, but it is sometimes convenient to do it here
     * after all of the initialization has been done or to allow subclasses to
     * decide whether to use your default implementation.  The default
     * implementation of this method performs a restore of any view state that
     * had previously been frozen by {@link #onSaveInstanceState}.
     *
     * <p>This method is called between {@link #onStart} and
     * {@link #onPostCreate}.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     *
     * @see #onCreate
     * @see #onPostCreate
     * @see #onResume
     * @see #onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Places a playlist carrying only the id, source, modes and activity name into the manager's
     * shared slot. It then asks the manager to fill it from the four resource arrays and save the
     * result to the JSON file; the outcome arrives later as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585654187_7a2a495d99_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1585654187_7a2a495d99/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585654187_7a2a495d99_track_files);
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585654187_7a2a495d99_track_titles);
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585654187_7a2a495d99_track_descriptions);
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585654187_7a2a495d99_track_types);
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585654187_7a2a495d99_playlist.json");
        expandIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows at once, or is deferred until the menu exists.
        showRefreshAction();
    }

    private boolean expandable;

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then starts any pending autoplay. A null recyclerView makes the whole call do nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585654187_7a2a495d99));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the adapter holds the new data, so the stored
        // row index refers to the right item.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service that is already playing, or is
                // paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was played, so a later refresh does not start
                // it again.
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay, only playFirstOnConnect can start playback from
                // here.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585654187_7a2a495d99");
    }

    /**
     * Moves the playlist cursor first, then reads the item from the adapter. Only when both the
     * item and the service exist is the playlist handed to the service and a play intent carrying
     * the index started.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes showStatusText fetch it again on its next call.
            trackTitle = null;
            // If the service is not bound yet, binding with the same play intent makes
            // onServiceConnected run once it connects.
            if (!audioBound) {
                bindingRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE as its
     * enum name, which loadSavedRepeatMode turns back into a constant with valueOf. A null or
     * empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns whether the write succeeded; that result
                // is not checked here.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // A single Toast is reused, so repeated taps replace its text instead of queueing
                // a new toast each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when no preferences object comes back. With a
        // preferences object, the default string is OFF's name, so the stored value normally
        // decides. The fallbacks order is playlist, then service, then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the preferences file shared under the SoundBoardActivity name. A stored string that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the shared file
        // the repeat mode lives in. A missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The index is NO_POSITION when no row is fully visible, for example with an empty
            // list. That case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is forced into the action bar with an icon when sharing is enabled;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // With the refresh item present, a spinner request made before the menu existed is
        // honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current repeat mode. OFF, and any value not
        // listed, falls to repeat_mode_off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one, handled stays false and the
                // selection goes on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.refresh:
                // The position is saved before expanding, so refreshPlaylistView reopens the
                // rebuilt list at the same row.
                saveListPosition();
                expandPlaylist();
                handled = true;

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audioplayer_1585654187_7a2a495d99");
                break;
            case R.id.share:
                Intent intent = null;
                String text = "";
                // The share text is built from the service's now-playing title plus its link if it
                // has one. Otherwise it uses the local current track's label, and as a last resort
                // a listening-to line with the app name. For example, title T with a linked uri U
                // gives listening_to(T), a space, then U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The placeholder no-track string is not worth sharing, so it is treated like
                    // an empty title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                handled = true;
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * All context actions start enabled; the ringtone entry additionally requires a
     * telephony-capable device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the service holds a playlist with the same id as ours. This decides whether prev
     * and next go to the service or only move the local cursor.
     */
    private boolean hasActivePlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all. Each added entry's group id encodes the action (1
        // ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the playlist index,
        // which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneDevice()) {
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
        // An item id of -1 carries no playlist index, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // metadata fetch for pendingItem.
        if (groupId == 6) {
            // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need WRITE_SETTINGS. Without it, the user is sent to the system
        // settings screen, and onActivityResult continues with pendingType and pendingIndex.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getTrackLabel(audioItem);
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
            case 11: {
                // download, then play
                if (this.playlist == null) {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(index);
                // Only remote, non-live items can be downloaded; everything else ends the case
                // without action.
                if (audioItem == null || (!audioItem.isRemote()) || audioItem.type.isLiveStream()) {
                    break;
                }
                // Two separate request codes keep the play and load PendingIntents distinct, so
                // neither replaces the other.
                int requestCode = RequestCodes.next();
                String title = audioItem.title;
                Intent start = new Intent("net.ixlerel.dev423122.app651274.audio.action.PLAY", null, this, AudioService.class);
                start.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", index);
                start.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                if (playlist != null) {
                    start.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_ID", playlist.id);
                }
                start.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585654187_7a2a495d99_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    start.putExtra("net.ixlerel.dev423122.app651274.extra.TITLE", title);
                }
                Intent load = Audioplayer_1585654187_7a2a495d99_PlaylistManager.createLoadIntent(this, "Audioplayer_1585654187_7a2a495d99_playlist.json");
                start.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), load, 0)
                );
                // The play intent is wrapped so the cache service can start it later. It carries
                // the playlist id, the manager prefix and a load intent, so the playlist can be
                // rebuilt when it fires.
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, start, 0);
                if (autoplayIntent != null) {
                    // Uses a direct call when the cache service is bound, and otherwise sends the
                    // same request as a DOWNLOAD intent with AUTOPLAY set.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585654187_7a2a495d99");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12: {
                // download only
                if (this.playlist == null) {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || (!audioItem.isRemote()) || audioItem.type.isLiveStream()) {
                    break;
                }
                // A plain download without an autoplay intent; when the service is not bound, the
                // intent says AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585654187_7a2a495d99");
                break;
            case 15:
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585654187_7a2a495d99");
                break;
            case 16: {
                boolean handled = false;
                // Pauses only when the service holds this playlist and the index is its current
                // track; otherwise the entry is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        handled = true;
                    }
                }
                if (handled) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                boolean handled = false;
                // Same guard as pause: the stop action is sent only for the service's current
                // track on this playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        handled = true;
                    }
                }
                if (handled) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                boolean handled = false;
                // Playback is stopped first if the index is the current track, and then the
                // archive size for that uri is set to 0. The list is redrawn only if one of these
                // steps ran.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            handled = true;
                        }
                    }

                    if (handled) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setArchiveFileSize(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setArchiveFileSize(playlist.getUri(index), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Uses a direct delete when the cache service is bound, and otherwise a
                        // DELETE intent carrying the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * ringtoneType here is the menu group (1 to 3), not a RingtoneManager constant. It doubles as
     * the permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void saveWithPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog comes first. Its OK button requests
            // the permission, and any other choice clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585654187_7a2a495d99.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps menu groups to RingtoneManager types. Group 3 becomes TYPE_ALARM, whose value
            // is 4, so the two numberings differ from there on. The pending state is cleared
            // because the work is done.
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE. Back
        // or a tap outside the dialog goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu groups sent by saveWithPermission, and pendingIndex
        // supplies the track. The pending state is cleared on every path, whether or not
        // permission was granted.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Code 50 links the system settings screen's return to onActivityResult. The package uri opens
     * the write-settings page for this app directly.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.ixlerel.dev423122.app651274"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 this permission is granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and set to null once results arrive.
     */
    TrackInfoTask infoTask;

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Pending state is cleared at once on the calling thread; the dialog work is then posted
        // to the handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result or the empty-metadata value gives only the item title and no
                    // server section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, item title A and song title B give A, two line
                            // separators, then B.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online. The listener counts and bitrate are
                        // formatted into the lines that follow.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 copies these fields into the view and restores
                    // trackInfoScrollY, which was just set to 0.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null url never counts as new. A url equal to lastBadUrl also does not, and then
     * onPrepareDialog shows empty metadata without fetching.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /** Drops the pending track-info fetch. */
    void cancelTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /** A newly filled info dialog starts at the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoLoading() {
        // removeDialog drops the managed dialog completely, so the next showDialog(3) builds it
        // again through onCreateDialog.
        removeDialog(3);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
                // fetch and removes the dialog, so a new fetch gets a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so onPrepareDialog and state
                                // saving treat the dialog as closed.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // A prepare call without an open track-info dialog or an inflated view changes
                // nothing.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section, consisting of heading, divider and text, shows only when
                // its field is non-empty. Otherwise all three are set to GONE so they take no
                // space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the new text has been laid
                            // out and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                // With no pending item there is nothing to fetch. The removal is posted, so it
                // runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch metadata unless the url equals lastBadUrl. Other items read
                // tags from an asset or from the stream.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        AssetMetadataTask.AssetMetadataCallbacks callbacks = new AssetMetadataTask.AssetMetadataCallbacks() {
                            @Override
                            public final void onFetchedMetadata(TrackMetadata meta) {
                                Audioplayer_1585654187_7a2a495d99.this.showTrackInfo(item, meta);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callbacks);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    AssetMetadataTask.AssetMetadataCallbacks callbacks = new AssetMetadataTask.AssetMetadataCallbacks() {
                        @Override
                        public final void onFetchedMetadata(TrackMetadata meta) {
                            Audioplayer_1585654187_7a2a495d99.this.showTrackInfo(item, meta);
                        }
                    };
                    // Asset paths are taken relative to the playlist folder. For example, folder
                    // "sounds" and url "a.mp3" give "sounds/a.mp3". While a playlist is still
                    // loading, the assets folder every playlist uses stands in for its folder.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        infoTask = task;

                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for an asset path that cannot be opened.
                            // That case clears the pending state and posts the removal of the
                            // progress dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets read their tags from the
                        // stream url.
                        StreamMetadataTask task = new StreamMetadataTask(callbacks);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when an activity launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p/>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If permission is now granted, saveWithPermission
        // resumes with the stored type and index, and may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            } else {
                // we don't have permission, so give up
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules a device out.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is a playlist index. The checks run in this order: external storage mounted, playlist
     * present, item present, not live, and telephony required for ringtones. The file work itself
     * is done by SetRingtoneService, which also receives the playlist folder.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound. Otherwise ringtones require
                    // telephony, while notification and alarm sounds do not.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // pass work to service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Expects RingtoneManager types, not menu groups; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as mounted only in the writable MEDIA_MOUNTED state; a read-only mount
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
     * T, artist A and year Y with no album give "T (A, Y)". A linked item then adds a space and
     * its uri. An item without a title uses its uri alone, and the result is always wrapped in the
     * listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // title (artist, album, year)
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    title = label + ")";
                }
                text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585654187_7a2a495d99");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and all rows are redrawn.
                if (hasActivePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (hasActivePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffling is off
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    // shuffling is on
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                break;
        }
    }

    /**
     * If the menu item does not exist yet, the request is stored and onCreateOptionsMenu carries
     * it out later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a menu rebuilt later from expanding the spinner again.
        startProgressWhenReady = false;
    }

    /**
     * maxAge, in milliseconds, is passed to the manager. The result arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.action.LOAD", null, this, Audioplayer_1585654187_7a2a495d99_PlaylistManager.class);
        loadIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585654187_7a2a495d99_playlist.json");
        loadIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.action.SAVE", null, this, Audioplayer_1585654187_7a2a495d99_PlaylistManager.class);
        saveIntent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585654187_7a2a495d99_playlist.json");
        // The manager reads the playlist from the static shared slot, so the slot is filled before
        // the SAVE intent starts.
        Audioplayer_1585654187_7a2a495d99_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void showStatusText(String statusText) {
        // The text is kept in statusText so onSaveInstanceState can restore it after recreation.
        this.statusText = statusText;

        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(statusText);
        }
    }

    private boolean isCachedFileAvailable(String name) {
        // Returns false without a cache service or a non-empty name. Otherwise it checks that the
        // file path the cache service gives for the name exists.
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // If the service's playlist differs from the new one but has the same id, the new
                // list's cursor is moved to the track the service is on. A different id returns
                // early and leaves the service untouched.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched for by identity, then by uri.
                    // For example, an item moved from index 2 to 5 in the new list is found at 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is carried over whenever the service already had a
                // playlist; a service without one just receives the new list.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!hasActivePlaylist()) {
                return;
            }

            if ("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.STATE");
                intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 0);
                // A state change redraws every row through notifyDataSetChanged.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which resets the bar and shows its
                    // formatted time.
                    final int progress = intent.getIntExtra("net.ixlerel.dev423122.app651274.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    if (timeCurrent == null) {
                        timeCurrent = findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(TimeFormatter.format(progress));
                    }
                }
                return;
            } else if ("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.ixlerel.dev423122.app651274.broadcast.ERROR".equals(action)) {
                // Errors go to the title view through showStatusText, which also keeps them for
                // state saving.
                String message = intent.getStringExtra("net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or one with the current id.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the new list keeps the user's repeat and
                // shuffle settings.
                Playlist.RepeatMode repeatMode = Audioplayer_1585654187_7a2a495d99.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1585654187_7a2a495d99.this.getShuffleMode();
                Playlist loaded = Audioplayer_1585654187_7a2a495d99_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // A service that held no playlist or the same one is given the adopted list
                    // again.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading yields no playlist, it is built by expanding instead.
                expandPlaylist();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audioplayer_1585654187_7a2a495d99.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1585654187_7a2a495d99.this.getShuffleMode();
                Playlist expanded = Audioplayer_1585654187_7a2a495d99_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner is hidden even when no expanded list came back.
                hideRefreshAction();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585654187_7a2a495d99.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expanding error hides the spinner.
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(status);
                    switch (playlistError) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Reconciles each playlist item's cache entry with the keep-downloaded setting and with what
     * the service is playing, off the UI thread. The list is redrawn afterwards if anything
     * changed. The activity field must be set before execute.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1585654187_7a2a495d99 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A cancelled task, a false result or a missing list makes no
            // redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, so the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // keep decides whether downloaded files stay pinned, and queueDownloads whether queued
            // entries are started again.
            boolean keep = CacheSettings.isKeepDownloaded();
            boolean queueDownloads = CacheSettings.isAutoResumeQueued();
            if (activity.audioService != null) {
                boolean arePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item is used, so isSameAs
                // matches no row as current.
                AudioItem current = arePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                // isCancelled is checked for each item, so cancel(true) from onStop ends the loop
                // early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(current);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Pinned entries lose the pin if keep is off or the file is gone.
                            // Unpinned DOWNLOADED entries become pinned when kept and present, and
                            // are otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!keep || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.State state = cacheItem.state;
                            // Queued entries are downloaded again when auto-resume is on. PLAYING
                            // or STREAMING entries that are not the service's current track become
                            // STOPPED.
                            if (queueDownloads && state == CacheItem.State.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                if (!arePlaying || !isCurrentTrack) {
                                    activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Only the service's current track on this playlist goes on past here.
                        if (!arePlaying || !isCurrentTrack) {
                            continue;
                        }

                        // The current track's entry mirrors the service state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setState(url, CacheItem.State.STREAMING);
                            } else {
                                activity.cacheService.setState(url, CacheItem.State.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(url, CacheItem.State.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service, only pins and DOWNLOADED states are reconciled. The continue
                // statements skip setting changed when an entry needed no update.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }
}
