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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter is built with this activity passed three times.
 */
public class Audioplayer_1585658161_fb58266a46 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Taken once in onCreate; every receiver is registered and unregistered through this same
     * local manager, so their broadcasts never leave the app process.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by audioServiceConnection when the bind completes. It stays null until then, so
     * every use checks for null first; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown by the adapter. It stays null while the playlist manager is still loading or
     * expanding, and it is replaced whole by the manager broadcasts and by the service's copy on
     * connect.
     */
    private Playlist playlist;
    /**
     * Display rotation at creation, or -1 if no display was found; onPause compares it with the
     * current rotation to decide whether to stop playback.
     */
    private int startRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList or onServiceConnected sees it first consumes it and resets it to -1, so it plays
     * at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. Together with serviceBound it stops onStart from binding
     * twice while a bind is still pending, and lets onStop unbind a bind that never connected.
     */
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Becomes true only in onRetainCustomNonConfigurationInstance, which runs for a configuration
     * change between onStop and onDestroy. onDestroy and onUserLeaveHint then leave playback
     * running; onPause resets it for the next cycle.
     */
    private boolean retaining;

    private CacheStatusListener cacheStatusListener;
    /**
     * Cancelled and dropped in onStop so it cannot touch the list after the activity stops.
     */
    private CacheRefreshTask cacheRefreshTask;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audioplayer_1585658161_fb58266a46_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 means no color was found, so the earlier toolbarSwatch value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    /**
     * Restores the saved state, chooses between a synchronous and a service-built playlist, routes
     * volume keys to music, loads the banner ad and records the starting rotation. Binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585658161_fb58266a46_activity_title);

        recyclerView = this.findViewById(R.id.recycler);
        // The row size never depends on the adapter's contents, which lets RecyclerView skip a
        // full relayout when notifyDataSetChanged is called.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameIndex starts at -1 and is looked up once per instance; the share actions use it
        // to name the app when there is no track text.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        // Becomes true if the track-info dialog was open or its fetch was pending before
        // recreation; this forces the playlist to load with a maximum age of 0.
        boolean haveTrackInfoItem = false;
        // Only a recreated activity has a bundle; the keys read here match those written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // showingTrackInfo makes onPrepareDialog fill the results dialog again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfoItem = showingTrackInfo;
            // Restoring lastBadUrl means a stream that already gave no metadata is not fetched
            // again after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable means a metadata fetch was still running; the task itself is
            // not restored, only the item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not open, so a fresh dialog starts at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A status or error message shown before recreation is written back into the
            // track-title view.
            if (statusText != null) {
                showStatus(statusText);
            }

            // These three flags come back with the bundle so the refresh action and its progress
            // state survive rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which refreshList and onServiceConnected treat as no
            // auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; refreshList and onServiceConnected only auto-play row 0 while
        // this is true.
        autoPlayPending = false;
        // When the manager is idle, the playlist is chosen now. An expandable one is requested
        // from the manager by LOAD, and its answer arrives as a broadcast. Any other is built
        // synchronously here.
        if (!Audioplayer_1585658161_fb58266a46_PlaylistManager.isBusy(this)) {
            // Whether the playlist is expandable depends only on the track-type and track-file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585658161_fb58266a46_track_types, R.array.Audioplayer_1585658161_fb58266a46_track_files);
            if (playlistExpandable) {
                // Expandable playlists show the refresh action in the options menu.
                needRefreshAction = true;
                // The maximum age is one day. It drops to 0 when the track info
                // dialog was showing or being fetched before recreation.
                loadPlaylist(showingTrackInfo || haveTrackInfoItem ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The id "Audioplayer_1585658161_fb58266a46/playlist_3" must match the one in
                // expandPlaylist; isSamePlaylist checks against the service's playlist seem to
                // depend on it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1585658161_fb58266a46/playlist_3";
                // Tracks, titles, descriptions and types come from four parallel string arrays,
                // matched by position.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromFilesArray(this, R.array.Audioplayer_1585658161_fb58266a46_track_files, R.array.Audioplayer_1585658161_fb58266a46_track_titles, R.array.Audioplayer_1585658161_fb58266a46_track_descriptions, R.array.Audioplayer_1585658161_fb58266a46_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                // The playlist exists before onStart binds the service, so onServiceConnected can
                // hand it over or adopt the service's copy.
                playlist = tracksBuilder.build();
                // Attaches the adapter right away; auto-play inside refreshList has no effect yet
                // because audioService is still null.
                refreshList();
            }
        } else {
            // The manager is busy with an earlier request. On a fresh start the flags are worked
            // out again; after recreation the restored values are kept. The playlist stays null
            // until a manager broadcast brings one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585658161_fb58266a46_track_types, R.array.Audioplayer_1585658161_fb58266a46_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the progress action, or defers it until the menu
            // exists.
            if (Audioplayer_1585658161_fb58266a46_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The rotation read here is the baseline for onPause, which stops playback only when the
        // rotation has not changed.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    private static String getEventName() {
        // Gives "soundboard_event", the lower-cased activity type with "_event" added.
        return ("Soundboard").toLowerCase() + "_event";
    }

    /**
     * Reads the stream-type preference, binds the playback service if needed and registers the
     * three local receivers. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // BIND_AUTO_CREATE creates SoundboardService if it is not running. The START action and
        // PLAYER_TYPE 1 are the same values this activity sets on the service elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.ixlerel.dev423122.app651274.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so one start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            // These five actions cover the playback events that AudioServiceReceiver handles.
            IntentFilter iFilter = new IntentFilter("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Success and error results of SetRingtoneService.
            IntentFilter iFilter = new IntentFilter("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            // These actions cover the playlist manager's load, save, expand and error results,
            // which PlaylistManagerReceiver handles.
            IntentFilter iFilter = new IntentFilter("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
    }

    /**
     * Runs only when the activity comes back from stopped. For an expandable playlist it reads the
     * status the manager stored: EXPANDED leads to a new expansion and SAVED leads to a reload no
     * older than a day. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        // The ad loader is reset only on this expandable path, because the non-expandable case
        // returns before this point.
        AdLoader.reset();

        final PlaylistStatus status = Audioplayer_1585658161_fb58266a46_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Stops playback when the activity pauses with the same rotation it started with. A rotation
     * gives a different rotation value, so playback carries on across it. Then the scroll position
     * is stored and retaining is reset.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int screenRotation = display.getRotation();
                if (startRotation == screenRotation) {
                    // The stop is sent as an intent to the service's own class and stop action,
                    // not as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Stores the first fully visible row so restoreListPosition can scroll back to it after
        // the list is rebuilt.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Called when the user leaves by choice, for example with the home key. Playback is stopped
     * unless a configuration change is keeping the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retaining && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache refresh, unbinds, unregisters all three receivers and collapses the progress
     * action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1585658161_fb58266a46_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also covers a bind that has not connected yet; both flags are cleared so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes showStatus and the seek updates look the views up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A last stop for real finishes. During a configuration change retaining is true and playback
     * goes on. Any metadata fetch is cancelled so its callback cannot post into a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retaining && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change before onDestroy runs.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info, status, refresh and expandable state that onCreate reads back, using
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running; onCreate then reloads with a
        // maximum age of 0.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the results dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and the list exist and the service's playlist has the
        // same identity as this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * -1 until onCreate looks it up.
     */
    int appNameIndex = -1;

    /**
     * Publishes a playlist that carries only the id, modes and activity class as the manager's
     * static current playlist. It then starts EXPAND with the four array resource ids and the JSON
     * file name, and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585658161_fb58266a46_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1585658161_fb58266a46/playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager reads this static playlist, so it has to be set before startService.
        Audioplayer_1585658161_fb58266a46_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585658161_fb58266a46_track_files);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585658161_fb58266a46_track_titles);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585658161_fb58266a46_track_descriptions);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585658161_fb58266a46_track_types);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585658161_fb58266a46_playlist.json");
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the progress action now, or defers it through startProgressWhenReady if the menu
        // does not exist yet.
        showRefreshItem();
    }

    /**
     * Attaches or updates the adapter, scrolls back to the saved row, then honors one pending
     * auto-play request. It runs before the service connects too, and in that case the auto-play
     * part does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click, row and
            // context-menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585658161_fb58266a46));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean playingPlaylist = playlist.isSamePlaylist(serviceList);
                // A pending track plays only if the service is stopped, or paused on a different
                // playlist. Example: with autoPlayTrack 2 and the service playing another list,
                // nothing plays and the request is dropped; with the service stopped, row 2 plays.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            } else {
                // Without an explicit track, row 0 is played only if autoPlayPending was set;
                // otherwise nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                final Playlist serviceList = audioService.getPlaylist();
                final boolean playingPlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                    autoPlayPending = false;
                } else {
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then saves its enum name under
     * "REPEAT_MODE" so getRepeatMode finds it next time. A non-empty message is shown in the one
     * reused toast, so quick taps replace the text instead of stacking toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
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
     * The stored preference wins. The playlist, the service and OFF are used, in that order, only
     * when loadRepeatMode returns null, which happens only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Reads the enum name saved by setRepeatMode and defaults to OFF's name. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev423122.app651274.SoundBoardActivity", Context.MODE_PRIVATE);
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * getPreferences uses a file private to this activity, separate from the shared preferences
     * that hold the repeat mode; 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. When no row is fully visible, for example when one tall
     * row fills the screen, 0 is saved instead of NO_POSITION. Nothing is saved before the layout
     * manager exists.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { // if nothing is completely visible
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION from a row being removed, is ignored;
     * any other position plays and logs an analytics event.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585658161_fb58266a46");
    }

    /**
     * Moves the playlist's current index and, if the adapter has an item at that row and the
     * service is connected, gives the service this playlist and sends its play action with the
     * index. The local index moves even when nothing is sent.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Auto-play is turned off before every explicit play, so the service plays only the
            // requested track.
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next status update look it up again.
            trackTitleView = null;

            // A play request while unbound also binds with the same intent, so onServiceConnected
            // will run and set audioService.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row index, which
     * onContextItemSelected decodes. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            // The header falls back to a generic title when the row has no item.
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; devices without one still get the
        // notification and alarm entries.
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

    /**
     * Decodes the action from the group id and the row from the item id. An item id of -1 belongs
     * to no row and goes to the superclass, as does any group not handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int type = item.getGroupId();
        switch (type) {
            // Each sound-setting action first checks permission to write system settings. Without
            // it, the settings screen is offered and onActivityResult continues with
            // requestSetRingtone for the same request and row.
            case 1: { // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_FILE, index);
                } else {
                    requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FILE, index);
                }
                break;
            }
            case 2: { // Notification Sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, index);
                } else {
                    requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                break;
            }
            case 3: { // Alarm Sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_ALARM, index);
                } else {
                    requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_ALARM, index);
                }
                break;
            }
            case 4: { // Share
                if (!shareEnabled) {
                    break;
                }
                // Shares plain text built by describeItem, or a "listening to" line with the app
                // name when that text is empty.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String description = describeItem(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Stores the row as trackInfoItem and opens the progress dialog; onPrepareDialog for
            // that dialog starts the metadata fetch.
            case 6: { // Details
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // Only remote, non-live items can be cached. A PendingIntent that plays this row is
            // handed to the cache service, which can fire it when the download completes. The
            // bound service takes it directly; otherwise a DOWNLOAD intent starts the service with
            // AUTOPLAY set.
            case 11: { // Download to cache and play when ready
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent below gets its own request code from
                        // RequestCodes. With flags 0, PendingIntent.getService returns an
                        // existing PendingIntent when the request code and intent match, so
                        // reusing a code could bring back stale extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // action prefix and title, so it can play this row after the activity is
                        // gone.
                        Intent playIntent = new Intent("net.ixlerel.dev423122.app651274.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585658161_fb58266a46_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the play path reload the playlist from the
                        // same JSON file; it has its own request code for the reason given above.
                        Intent loadIntent = Audioplayer_1585658161_fb58266a46_PlaylistManager.createLoadIntent(this, "Audioplayer_1585658161_fb58266a46_playlist.json");
                        playIntent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService with flags 0 can return null here; in that case a toast
                        // reports that the audio service could not start, and nothing is queued.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585658161_fb58266a46");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Caches a remote, non-live item without playing it: directly through the bound
            // service, or with a DOWNLOAD intent whose AUTOPLAY is false.
            case 12: { // Download to cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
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
            // Cancelling needs the bound cache service; with no binding the request does nothing.
            case 13: { // Cancel the download
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 do the same thing: play the row and log it.
            case 14: { // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585658161_fb58266a46");
                break;
            }
            case 15: { // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585658161_fb58266a46");
                break;
            }
            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing; any other row is ignored.
            case 16: { // Pause the current track
                if (audioService != null && playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    final boolean playingPlaylist = playlist.isSamePlaylist(serviceList);
                    final boolean chosenIsCurrent = (playingPlaylist && playlist.isCurrentIndex(index));
                    if (chosenIsCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Stops under the same rule as pause: the row must be the service's current track in
            // this playlist.
            case 17: { // Stop the current track
                if (audioService != null && playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    final boolean playingPlaylist = playlist.isSamePlaylist(serviceList);
                    final boolean chosenIsCurrent = (playingPlaylist && playlist.isCurrentIndex(index));
                    if (chosenIsCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Sets the archived file size for the row's URI to 0. For the playing row, playback is
            // stopped first through the service, not by an intent.
            case 18: { // Reset the cache entry
                if (audioService != null && playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    final boolean playingPlaylist = playlist.isSamePlaylist(serviceList);
                    // When the chosen row is the one playing, playback is stopped before its cache
                    // entry is reset; the row stays in the playlist.
                    final boolean resettingPlaying = (playingPlaylist && playlist.isCurrentIndex(index));
                    boolean reset = false;
                    if (resettingPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setArchiveFileSize(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setArchiveFileSize(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        // The whole adapter is refreshed, because the row's cache state has
                        // changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the row, through the bound service or a DELETE intent to
            // AudioCacheService.
            case 19: { // Delete From Device
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.ixlerel.dev423122.app651274.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.ixlerel.dev423122.app651274.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed, including the ones skipped because
        // their enabled flag is off.
        return true;
    }

    /**
     * Values 1, 2 and 3 are both the permission request codes and the selectors for ringtone,
     * notification and alarm in requestSetRingtone and onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_FILE = 1;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * The pending request and row, with -1 meaning none. They live in fields because the
     * permission result and the settings screen return only a request code; each path that ends
     * the flow resets both to -1.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;

    /**
     * Remembers the request and row, then sets the sound at once if WRITE_EXTERNAL_STORAGE is
     * granted. Otherwise it asks for the permission, showing a rationale dialog first when the
     * system says to, and onRequestPermissionsResult finishes the job.
     */
    private void requestSetRingtone(final int request, int item) {
        permissionRequest = request;
        permissionItem = item;

        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button asks for the permission using the stored
            // permissionRequest; Cancel, back or any other button clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String requestTitle = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                };
                DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585658161_fb58266a46.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                };
                showPermissionRationale(requestTitle, onOKListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // The permission is already held, so the request code maps straight to a
            // RingtoneManager type and the pending state is cleared; a code outside 1 to 3 only
            // clears it.
            switch (request) {
                case REQUEST_READ_EXTERNAL_STORAGE_FILE: {
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_READ_EXTERNAL_STORAGE_ALARM: {
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionRationale(final String requestTitle, DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(requestTitle)
                .setPositiveButton(android.R.string.ok, onOKListener)
                .setNegativeButton(android.R.string.cancel, onOKListener)
                .setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    /**
     * The result carries only the request code, so the row comes from permissionItem. An empty
     * grant array means the request was cancelled and nothing is set. The pending state is cleared
     * afterwards for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_READ_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * 50 keeps the settings-screen result apart from the permission codes 1 to 3 in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request and row, then explains why the write-settings permission is
     * needed. OK opens the system screen for this package, and onActivityResult checks again when
     * the user returns.
     */
    private void requestWriteSettings(final int request, final int item) {
        permissionRequest = request;
        permissionItem = item;

        final String requestTitle = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        };
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen straight at this app's own
                        // toggle.
                        writeSettingsIntent.setData(Uri.parse("package:net.ixlerel.dev423122.app651274"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                    default:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                }
            }
        };
        showPermissionRationale(requestTitle, onOKListener, onCancelListener);
    }

    /**
     * Before Android M there is no per-app write-settings permission, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Two dialog ids: SHOW_TRACK_INFO_DIALOG (3) is the progress dialog that starts a fetch, and
     * SHOWING_TRACK_INFO_DIALOG (2) shows the results.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 3;
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    /**
     * Set when a stream fetch returned no TrackMetadata. While it equals an item's path,
     * isNewUrl prevents another fetch, and the item shows empty info.
     */
    volatile String lastBadUrl;
    /**
     * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The row whose metadata is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so the fetch can start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These strings hold the last fetched track info; onPrepareDialog shows each non-empty one,
     * and they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the results dialog, restored after the description is set.
     */
    int trackInfoScrollY;
    /**
     * True while the results dialog is open; either way of closing it clears this.
     */
    boolean showingTrackInfo;

    /**
     * Callback from the metadata tasks. It clears the pending fetch at once, then on the main
     * handler closes the progress dialog, builds the dialog text and opens the results dialog. A
     * stream item's title becomes the playlist title, two line breaks, then the song title, for
     * example "Radio", "", "Song"; the stream section lists status, listeners, peak, maximum and
     * bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem pointedAudioItem, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The callback may come from a background task, so all dialog and field work is posted
            // to the handler created with the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the progress dialog is created fresh and
                    // starts a new fetch the next time it is shown.
                    removeDialog(SHOW_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    // Null, or the value returned by TrackMetadata.empty() compared by reference,
                    // gives a title-only dialog with no stream section.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = pointedAudioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = pointedAudioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = pointedAudioItem.title;
                        }
                        shoutcast = "";
                        // A non-zero status shows the online text, and 0 shows offline.
                        if (trackInfo.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those sections; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pointedAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The results dialog reads the fields set above in onPrepareDialog, so they
                    // must be filled before showDialog.
                    showDialog(SHOWING_TRACK_INFO_DIALOG);
                    isNewUrl(pointedAudioItem.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so no fetch starts for it; any URL other than the remembered
     * failure counts as new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    // Drops the pending track-info fetch, as showTrackInfo does before it fills the fields.
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // A new track-info text starts at the top of the dialog.
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoLoading() {
        // removeDialog lets the next showDialog create and prepare the progress dialog again.
        removeDialog(SHOW_TRACK_INFO_DIALOG);
    }

    /**
     * The info view is inflated each time SHOWING_TRACK_INFO_DIALOG is created and is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Closing it in any way clears
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel listener cancels the running task and removes itself, so
        // the next show creates a new one.
        Dialog dialog;
        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            case SHOW_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                // Other ids go to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * SHOWING_TRACK_INFO_DIALOG shows each section's heading, separator and text only when that
     * value is non-empty. SHOW_TRACK_INFO_DIALOG starts a fetch every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty and hidden, with its heading and
        // separator, otherwise.
        if (id == SHOWING_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the "no title" text instead of a blank heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would clamp to the old content height.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOW_TRACK_INFO_DIALOG) {
            // A null item, for example when the dialog comes back without a pending fetch, only
            // removes the progress dialog.
            final AudioItem pointedAudioItem = trackInfoItem;
            if (pointedAudioItem != null) {
                // A live stream is fetched unless its path equals lastBadUrl; in that case empty
                // info is shown at once.
                if (pointedAudioItem.type.isLiveStream()) {
                    if (isNewUrl(pointedAudioItem.uri)) {
                        // trackInfoItem is set again so onSaveInstanceState records that a fetch
                        // is pending.
                        trackInfoItem = pointedAudioItem;
                        MetadataFetchTask.MetadataFetchCallbacks trackInfoFetchCallbacks = new MetadataFetchTask.MetadataFetchCallbacks() {
                            @Override
                            public void onFetchedMetadata(String url, TrackMetadata trackInfo) {
                                // A null result records this URL in lastBadUrl, so the next
                                // request for it shows empty info at once.
                                if (trackInfo == null) {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(pointedAudioItem, trackInfo);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoFetchCallbacks);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(pointedAudioItem.uri);
                    } else {
                        // Known failures skip the network; TrackMetadata.empty() makes
                        // showTrackInfo show a title-only dialog.
                        showTrackInfo(pointedAudioItem, TrackMetadata.empty());
                    }
                } else {
                    // Local and non-live items are read by a metadata task that reports
                    // TrackMetadata through the same showTrackInfo callback.
                    trackInfoItem = pointedAudioItem;
                    AssetMetadataTask.AssetMetadataCallbacks metadataCallbacks = new AssetMetadataTask.AssetMetadataCallbacks() {

                        @Override
                        public void onFetchedMetadata(TrackMetadata trackInfo) {
                            showTrackInfo(pointedAudioItem, trackInfo);
                        }
                    };
                    // Asset paths are relative to the playlist folder, or to Playlist.ASSET_FOLDER
                    // when there is no playlist. For example, folder "sounds" and URI "a.wav" open
                    // "sounds/a.wav"; an empty folder leaves the URI unchanged.
                    if (pointedAudioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallbacks);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String fileName = pointedAudioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetMetadataTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(SHOW_TRACK_INFO_DIALOG);
                                        showStatus(pointedAudioItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read from their URI
                        // by StreamMetadataTask.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCallbacks);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(pointedAudioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any phone type but PHONE_TYPE_NONE. With no TelephonyManager at all, the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    break;
                default:
                    result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony. Each
     * failure shows its own toast. On success it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int indexOfItem, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(indexOfItem)) {
                    audioItem = playlist.getItem(indexOfItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is pending,
     * requestSetRingtone goes on with the storage permission step; otherwise the pending state is
     * cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    requestSetRingtone(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Names the sound kind for toasts; any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from the title plus any of album, artist and genre, joined by ", " inside
     * parentheses, then the URI if the item has a link. For example "Song", album "LP" and genre
     * "Jazz" give "Song (LP, Jazz)". Without a title only the URI is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String genre = audioItem.genre;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasArtist || hasGenre) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasGenre) {
                        description += genre;
                    }
                    description += ")";
                }
                if (audioItem.hasLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description = description + audioItem.uri;
                }
            } else {
                final String audioFile = audioItem.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    // True when the cache service knows the file and it is still on disk.
    private boolean hasCachedFile(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The next visibility blinker sets on the time view; it flips on every run.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;
    private int positionMarker = -536870913;
    private int durationMarker = -536870913;
    /**
     * These flags decide which context-menu entries are added and are checked again when one is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu always shows the share item on the action bar; when false it
     * removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * One toast reused by setRepeatMode, so a new message replaces the shown one.
     */
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int toolbarSwatch;
    private String statusText;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Takes the service from the binder and marks it bound. A service with no tracks receives this
     * playlist. A service already playing the same playlist has its copy adopted here, so the list
     * shows its current index. Then any pending auto-play is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The service's playlist object replaces the local one and is given to the
                    // adapter, so both share one instance with the live current index.
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent plays at once here, without the
                // stopped-or-paused check that refreshList applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // switchCache is given the shared "audio_cache.dat" before loadAndMerge is given this
            // activity's own cache file, and the calls run in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1585658161_fb58266a46_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. -1 means no position and shows
     * "0:00". It posts itself again after 1000 ms only while the service is playing, so the
     * updates stop once playback does.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (timeView == null) {
                    timeView = findViewById(R.id.time_current);
                }
                if (timeView != null) {
                    timeView.setText(TimeFormatter.format(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (timeView == null) {
                    timeView = findViewById(R.id.time_current);
                }
                if (timeView != null) {
                    timeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        final int id = target.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives the service this playlist first, then plays its current index,
                // or row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1585658161_fb58266a46");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service;
            // otherwise only the local current index moves and the rows are redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String message = "";
            Playlist.ShuffleMode newShuffleMode;
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            String message = "";
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows a
            // toast describing the new mode.
            switch (repeatMode) {
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
            }
        }
    }

    /**
     * Shows or removes the share and refresh items. A progress request made before the menu
     * existed, recorded in startProgressWhenReady, is carried out here once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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

        // Only expandable playlists keep the refresh item; otherwise refreshItem is nulled so
        // showRefreshItem and hideRefreshItem leave the menu alone.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSelected = repeatItem.getSubMenu();
            if (repeatSelected != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatSelected.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist and set the mode without a toast. Refresh saves the scroll
     * position and starts an expansion. Share builds text from the playing track or the current
     * row. Anything not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.refresh:
                // The position is saved before expanding, so refreshList can scroll back to it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audioplayer_1585658161_fb58266a46");
                handled = true;
                break;
            case R.id.share: {
                String description = "";
                // The service's now-playing text is used unless it matches the "no track" string;
                // a linked item's URI is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                // With no track text at all, the share names the app instead.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The menu's refresh item, or null before the menu is created or when the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view, if it exists, to show that work is running;
     * otherwise the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when it exists and always clears any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady is a progress
     * request still waiting for the menu. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxDataAgeMillis.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which in turn starts an expansion.
     */
    private void loadPlaylist(long maxDataAgeMillis) {
        Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.action.LOAD", null, this, Audioplayer_1585658161_fb58266a46_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585658161_fb58266a46_playlist.json");
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static current playlist before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.action.SAVE", null, this, Audioplayer_1585658161_fb58266a46_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.FILENAME", "Audioplayer_1585658161_fb58266a46_playlist.json");
        Audioplayer_1585658161_fb58266a46_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings cache entries for this playlist in line with the cache settings and with what the
     * service is playing. It reports whether anything changed so that onPostExecute can redraw the
     * rows.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        Audioplayer_1585658161_fb58266a46 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modifiedCache) {
            // Rows are redrawn only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && modifiedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns false at once without a playlist or cache service. Each row is checked until the
         * task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            boolean autoCacheEnabled = CacheSettings.isKeepDownloaded();
            boolean autoStickyEnabled = CacheSettings.isAutoResumeQueued();

            // With no playback service, only the pinned and downloaded state is reconciled, and
            // entries the cache does not know are skipped.
            if (activity.audioService == null) {
                final int size = activity.playlist.size();
                for (int position = 0; position < size && !isCancelled(); position++) {
                    final AudioItem audioItem = activity.playlist.getItem(position);
                    if (audioItem != null) {
                        String path = audioItem.uri;
                        if (!activity.cacheService.containsItem(path)) {
                            continue;
                        }

                        final CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                        // A pinned entry stays pinned only while keep-downloaded is on and its
                        // file is still on disk; otherwise it is unpinned. A downloaded entry is
                        // pinned under the same test, or reset to NONE. Other states are left
                        // alone and do not count as a change.
                        if (cacheItem.pinned) {
                            if (autoCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setPinned(path, false);
                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            if (autoCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setPinned(path, true);
                            } else {
                                activity.cacheService.setState(path, CacheItem.State.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else {
                // playingItem is AudioItem.empty() when the service plays another playlist, so
                // isSameAs matches no row below.
                final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int size = activity.playlist.size();
                for (int position = 0; position < size && !isCancelled(); position++) {
                    final AudioItem audioItem = activity.playlist.getItem(position);
                    if (audioItem != null) {
                        String path = audioItem.uri;
                        final boolean playing = audioItem.isSameAs(playingItem);
                        if (activity.cacheService.containsItem(path)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // The same pin rules as the branch with no service, except that a
                            // pinned entry that stays pinned is not counted as a change.
                            if (cacheItem.pinned) {
                                if (!(autoCacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (autoCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(path, true);
                                } else {
                                    activity.cacheService.setState(path, CacheItem.State.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.State cacheItemState = cacheItem.state;
                            // With auto-resume on, a queued remote, non-live entry is handed back
                            // to the downloader.
                            if (autoStickyEnabled && cacheItemState == CacheItem.State.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if (cacheItemState == CacheItem.State.PLAYING || cacheItemState == CacheItem.State.STREAMING) {
                                if (!playingPlaylist || !playing) {
                                    activity.cacheService.setState(path, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while paused; a stopped service leaves it as it is.
                        if (playingPlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(path, CacheItem.State.STREAMING);
                                } else {
                                    activity.cacheService.setState(path, CacheItem.State.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(path, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither action changes anything
     * on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intentIn) {
            final String action = intentIn.getAction();
            if ("net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set.
            } else if ("net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR".equals(action)) {
                // Could not set ringtone.
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist,
     * with the saved repeat and shuffle modes, in the service and the list. NOT_LOADED starts an
     * expansion. An ERROR whose status is ERROR_EXPANDING hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intentIn) {
            final String action = intentIn.getAction();
            if ("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // autoPlay was worked out before playlist is replaced, so it compares the
                // service's playlist with the old list: true when the service has none or has the
                // same one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1585658161_fb58266a46_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs while the field still points at the new list, which
                    // it compares with the service's playlist to keep the current track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once; the expanded branch below skips
                    // this because the EXPAND request already asked the manager to save.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded.
                expandPlaylist();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1585658161_fb58266a46_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expansion is done, so the progress action started by expandPlaylist is
                // collapsed.
                hideRefreshItem();
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved.
            } else if ("net.ixlerel.dev423122.app651274.Audioplayer_1585658161_fb58266a46.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist failed.
                final String status = intentIn.getStringExtra("net.ixlerel.dev423122.app651274.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus constant name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intentIn) {
        }
    }

    /**
     * Applies playback broadcasts only while the service plays this activity's playlist; all of
     * them are ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intentIn) {
            final String action = intentIn.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Any state change redraws every row so play, pause and cache indicators match the
            // service.
            if ("net.ixlerel.dev423122.app651274.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intentIn.getStringExtra("net.ixlerel.dev423122.app651274.extra.STATE");
                final int playerType = intentIn.getIntExtra("net.ixlerel.dev423122.app651274.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixlerel.dev423122.app651274.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only once a seek bar reference exists; the time label is
                // looked up lazily and shows the position through TimeFormatter.
                if (seekBar != null) {
                    final int seekPosition = intentIn.getIntExtra("net.ixlerel.dev423122.app651274.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeView == null) {
                        timeView = findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("net.ixlerel.dev423122.app651274.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("net.ixlerel.dev423122.app651274.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("net.ixlerel.dev423122.app651274.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text through showStatus, which also
                // keeps it for onSaveInstanceState.
                final String errorMessage = intentIn.getStringExtra("net.ixlerel.dev423122.app651274.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track-title view, which is
     * looked up again whenever the cached reference has been cleared.
     */
    private void showStatus(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

}
