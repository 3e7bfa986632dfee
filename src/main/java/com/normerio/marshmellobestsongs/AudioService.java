/*
 * Plays the tracks of one playlist through a single MediaPlayer and reports every change by local
 * broadcast. A PLAY request for a playlist the service does not hold fires that playlist's load
 * PendingIntent and records the wanted id and index. When a manager later calls playlistLoaded or
 * playlistExpanded, the playlist is taken over on the main thread and that track starts.
 * startTrack resets the player, sets its source, broadcasts and prepares asynchronously;
 * onPrepared starts playback, and onCompletion moves on until the playlist has no next track,
 * which stops the service. setState keeps state and the playlist's playerState in step.
 */
package com.normerio.marshmellobestsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it for the getters and
 * start it with the actions below; every change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * getPosition and getDuration answer only in Playing or Paused; in the other two states they
     * return -1.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    static final String ACTION_PLAY = "com.normerio.marshmellobestsongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.normerio.marshmellobestsongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.normerio.marshmellobestsongs.audio.action.STOP";
    static final String ACTION_PREV = "com.normerio.marshmellobestsongs.audio.action.PREV";
    static final String ACTION_NEXT = "com.normerio.marshmellobestsongs.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.normerio.marshmellobestsongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.normerio.marshmellobestsongs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.normerio.marshmellobestsongs.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = "com.normerio.marshmellobestsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.normerio.marshmellobestsongs.extra.";

    /**
     * The created instance, through which the playlist managers hand over a playlist.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms.
     */
    public int startPosition;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * These three are written together when a load is requested and read by playlistArrived. For
     * example, PLAY for playlist "b" at index 3 while "a" is held records "b" and 3, and index 3
     * of "b" starts once "b" arrives.
     */
    private boolean pendingPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set so the static playlistArrived can reach the running service; onDestroy clears it, so
        // an arrival posted after destruction does nothing.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The listeners are registered once here; reset between tracks keeps them.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder that wraps this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent; play maps any invalid index to the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A load is requested only for a different playlist id; with no id, or the id already
            // held, the held playlist plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask for the playlist; playlistLoaded or playlistExpanded plays the track.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent nothing is recorded and the request is dropped.
                if (loadIntent != null) {
                    pendingPlay = true;
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent brings no playlist, so nothing is left waiting.
                        pendingPlay = false;
                    }
                }
            } else if (playlist != null) {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only from Playing; a request while Preparing or Paused is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When moveToPrevious returns false nothing changes.
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Next goes through advance, so with no next track the service stops instead.
                advance(Playlist.AdvanceReason.MANUAL);
            }
        }
        // START, sent with the bind, has nothing to play.
        return START_NOT_STICKY;
    }

    public static void playlistLoaded(Playlist p) {
        playlistArrived(p);
    }

    public static void playlistExpanded(Playlist p) {
        playlistArrived(p);
    }

    /**
     * The managers call from their worker thread, so the playlist is taken over on the main
     * thread.
     */
    private static void playlistArrived(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlay && p != null
                        && service.pendingPlaylistId.equals(p.id)) {
                    service.pendingPlay = false;
                    service.playlist = p;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Resumes the paused track at index, else starts that track; an index outside the playlist
     * starts the first track.
     */
    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resuming needs the paused track to match by uri, title and source, so an equal item from
        // a reloaded playlist also resumes rather than restarting.
        if (state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // reset returns the player to its idle state, where setDataSource may be called again.
        player.reset();
        // Set before the source is opened so failed and onError can name the track.
        currentItem = item;
        try {
            if (item.isLocalAsset()) {
                String path = item.uri;
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
                // or empty folder uses the uri as it is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // Any IOException while opening the source, including from openFd, stops the service
            // and broadcasts the error.
            failed(item);
            return;
        }
        // Preparing is broadcast before prepareAsync, so listeners see Preparing and then Playing
        // from onPrepared.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // The now-playing text is the track's title for every source.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
        // Returns at once; playback continues in onPrepared, or onError reports the failure.
        player.prepareAsync();
    }

    private void advance(Playlist.AdvanceReason reason) {
        // advance decides from the reason and the playlist's modes whether there is a track to
        // move to; false ends playback.
        if (playlist.advance(reason)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void stop() {
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        player.reset();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void failed(AudioItem item) {
        // Stopping first means the ERROR broadcast comes after the STATE_CHANGED to Stopped.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title)));
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so it still tells how playback stands once
        // handed back to a manager.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is the STREAM ordinal for every state change from this service.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive position seeks; 0 starts the track from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a track advances with TRACK_ENDED, which advance passes to the playlist.
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    /**
     * A source that fails while preparing or playing; returning true keeps onCompletion from
     * being called as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed(currentItem);
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True when no track is playing, preparing or paused, so a new one may start.
     */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isStream();
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * The player's times are read only once prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * A seek while stopped or preparing is ignored; the broadcast carries the requested ms, not a
     * position read back.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With no playlist these getters give SEQUENTIAL and OFF.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Only the flag changes; the recorded id and index stay as they were.
     */
    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }
}
