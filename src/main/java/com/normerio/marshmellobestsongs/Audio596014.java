/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, skip, seek, shuffle and repeat commands to AudioService as start-service
 * intents, redrawing the transport controls from that service's local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop unbinds
 * and unregisters them so the next onStart can bind again. Expandable playlists go through
 * Audio596014_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field and
 * sync it into the service. Each cache connection starts a CacheSyncTask that checks every track's
 * cache entry against the files on disk and the player's state. A per-row context menu can open a
 * track info popup, share text, or set a track as ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted.
 */
package com.normerio.marshmellobestsongs;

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
import android.view.SubMenu;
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
 * The activity is its own click listener for the transport buttons and is also PlaylistAdapter's
 * item-click and context-menu listener. The adapter therefore calls onItemClick and
 * onItemContextMenu with row indexes, and those indexes are positions in the playlist field.
 */
public class Audio596014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether up-navigation
     * is possible, passing the "material" argument.
     */
    private static AndromoActivity.ParentNavigation navHelper = new AndromoActivity.ParentNavigation();
    // Package accessible fields
    int accentColor = -1;
    /**
     * True while the track info popup (dialog 2) is up. It is saved and restored across recreation
     * so onPrepareDialog refills the popup when the framework shows it again, and it is cleared by
     * the popup's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the popup's scroll view. onSaveInstanceState captures it,
     * updateTrackInfoViews reapplies it after layout, and it goes back to 0 whenever new info is
     * shown or the dialog is prepared afresh.
     */
    int trackInfoScrollY;
    /**
     * The five text fields below feed the popup. showTrackInfo fills them, updateTrackInfoViews
     * hides the heading, divider and text of any field that is null or empty, and all of them go
     * through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it before showDialog(3) so
     * onPrepareDialog knows what to look up. It is parcelled into saved state and cleared when the
     * lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata lookup, which is a ResolverCallback, AssetMetadataTask or
     * FileMetadataTask. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed.
     */
    PendingTask pendingTask;
    /**
     * A stream URI equal to this value skips the network lookup in onPrepareDialog. It is written
     * to and read from the saved-state bundle.
     */
    volatile String lastBadUri;
    /**
     * Set once in onCreate. playTrack, onClick and both receivers use it without a null check, so
     * the layout must contain R.id.recycler. CacheSyncTask reaches it through owner.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition use it to remember the first fully visible row in
     * the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    // Private vars
    private String statusText;
    /**
     * Whether the track arrays describe a playlist the manager must expand. onStop uses it to
     * decide whether to save, onRestart to decide whether to reload, and it survives recreation
     * through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both a playlist and a service are present. onCreate sets it
     * false, and only onServiceConnected and refreshPlaylistView read and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Only a starting value. applyToolbarTheme replaces it with the toolbar theme's primary text
     * color, or with the swatch text color, before any icon is tinted.
     */
    private int accentIconColor = -536870913;
    /**
     * applyToolbarTheme derives it from accentIconColor through the theme tint. The shuffle and
     * repeat icons use it while those modes are off.
     */
    private int secondaryIconColor = -536870913;
    /**
     * Last window color from the toolbar swatch; it is painted onto the music controls container.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind request,
     * so onStart does not request a second bind while one is pending, and onStop knows to unbind
     * even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context entries. They are
     * checked both when the menu is built and again when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned, or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, which happens on the UI thread, so runnables posted
     * to it run on that thread even when the poster is a background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Remembers that the busy spinner should appear once the refresh menu item exists.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshRequested;
    /**
     * Whether the options menu keeps its Refresh item. It is true for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed
     * once, by onServiceConnected or refreshPlaylistView, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and the row index waiting for a
     * permission outcome. -1 means nothing is pending, and every decline, cancel or finished
     * result resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * still hold the old reference after onStop unbinds. Code that uses it checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes. Context menu actions fall back to start-service
     * intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it, and onStop unregisters it and sets the
     * field to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shown in the list. onServiceConnected swaps in the service's instance when the
     * two describe the same playlist, and the LOADED and EXPANDED broadcasts replace it with the
     * manager's loaded playlist.
     */
    private Playlist playlist;
    /**
     * A new task is started on each cache connection, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. It stays null until that dialog has
     * been created, so the popup helpers check it first.
     */
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from the bind request in onStart until onStop unbinds or the cache connection drops.
     */
    private boolean cacheBound;
    private AudioCacheInterface cacheCallback;
    /**
     * updatePlaybackUi looks it up again each time, and onStop sets it to null. After that,
     * progressUpdater returns early and the position broadcast skips it.
     */
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters and cached here after the
     * first successful lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playTrack and onStop set it to null so the next setTrackTitle searches for the view again.
     * updatePlaybackUi also treats null as a reason to rewrite the title.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are never shown together; updatePlayPauseButtons makes one visible and sets
     * the other to GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The Refresh item whose action view is expanded as a busy indicator. It is null before the
     * menu is built and when the menu lacks the item.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused by showToast, so quick shuffle or repeat toggles replace its text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Completes the bind requested by onStart or playTrack. Work that needs a live AudioService,
     * such as playlist syncing and autoplay, is deferred to this callback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the checks below all allow for
            // audioService still being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Draws the seek bar, times, title and buttons from the service's current state. If
            // the service is paused on this playlist, the current time then starts blinking.
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Sync up our service's playlist with our UI
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued there. This
                // screen's playlist is then handed over with start position 0 and pending play
                // cleared, so nothing starts playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both describe the same playlist, this screen adopts the service's
                    // instance so the rows and the player share one current index and state, and
                    // the adapter is pointed at it. A service playing a different playlist is left
                    // untouched.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPendingPlay(false);
                    // Update the recycler adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared
                // after use so the track is started only once per creation.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed even when no playlist exists yet, because the modes are read
            // from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here. audioService keeps its last reference until
            // onDestroy, and serviceBinding is reset only by onStop.
            serviceBound = false;
        }
    };

    /**
     * Each connection loads the stored cache and starts a fresh sync pass. Disconnecting clears
     * the bound flag and the callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Set the root file name and load the in-memory copy of the cache
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio596014_cache.dat");
            // Sync the cache with the files and the player
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio596014.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache callback is dropped along with the connection.
            cacheCallback = null;
        }
    };

    /**
     * Each tick inverts the current time's visibility, so the time flashes while the blinker runs.
     * showCurrentTime stops it and forces the time visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it reports playing. The chain ends itself the first
     * time isPlaying is false, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Stops the chain once the service reference is gone or onStop has cleared the seek
            // bar.
            if (audioService == null || seekBar == null) return;

            int position = audioService.getPosition();

            // -1 marks an unknown position. The label then shows 0:00 instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Are we still playing?
            if (audioService.isPlaying()) {
                // Update again in one second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the return from the write-settings screen, which requestWriteSettingsPermission
     * opens with request code 50. The result code is not consulted; canWriteSettings alone decides
     * whether the pending ringtone, notification or alarm request moves on to the
     * storage-permission step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. -1 in either means the request was
                // declined or cancelled while the settings screen was open.
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingRequestItem);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate wires up the controls, restores popup and refresh state from the bundle, and
        // reads the autoplay extra. It then either builds the playlist from resources or leaves
        // the work to the playlist manager.
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers within this app process only. The receivers registered in
        // onStart use it, and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio596014_activity_title);

        // Load the music controls view stub
        ViewStub stub = findViewById(R.id.music_controls);
        // Inflates music_controls in place of the stub. With NO_ID the inflated root keeps
        // whatever id its own layout declares, and onToolbarSwatchReady looks that up as
        // R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the widget references
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Every control is optional in the layout, so each listener is attached only when its view
        // was found.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Unlike the buttons, the recycler view is required: this code and later methods use it
        // without checking for null.
        recyclerView = findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on adapter contents, so data
        // changes do not force the list itself to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the app's accent color is looked up only once.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Load any cached state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the popup was showing or a lookup was interrupted.
        // It later drops the max age passed to loadPlaylist from 86400000 to 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // See if we were getting track info
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a lookup was cut off by recreation, and that also counts
            // as a restore.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the status line exactly as it was before recreation, which also refills
            // the statusText field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Action passed at creation?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default, meaning no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate clears autoPlayPending, so when the screen opens only an AutoPlayTrack extra
        // can ask for playback.
        autoPlayPending = false;

        // See if we can do our initial UI setup
        if (!Audio596014_PlaylistManager.isLoadingOrExpanding(this)) {
            // If our playlist is not expandable our work is done
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio596014_track_types, R.array.Audio596014_track_files)) {
                // Refresh the playlist
                needRefreshAction = true;
                // The if above both stores playlistExpandable and tests it. The max age is
                // 86400000 ms, 24 hours, on a normal start and 0 when a popup or lookup is being
                // restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                // Tracks that need no expanding are built straight from the string arrays, with
                // the same idKey, expand mode, stored shuffle and repeat modes and owner name that
                // expandPlaylist uses. They are shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.idKey = "Audio596014/playlist_3";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                        R.array.Audio596014_track_files,
                        R.array.Audio596014_track_titles,
                        R.array.Audio596014_track_descriptions,
                        R.array.Audio596014_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Our playlist is expanding
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, no bundle supplied expandability, so
                // it is computed here. The chained assignment gives needRefreshAction the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596014_track_types, R.array.Audio596014_track_files);
            }
            // The busy indicator is shown only for an expand; a plain load does not show it.
            if (Audio596014_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the app's media (music) stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Record our current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme. onToolbarSwatchReady
        // repeats the call later with the swatch text color.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the first visible row on every pause, so restoreListPosition can scroll back after the
     * playlist is loaded again.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save our list position
        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change is under way.
        retainedInstance = false;
    }

    // Called when the activity is about to become visible.
    @Override
    public void onStart() {
        // Rebinds what onStop released, namely the player service, the cache service and the three
        // receivers, then redraws the controls.
        super.onStart();

        // The player type is read again on each start, so a change made in preferences while
        // stopped is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind (and start) the service
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService, so onStop unbinds even if the connection
            // has not arrived yet.
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.normerio.marshmellobestsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Counted from the request, so onStop also ends a bind that is still pending.
            cacheBound = true;
        }

        // Set up a receiver to get notifications from the audio service
        if (audioReceiver == null) {
            // Covers state, now-playing text, position, track and error broadcasts.
            // AudioServiceReceiver ignores every one of them unless the service is playing this
            // screen's playlist.
            IntentFilter filter = new IntentFilter("com.normerio.marshmellobestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.normerio.marshmellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.normerio.marshmellobestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.normerio.marshmellobestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.normerio.marshmellobestsongs.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, a broadcast matches if it carries no category
            // or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up a receiver to get ringtone set notifications
        if (ringtoneReceiver == null) {
            // Receives both outcomes of SetRingtoneService, the success action and the error
            // action.
            IntentFilter filter = new IntentFilter("com.normerio.marshmellobestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.normerio.marshmellobestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up a receiver to get playlist manager notifications
        if (playlistReceiver == null) {
            // Playlist manager results. LOADED and EXPANDED swap in the new playlist, NOT_LOADED
            // starts an expand, and an ERROR carrying ERROR_EXPANDING hides the busy indicator.
            IntentFilter filter = new IntentFilter("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws with whatever service reference remains from before. The connection callback
        // redraws again once the bind completes.
        updatePlaybackUi();
    }

    // Called when the activity is finishing or being destroyed by the system.
    @Override
    public void onDestroy() {

        // Cancels any metadata lookup still running and drops its track, so no lookup outlives the
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        // Release any resources
        audioService = null;
        super.onDestroy();
    }

    // Called when the activity loses foreground state.
    @Override
    public void onStop() {

        // Teardown follows onStart in reverse: save the playlist, cancel the sync, unbind,
        // unregister, then drop view references.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio596014_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes of the
            // playlist file do not overlap. Non-expandable playlists are not written at all.
            savePlaylist();
        }

        // Stop and release the cache sync task
        if (cacheTask != null) {
            // cancel(true) lets the sync loop stop at its next isCancelled check, and
            // onPostExecute will not be delivered for a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or binding, and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening to broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the references we hold to the seek bar, etc.
        trackTitleView = null;
        seekBar = null;

        // Collapses the busy indicator and clears refreshRequested. Manager broadcasts sent while
        // stopped are missed; onRestart catches up by reading the manager's stored status.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called before onStop(), but only if configuration is about to change (e.g., orientation)
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Runs before onStart when coming back from the stopped state. For expandable playlists
        // the manager's stored status decides: EXPANDED calls expandPlaylist, SAVED reloads with a
        // 24-hour max age, and any other status does nothing.
        super.onRestart();

        // If our playlist is expandable....
        if (playlistExpandable) {
            AdHelper.resume();

            // See if we need to expand or reload the playlist
            PlaylistStatus status = Audio596014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate reads back; the keys used here must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the super method first
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress is saved, and that makes onCreate treat the restore as a
        // popup restore.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the popup is showing. Otherwise no offset is
        // saved, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the super method first
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gives audio_main to the base class as this activity's layout. The recycler, controls stub,
     * ad container and seek bar are all looked up in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the base class signals a delayed ad load, the ad is loaded again into the same content
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info popup built around trackInfoView, and 3
     * is the indeterminate progress dialog shown during a lookup. The framework keeps them once
     * created, so onPrepareDialog, not this method, fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case 2:
                // Set up our custom layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Create our dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the popup clear showingTrackInfo, so a
                                // later recreation does not bring it back.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3 so it is
                // built fresh next time. With no task running, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kill the getter task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            // Dismiss the progress dialog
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

    /**
     * Runs on every showDialog, including the automatic reshow after recreation. For dialog 3 it
     * starts the lookup that matches pendingTrack, so restoring pendingTrack from the bundle is
     * enough to resume a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // The popup is filled only while it is flagged as showing; its fields may have come
            // from the bundle after recreation.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == 3) {
            // pendingTrack was set by the context menu or restored from the bundle. If it is null,
            // the error task is posted instead.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // See if this is an Internet stream
                if (audioItem.source.isStream()) {
                    // A stream whose URI equals lastBadUri skips the network lookup and shows
                    // empty info straight away. A null URI never counts as new.
                    if (isNewUri(audioItem.uri)) {
                        // pendingTrack is stored again so the lookup survives recreation. The
                        // resolver wraps the listener and becomes pendingTask, so cancelling
                        // dialog 3 or destroying the activity cancels it.
                        pendingTrack = audioItem;
                        TrackInfoResolverListener listener = new TrackInfoResolverListener(this, audioItem);
                        ResolverCallback resolverCallback = new ResolverCallback(listener);
                        pendingTask = resolverCallback;
                        resolverCallback.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // showTrackInfo treats TrackInfo.empty() as no info, so the popup gets
                        // only the item's title and description and a blank stream-info field.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrack = audioItem;
                    // We have a local file
                    TrackDetailsLoadedListener fileResolveListener = new TrackDetailsLoadedListener(this, audioItem);
                    // See if we are an asset
                    if (audioItem.isLocalAsset()) {
                        // Yes, we are an asset
                        AssetMetadataTask task = new AssetMetadataTask(fileResolveListener);
                        pendingTask = task;
                        try {
                            String path = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3", while an
                            // empty folder opens "a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which sends control to the fallback below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both pending fields are cleared before ShowBasicTrackInfoTask is
                            // posted, so the progress dialog's cancel handler finds nothing left
                            // to cancel.
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ShowBasicTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        // We have a local file, so get its metadata in a task
                        FileMetadataTask task = new FileMetadataTask(fileResolveListener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    // There is no track to look up, so TrackInfoErrorTask is posted to the UI
                    // thread.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Drops the pending fetch and clears every field, so nothing of an earlier track remains.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Puts the popup's scroll back at the top, as showTrackInfo does.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Shows the track info fields in the popup's views, when the popup view exists.
     */
    void updateTrackInfoViews() {

        if (trackInfoView != null) {

            // Set the view's title
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set the artist field
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            // Every field below follows the same rule. Non-empty text shows its heading, divider
            // and text; null or empty hides all three with GONE, so the hidden field leaves no
            // gap.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set the album field
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set the year field
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set the shoutcast field
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set the description field
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll offset is restored only inside the description branch. The posted
                    // runnable reads trackInfoScrollY when it runs, not when it is posted.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    // Restore the scroll position (we have to wait for the attach to complete)
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the toolbar menu. The share action is pinned or removed depending on
     * shareMenuEnabled, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should we show the share action?
        if (shareMenuEnabled) {
            // Yes, set up our share action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item is forced onto the toolbar itself and given the share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // No, remove our share action
        else {
            menu.removeItem(R.id.share);
        }

        // Get a reference to our Refresh menu item
        if (needRefreshAction) {
            // Keeping the reference lets showRefreshAction expand the item. A refresh requested
            // before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item the reference is cleared, so showRefreshAction and
            // hideRefreshAction only touch refreshRequested.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let our base class process the results
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the checks on the mode submenus each time the menu opens, so they follow toggles made
     * with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the check for our shuffle mode item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the check for our repeat mode item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks single and ALL_TRACKS checks all; OFF and any other value keep
                // the off entry.
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Let our base class process the result
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Shuffle items and unhandled cases fall through to the
     * base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the item's ID
        int itemId = item.getItemId();
        boolean menuHandled = true;

        switch (itemId) {

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            // The service's title is used unless it is empty or equals the no_track text. A
            // current item with a now-playing extra adds its URI after a space, so title "Song"
            // and uri "stream-uri" give listening_to("Song") followed by " stream-uri".
            String text = "";
            // Do we have a service?
            if (audioService != null && audioService.hasTrack()) {
                // Get the current track title
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                // See if we have a stream extra
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasNowPlaying()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no service track, the playlist's current item is described by
                // getNowPlayingText instead.
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            // Empty text falls back to "listening to" followed by the app label.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppLabel(this, accentColor));
            }
            // A plain-text ACTION_SEND lets any app that accepts shared text receive the message.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items report false, so the base class's onOptionsItemSelected also receives
            // them.
            menuHandled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            menuHandled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items are handled here only when a playlist exists; otherwise the base class
            // gets them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                menuHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                menuHandled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                menuHandled = false;
            }
            break;

        case R.id.refresh:
            // Save the current list index
            saveListPosition();
            // Expand this playlist
            expandPlaylist();
            break;

        case R.id.stop:
            if (audioService != null) {
                // The service supplies its own stop action string, and the intent names the
                // service's exact class.
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            menuHandled = false;
            break;
        }

        // Return true if we processed this request, else let our base class do so
        return menuHandled || super.onOptionsItemSelected(item);
    }

    /**
     * All transport buttons come here. Playback commands go to the service as startService intents
     * carrying its own action strings, not as direct method calls.
     */
    @Override
    public void onClick(View v) {

        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this playlist and then starts at the playlist's
                // current index, or at 0 with no playlist, so the service may switch away from
                // another playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.normerio.marshmellobestsongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is not playing this playlist, prev and next only move this
            // playlist's own cursor and redraw the rows. Otherwise the command goes to the
            // service.
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user, not from a track
                    // ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggle shuffle
            String msg = null;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
            // shuffle off and shows the matching toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle our repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode each time.
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * A named private preferences file, reachable by any activity that asks for the same name.
     * This differs from getPreferences, which stores the list position per activity.
     */
    private SharedPreferences getAppPreferences() {
        // This file holds the shuffle and repeat modes.
        return getSharedPreferences("com.normerio.marshmellobestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as the default. valueOf throws
     * IllegalArgumentException if the stored text is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Preferences win. Because loadShuffleMode returns null only when preferences are unavailable,
     * the playlist, service and SEQUENTIAL fallbacks apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Assume we don't have a value
        Playlist.ShuffleMode shuffleMode = null;
        // Prefs are the most likely source, so get them if they exist
        shuffleMode = loadShuffleMode();
        // Do we still have a value?
        if (shuffleMode == null) {
            // Do we have a playlist from which to get the value?
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            // Do we have a service?
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            // We have no good choice besides sequential
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores it and toasts any message. Choosing SHUFFLE reshuffles this playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Make sure the playlist and service use the same shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Did we just select shuffle mode?
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Enable shuffling
                playlist.shuffle();
            }
        }
        // The service's copy is reshuffled only when it does not match this playlist, which
        // includes the case where there is no local playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Did we just select shuffle mode?
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle if the service playlist matches ours
                if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
                    // Enable shuffling
                    servicePlaylist.shuffle();
                }
            }
        }
        // Set the shuffle mode indicator
        updateShuffleIcon(shuffleMode);
        // Save in our permanent stores
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        // Let the user know what we did
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets the
     * drawable and uses the secondary color, as does any other value.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int iconColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = secondaryIconColor;
                break;
            case SHUFFLE:
                iconColor = accentIconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            // Set its color
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. valueOf throws if the stored text is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * As with shuffle, the stored value wins, and the playlist, service and OFF fallbacks are used
     * only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Prefs are the most likely source, so get them if they exist
        repeatMode = loadRepeatMode();
        // Do we still have a value?
        if (repeatMode == null) {
            // Do we have a playlist from which to get the value?
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            // Do we have a service?
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            // We have no good choice besides off
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
     * through the service playlist's field. It is then applied to this playlist, the icon is
     * redrawn, and the mode is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save in our permanent stores
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Let the user know what we did
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the others use the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end with the accent color, while OFF and any other value use the
     * secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int iconColor;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = secondaryIconColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = accentIconColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                iconColor = accentIconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            // Set its color
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when a service exists and its playlist counts as the same playlist as this
     * screen's. Most service-driven UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no window color was supplied, in which case the controls keep their background. The
     * text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {

        if (windowColor != -1) {
            toolbarColor = windowColor;
            // Update the controls container
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Set the text color
        applyToolbarTheme(textColor);
    }

    /**
     * textColor -1 means use the toolbar theme's primary text color; if no theme resolves, the
     * previous accentIconColor is kept. The main buttons and the three texts take the accent
     * color, while shuffle and repeat take the secondary color.
     */
    private void applyToolbarTheme(int textColor) {

        // Set our icon colors based on the one we were passed
        if (textColor == -1) {
            // Get the current theme's primary text color
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, themeResId));
            }
        }
        else {
            accentIconColor = textColor;
        }
        // The secondary color starts equal to the accent and is replaced by the theme's tint of it
        // when a toolbar theme resolves.
        secondaryIconColor = accentIconColor;
        // Get the current theme
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryIconColor = ThemeUtils.applyThemeTint(ThemeUtils.getTheme(this, themeResId), accentIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the title's text color
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }
        // Set the current time text color
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the total time text color
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }
    }

    /**
     * Builds share text. With a title it gives the title followed by the non-empty parts of
     * artist, album and year in parentheses, comma-separated, then the URI when the item has a
     * now-playing extra; without a title it gives only the URI. For example, title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            // Make sure we have a title
            boolean hasTitle = (item.title != null && item.title.length() > 0);
            String title = item.title;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Do we have any metadata to show?
                if (hasArtist || hasAlbum || hasYear) {
                    // Format everything into one line
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    // The closing parenthesis is added only when at least one of artist, album or
                    // year was present, so a bare title gets no empty "()".
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                // Append the item's URI if it has a now-playing extra
                if (item.hasNowPlaying()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596014_activity_title);
    }

    /**
     * Creates the adapter on first use, with this activity as context, item-click listener and
     * context-menu listener, or gives the existing adapter the current playlist. It then restores
     * the scroll position and settles any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596014);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved on the last pause, so a playlist that arrives after a
        // reload keeps the user's place.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // See if we were waiting for the playlist to reload to autoplay
            if (autoPlayTrack >= 0) {
                // Only replay if we are playing a different playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a different playlist.
                // Playback of this same playlist is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Play the specified track
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up even when playback was not started, so the request is
                // not retried later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Only replay if we are playing a different playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Play the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, along with the playlist's
     * player state name and current index when a playlist exists.
     */
    private void saveListPosition() {

        // Save our current list index
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Store the view index and playlist state in our prefs
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Store the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A row tap plays that row immediately; negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {

        if (index < 0) return;

        playTrack(index);

    }

    /**
     * Builds the per-row menu. The group id names the action and the item id carries the row
     * index, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only with
     * a phone), 2 notification, 3 alarm and 4 share; an invalid index adds nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set the title
                menu.setHeaderTitle(item.title);
                // Add a menu item to display the track info popup
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A missing item at a valid index gets a generic header and no track info entry,
                // but the sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Do we have a phone service and want to set ringtones?
            if (ringtoneEnabled && hasPhoneService()) {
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
    }

    /**
     * Dispatches on the group id, with the item id as the row index. An item id of -1 and any
     * unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // See if this item's ID is set
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Yes, the item's group tells which menu they chose (notification sound, ringtone, etc.)
            switch (item.getGroupId()) {
                // pendingTrack is stored before showDialog(3), because onPrepareDialog reads it
                // there to start the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Remember the item in case we are swapped out
                            pendingTrack = audioItem;
                            // Display our progress dialog
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Builds the same listening-to text as the toolbar share, but for the selected
                // row, with toasts when the playlist or the item is missing.
                case 4: {
                    if (shareEnabled) {
                        String shareText = "";
                        Intent intent = null;
                        // Make sure we have a playlist
                        if (playlist != null) {
                            // Get the track at the selected index
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Make sure the index is good
                            if (audioItem != null) {
                                // Create the shared text based on the selected track
                                shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppLabel(this, accentColor));
                                }
                                // Get a share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Did we get an intent?
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 14:
                // Groups 14 and 15 both play the row.
                case 15: {
                    playTrack(itemId);
                    return true;
                }
                // Pause and stop act only when this playlist is the service's and the row is
                // playable. Otherwise the choice is consumed without effect.
                case 16: {
                    // See if this track belongs to the playing playlist
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(itemId)) {
                        // Pause it
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        // Forward the command to the service
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    // See if this track belongs to the playing playlist
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(itemId)) {
                        // Stop it
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        // Forward the command to the service
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Rewinds. For a playable row of the playing playlist the service seeks to 0 and
                // the cache position is zeroed; for other rows only the cache position is reset,
                // and only while the cache service is bound. Any change redraws the rows.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(itemId)) {
                            // This is the current track, so stop it and rewind
                            audioService.startPosition = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            // Set its cache position to zero
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Delete calls the cache service directly when it is bound; otherwise it sends a
                // DELETE intent with the uri, which starts the service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Tell our cache service to delete the associated file
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.normerio.marshmellobestsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", audioItem.uri);
                                // Forward the command to the service
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Download without autoplay. Streams and items that are not downloadable are
                // skipped.
                case 12: {
                    if (playlist != null) {
                        // Get the audio item at the current index and add it to the download queue
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            // Is our cache service active yet?
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.normerio.marshmellobestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", false);
                                // Send the intent
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                // Download, then play. The PendingIntent built below targets AudioService's PLAY
                // action with the row index, player type, playlist id, manager key prefix, any
                // title, and a second PendingIntent that loads the saved playlist file.
                case 11: {
                    if (playlist != null) {
                        // Get the audio item at the current index and add it to the download queue
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). With flags 0, an existing PendingIntent with an
                            // equal intent and code would be returned with its old extras.
                            int requestCode = RequestCodes.next();
                            String uri = audioItem.uri;
                            String title = audioItem.title;
                            // Create a pending intent to start our service once the download completes
                            Intent playIntent = new Intent("com.normerio.marshmellobestsongs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.normerio.marshmellobestsongs.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYER_TYPE", 0);
                            // Set the playlist ID, which identifies the current playlist
                            if (playlist != null) {
                                playIntent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio596014_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.normerio.marshmellobestsongs.extra.TITLE", title);
                            }
                            // Set the playlist load intent extra
                            Intent playlistIntent = Audio596014_PlaylistManager.createLoadIntent(this, "Audio596014_playlist.json");
                            // The load intent is wrapped for the service with a fresh request
                            // code, so it cannot be confused with the play PendingIntent built
                            // next.
                            playIntent.putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Start the download
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.normerio.marshmellobestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", uri);
                                    intent.putExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    // Forward the command to the service
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                // Ringtone, notification and alarm share one path: the write-settings permission
                // first, then storage permission, then setAsRingtoneOrSound. The group number
                // travels as the request code throughout.
                case 1: {
                    if (ringtoneEnabled) {
                        // See if we have permission to write settings before processing the command
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the group numbers that applyWithStoragePermission passed to
     * requestPermissions. A granted first result applies the setting to pendingRequestItem.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including results handed to the base class.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Below API 23 (M) modifying system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * With no telephony manager a phone is assumed; otherwise any phone type other than NONE
     * counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) ? true : (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * MEDIA_MOUNTED means external storage is mounted with read and write access, which
     * setAsRingtoneOrSound requires before it proceeds.
     */
    private static boolean isStorageMounted() {
        // Return true if everything is OK
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * null never counts as new; lastBadUri may be read and written from different threads, hence
     * volatile.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Receives a lookup result. It clears the pending task and track at once, then on the UI
     * thread removes the progress dialog, fills the popup fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {

        // Discard our pending task & track
        pendingTask = null;
        pendingTrack = null;
        // Make sure our handler hasn't gone away
        if (handler != null) {
            // Dismiss the progress dialog (must be done from the UI thread)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // TrackInfo.empty() is compared with !=, so only the object that call returns
                    // is treated as no info.
                    removeDialog(3);
                    // Do we have a track info object?
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // Yes, build the popup text from the info
                        String lineBreak = System.getProperty("line.separator");
                        // Is there a station name?
                        if (trackInfo.getStationName().length() > 0) {
                            // Yes, add it to the title field
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackInfo.getStationName();
                        }
                        else {
                            // No, just use the title field
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero online value selects the online label. Current and total
                        // listeners share one line, followed by peak listeners, max listeners and
                        // bitrate, each on its own line.
                        String statusLabel = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentLabel = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners);
                        String peakLabel = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxLabel = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateLabel = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = statusLabel + lineBreak
                                + currentLabel + lineBreak
                                + peakLabel + lineBreak
                                + maxLabel + lineBreak
                                + bitrateLabel;
                    }
                    else {
                        // No, so set the track info just from the data we have on hand
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path always leaves artist, album and year blank, so
                    // updateTrackInfoViews hides them; the description is the item's own.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Set the scroll Y position before we display the popup
                    trackInfoScrollY = 0;
                    // Set the showingTrackInfo flag so we can restore the dialog after a screen rotation
                    showingTrackInfo = true;
                    // Show the track info popup
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback on the same track. If
     * the service holds a different playlist the method returns without changing it; otherwise the
     * service's current item is located in the new list and the service's state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item being
                    // played. Otherwise the item is searched for by identity, then by URI; for
                    // example, an item found only by URI at row 5 gives index 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a playlist, whether or not the index search
                // ran.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the playlist cursor, then sends the service's play action for index, but only when the
     * adapter has an item at that index and a service exists.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Make sure we have the track to play
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set our playlist
            audioService.setPlaylist(playlist);
            // Set the start position
            audioService.startPosition = 0;
            audioService.setPendingPlay(false);
            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.normerio.marshmellobestsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle search for it again.
            trackTitleView = null;
            // Make sure the service is bound
            if (!serviceBound) {
                // If the service is not bound yet, the same play intent is used to bind, and the
                // connection callback redraws the controls once connected.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.LOAD", null, this, Audio596014_PlaylistManager.class);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", "Audio596014_playlist.json");
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the unexpanded playlist with the stored modes and parks it in the manager's static
     * slot before startService, then sends the resource array ids and file name. Results come back
     * as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {

        // Get an intent to expand this playlist in a background service
        Intent intent = new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596014_PlaylistManager.class);
        // Create a playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Set the playlist expander's properties
        expander.idKey = "Audio596014/playlist_3";
        // These settings match those used in onCreate for playlists that need no expanding, so
        // both paths produce playlists with the same idKey.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // Hand the unexpanded playlist to the playlist manager
        Audio596014_PlaylistManager.setLoadedPlaylist(expander.build());
        // Add the track resource IDs
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596014_track_files);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596014_track_titles);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596014_track_descriptions);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596014_track_types);
        // Set the playlist file name
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", "Audio596014_playlist.json");

        // Set the flag to save the expanded playlist
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Attempt to start the service
        startService(intent);
        // Indicate to the user that we are busy refreshing
        showRefreshAction();
    }

    /**
     * Expands the refresh item right away when the menu exists. Otherwise it sets refreshRequested
     * so onCreateOptionsMenu expands it later; refreshRequested ends false whenever the expand
     * happened here.
     */
    private void showRefreshAction() {

        // Display our progress indicator
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // We will display the progress indicator when the options menu is created
            pending = true;
        }
        refreshRequested = pending;
    }

    /**
     * Clears refreshRequested in all cases, so a refresh requested before the menu existed is
     * dropped as well.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRequested = false;
    }

    /**
     * Places the current playlist in the manager's static slot, then asks the manager to write it
     * to the JSON file; the answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.SAVE", null, this, Audio596014_PlaylistManager.class);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", "Audio596014_playlist.json");
        // Set the static playlist
        Audio596014_PlaylistManager.setLoadedPlaylist(playlist);
        // Attempt to start the service
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canNavigateUp(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can be saved in the
     * bundle and shown later.
     */
    private void setTrackTitle(String title) {

        // Save the title text in case our view doesn't exist yet
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time views are found on the first call and cached. A missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Redraws the controls from the service. When it plays this playlist, the seek bar takes the
     * service's duration and position and the one-second updater starts while playing; otherwise
     * everything resets to 0:00 and no_track and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        // Set up the seek bar if required
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Do we have a service?
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // See if our service has a track
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status exists, or the
                    // status is still no_track, so now-playing or error text shown earlier stays
                    // in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is the service's, but the time label follows any drag while a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follow isPlaying, which updatePlayPauseButtons checks
                // again against this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blinker and makes the time visible, since the blinker may stop during an
     * invisible phase.
     */
    private void showCurrentTime() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * playing is downgraded to false unless this playlist is the service's, so playback of another
     * playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playing) playing = isPlayingPlaylist();
        // Set the visibility of our play and pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            // Create our toast if necessary
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Set the text, then show the toast
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles a dialog cancelled with back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, explains it, and on OK opens the system write-settings page for this
     * package with request code 50, which onActivityResult handles. The negative button, other
     * buttons and cancel all clear the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Save the current operation and item index for when we get our result
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display the permissions request page
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings page at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.normerio.marshmellobestsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Second gate. With WRITE_EXTERNAL_STORAGE granted it applies the setting at once and clears
     * the pending state; otherwise it requests the permission with requestCode, after a rationale
     * dialog when the system suggests one, and leaves the pending state for
     * onRequestPermissionsResult.
     */
    private void applyWithStoragePermission(int requestCode, int itemIndex) {
        // Set these for the permission requests (if we need permission)
        pendingRequestCode = requestCode;
        pendingRequestItem = itemIndex;

        // See if permission has already been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show additional info?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596014.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                // No rationale to show, so request permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We have access, so apply the setting...
            switch (requestCode) {
                // Group numbers map to RingtoneManager types: 1 is TYPE_RINGTONE, 2
                // TYPE_NOTIFICATION and 3 TYPE_ALARM. Any other code applies nothing.
                case 1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // ...and reset the pending request
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int stringId = -1;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks storage, then the playlist, then the index and item, each with its own error toast.
     * Streams are refused, and a ringtone needs a phone while notification and alarm sounds do
     * not. The actual work goes to SetRingtoneService with the item, playlist folder and type.
     */
    private void setAsRingtoneOrSound(int itemIndex, int type) {

        if (isStorageMounted()) {

            // Did we get a playlist?
            if (playlist != null) {

                AudioItem item = null;
                // Is our index valid?
                if (playlist.isValidIndex(itemIndex)) {
                    // Yes, get the item at the specified index
                    item = playlist.getItem(itemIndex);
                }
                // Did we get the item?
                if (item != null) {
                    // Yes, if this is a live Internet stream, display an error and don't proceed any further
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Make sure the device has a phone
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.normerio.marshmellobestsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.normerio.marshmellobestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.normerio.marshmellobestsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        // Start the service
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No, the playlist is missing
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the controls in step with the service's broadcasts. Every broadcast is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Make sure our player is playing this playlist
            String action = intent.getAction();
            // The check comes before the action is examined, so broadcasts about another playlist
            // change nothing on this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.normerio.marshmellobestsongs.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String stateName = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.STATE");
                // Update our views
                switch (AudioService.PlayerState.valueOf(stateName)) {

                case Preparing:
                    // Update the track text
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // Show the pause button, hide the play button, and make sure the current time is visible
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // Playing does a full redraw, which also restarts the one-second progress
                    // updater.
                    updatePlaybackUi();
                    // Show the pause button, hide the play button, and make sure the current time is visible
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                case Paused:
                    // Show the play button, hide the pause button
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        // When paused, the current time flashes until another state stops the
                        // blinker.
                        blinker.start();
                    }
                    break;

                case Stopped:
                    // Set the progress bar to zero
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    // Show the play button, hide the pause button, and make sure the current time is visible
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    // Clear any status text other than "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Let the recycler view adapter know that the data source has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.normerio.marshmellobestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the extra, defaulting to 0, and is also shown as
                    // formatted time.
                    int position = intent.getIntExtra("com.normerio.marshmellobestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.normerio.marshmellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the track text
                String text = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a status other
                // than no_track is showing, incoming text is replaced with an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.normerio.marshmellobestsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.normerio.marshmellobestsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged; otherwise the error replaces the
                // title line.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.marshmellobestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.normerio.marshmellobestsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. Both LOADED and EXPANDED adopt the manager's playlist with
     * the stored modes, sync it into the service and redraw; LOADED also saves it back and
     * restarts the pause blinker.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is computed against the old playlist before it is replaced. It is
                // true when a service exists and holds either no playlist or the same one, and in
                // that case the service then receives the new instance.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Get our repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio596014_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update our playlist with these values
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // See if we need to restore our state
                    syncServicePlaylist(playlist);
                    // Update the view and mode buttons
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save our changes to the file system
                    savePlaylist();
                    // Put the service's playlist back
                    if (samePlaylist) {
                        // A service that had no playlist, or this same one, is pointed at the new
                        // instance from start position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Update the UI
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The expand path repeats the load path, but it does not save and it does not
                // touch the blinker.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Get our repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio596014_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update our playlist with these values
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // See if we need to restore our state
                    syncServicePlaylist(playlist);
                    // Update the view and mode buttons
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Put the service's playlist back
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator ends whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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
     * Reconciles the cache with the playlist off the UI thread and returns whether any entry
     * changed, so onPostExecute redraws the rows only when needed. It reads the activity's state
     * through owner.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio596014 owner;

        @Override
        protected void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // The result is the boxed boolean returned by doInBackground; a cancelled task skips
            // the redraw.
            if (!isCancelled() && update) {
                if (owner.recyclerView != null) {
                    // Let the recycler view adapter know that the data source has changed
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // update stays false, and nothing changes, unless both a playlist and a cache service
            // are present.
            boolean update = false;
            boolean canDownload = false;
            String uri;
            boolean samePlaylist = false;
            AudioItem runningItem = null;
            CacheItem.Status cacheStatus;

            // See if we have a playlist
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The connectivity value is read once per run, not per track.
                canDownload = ConnectivityChecker.isDownloadAllowed();
                // See if our service exists
                if (owner.audioService != null) {
                    // See if we are playing this playlist
                    samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // runningItem is the service's current item only when the service plays this
                    // playlist; otherwise it is AudioItem.empty(), so isSameAs compares each track
                    // against that placeholder.
                    if (samePlaylist) {
                        // Set the current item
                        runningItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        // Set the current item to an empty item so we know we're not running or paused
                        runningItem = AudioItem.empty();
                    }
                    // Check each track against the cache
                    int trackCount = owner.playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        // Did they ask us to stop?
                        if (isCancelled()) {
                            break;
                        }
                        // Get the item at this index
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            // isCurrentItem marks the one track whose play state is written back
                            // below.
                            boolean isCurrentItem = audioItem.isSameAs(runningItem);
                            // Does the cache have an entry for this file?
                            if (owner.audioCacheService.hasItem(uri)) {
                                // A pinned entry whose file is missing is marked not cached; a
                                // pinned entry whose file exists is left alone.
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Is the item marked as pinned?
                                if (cacheItem.pinned) {
                                    // downloaded requires a non-empty filePath and an existing
                                    // file at getItemPath(uri).
                                    boolean downloaded = owner.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getItemPath(uri))).exists();
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemCached(uri, false);
                                        update = true;
                                    }
                                }
                                // Is the item marked as downloaded?
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry is marked cached if its file exists and
                                    // reset to NONE if it does not; in both cases update is set.
                                    boolean downloaded = owner.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getItemPath(uri))).exists();
                                    // Is the file still available?
                                    if (downloaded) {
                                        owner.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }
                                // Set the current status
                                cacheStatus = cacheItem.status;
                                // Should we be downloading?
                                if (canDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    // QUEUED entries start downloading only when downloads were
                                    // allowed at the start of this run, and only for downloadable
                                    // items that are not streams.
                                    if (audioItem.isDownloadable() && !audioItem.source.isStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                // Are we marked as playing yet not the current item?
                                else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Yes, reset the item's state
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    update = true;
                                }
                            }
                            // Are we playing this playlist and this item?
                            if (samePlaylist && isCurrentItem) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused, even when it had no cache entry above.
                                // A stopped current track is left as it is.
                                if (owner.audioService.isPlaying()) {
                                    // Tell the cache we are playing
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    update = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // No service, so just sync the cache items with no service info.
                    int trackCount = owner.playlist.size();
                    // Without a service only the file checks run; play-state marks are neither
                    // reset nor set, and no downloads are started.
                    for (int index = 0; index < trackCount; ++index) {
                        // Did they ask us to stop?
                        if (isCancelled()) {
                            break;
                        }
                        // Get the item at this index
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            // Does the cache have an entry for this file?
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Is the item marked as pinned?
                                if (cacheItem.pinned) {
                                    boolean downloaded = owner.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getItemPath(uri))).exists();
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemCached(uri, false);
                                        update = true;
                                    }
                                }
                                // Is the item marked as downloaded?
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloaded = owner.audioCacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getItemPath(uri))).exists();
                                    // Is the file still available?
                                    if (downloaded) {
                                        owner.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            // Tell our UI thread whether to update the view
            return update;
        }
    }

}
