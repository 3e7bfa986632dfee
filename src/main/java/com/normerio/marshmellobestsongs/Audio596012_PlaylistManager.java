package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread. The current status is
 * kept in shared preferences so other components can check it without binding, and results are
 * sent as local broadcasts.
 */
public class Audio596012_PlaylistManager extends IntentService {

    // Actions...
    private static final String ACTION_LOAD =
        getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getPrefix() + "action.CANCEL";

    // Extras...
    private static final String EXTRA_FILENAME =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS";

    // Broadcasts (notifications)...
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    // Preferences...
    private static final String PREFS_NAME =
            "com.normerio.marshmellobestsongs.Audio596012.PlaylistManager";
    /**
     * The status is stored under this key in the preference file named by PREFS_NAME. readStatus
     * and updateStatus must use the same file name and key.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    // Broadcasting...
    private LocalBroadcastManager broadcaster = null;
    /**
     * Static, so the playlist outlives this service instance and callers in the same process can
     * read it. It is replaced whenever a load or expand is broadcast, and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    // State...
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * These fields are set from onStartCommand and onDestroy on the main thread while
     * onHandleIntent runs on the worker thread. volatile makes those writes visible across the two
     * threads.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio596012_PlaylistManager() {
        super("Audio596012_PlaylistManager");
    }

    /*
        Utility methods...
     */

    static Intent createLoadIntent(
        Context context, String filename) {
        // Builds an explicit LOAD intent for this service.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio596012_PlaylistManager.class);
        String key =
                Audio596012_PlaylistManager.EXTRA_FILENAME;
        intent.putExtra(
                key,
                filename);

        // Pass a max age of 0, to indicate that the loaded playlist
        // is allowed to be of any age...
        key =
                Audio596012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
        // 0 disables the age check. If the extra were left out, onHandleIntent would fall back to
        // one day.
        long maxAge = 0;
        intent.putExtra(key, maxAge);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio596012_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These checks read the last persisted status, not live state. The status stays as written
     * until the next updateStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return "com.normerio.marshmellobestsongs.Audio596012.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Try retrieving the current status from the shared
        // preferences file we use to store it...
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        String filename =
                Audio596012_PlaylistManager.PREFS_NAME;
        SharedPreferences prefs =
                context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key =
                    Audio596012_PlaylistManager.PREF_KEY_STATUS;
            if (prefs.contains(key)) {
                String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name does not match a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /*
        Overrides of IntentService methods...
     */

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster =
            LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore reaches the loader
     * or expander that is busy now, instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // We've been asked to cancel - do so...
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses the loader field for
        // writing.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isReading() || loader.isWriting())) {
            // The playlist loader is still busy and we're not saving.
            // Signal it to cancel...
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isExpanding() || expander.isBuilding())) {
            // The playlist expander is still busy.
            // Signal it to cancel...
            expander.cancel();
        }
        // Carry on with normal destruction...
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Worker method that runs in the background...

        if (intent != null) {
            // What action has the caller asked us to perform?...
            String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so even a bad request briefly
            // shows as loading.
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file...
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) when the extra is
                // absent.
                long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                // The filename must be non-null and non-empty. Otherwise the request ends as
                // ERROR_LOADING.
                if ((filename != null) &&
                    !("").equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is only checked after loading returns. Any of the three flags
                    // counts.
                    if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                        // The operation has not been cancelled...
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left
                            // behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                            // loader stopped or failed.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        // We've been cancelled...
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // No filename specified...
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist file...
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static loadedPlaylist, so a load must have succeeded
                // first.
                Playlist consolidatedPlaylist = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                consolidatedPlaylist = Audio596012_PlaylistManager.loadedPlaylist;
                if (consolidatedPlaylist != null) {
                    String playlistId =
                        consolidatedPlaylist.id;
                    // Each resource id defaults to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int trackFilesResourceId =
                        intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    int trackTitlesResourceId =
                        intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int trackDescriptionsResourceId =
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResourceId =
                        intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename =
                        intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Only an empty filename blocks this. A null filename still lets save run, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                        !("").equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // The cancelled flag is checked only once, before expansion starts. Later
                    // cancels reach the expander itself.
                    if (cancelled) {
                        // We've been cancelled...
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, consolidatedPlaylist.id);
                        return;
                    }
                    else {
                        // Retrieve the resources...
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the work starts so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(
                                    consolidatedPlaylist.id,
                                    consolidatedPlaylist.name);
                            if (expander != null) {
                                String[] trackFiles =
                                    resources.getStringArray(trackFilesResourceId);
                                String[] trackTitles =
                                    resources.getStringArray(trackTitlesResourceId);
                                String[] trackDescriptions =
                                    resources.getStringArray(trackDescriptionsResourceId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);
                                expander.description =
                                    consolidatedPlaylist.description;
                                expander.title =
                                    consolidatedPlaylist.title;
                                expander.subtitle =
                                    consolidatedPlaylist.subtitle;
                                expander.imageUrl =
                                    consolidatedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(
                                    trackFiles,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes).build();
                            }
                        }
                    }
                    // A cancel wins even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        // The expansion operation was cancelled - generate an error...
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The playlist was successfully expanded...
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, which then replaces
                        // loadedPlaylist when it is broadcast.
                        AudioService.playlistExpanded(expandedPlaylist);

                        // Broadcast that the playlist has been expanded...
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs right here on the same worker thread, moving the status from
                        // EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            // Start the save operation...
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Error expanding playlist - generate an error...
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist to expand - generate an error...
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save a playlist file...
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded at this moment, which may be the expanded one.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                    Audio596012_PlaylistManager.loadedPlaylist,
                    filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand - nothing to do here...
            }
        }
    }

    /*
        Private methods...
     */

    private Playlist loadPlaylist(
            String filename,
            long maxAge) {
        // Attempt to load a playlist file...
        Playlist playlist =
            null;
        // Kept in a field so a cancel can reach it while load runs.
        loader =
            new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Load the playlist file...
                long now =
                    System.currentTimeMillis();
                // now is read before loading, so the age is measured from the start of the load.
                this.loader.open(
                        this,
                        filename);
                // Example: now = 100,000,000 and timestamp = 20,000,000 give age = 80,000,000.
                // With the one-day default of 86,400,000 that is FRESH. A negative age (timestamp
                // in the future) is STALE unless maxAge <= 0.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // The loader was aborted, or failed to load the playlist file
                    if (this.loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // The loader loaded the playlist file...
                    long age =
                            now - this.loader.timestamp;
                    // Is the playlist not too old?...
                    if (maxAge <= 0 ||
                        ((age >= 0) && (age <= maxAge))) {
                        // The playlist is not too old (or any age is acceptable)...
                        playlist = this.loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service...
                        AudioService.playlistLoaded(playlist);
                    }
                    else {
                        // The playlist is too old...
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist sourcePlaylist, String filename) {
        // Attempt to save a playlist file...
        if ((sourcePlaylist != null) &&
            (filename != null) &&
            !("").equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // A new loader wraps the source playlist for writing. It replaces any earlier loader
            // in the field.
            loader =
                new Playlist.PlaylistLoader(
                    sourcePlaylist);
            if (loader != null) {
                try {
                    loader.write(
                        this,
                        filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved...
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
        else {
            // No source playlist or filename to save
            updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory status and persists it for readStatus. It is always called from the
     * worker thread.
     */
    private void updateStatus(PlaylistStatus status) {
        // Update our status and write it to the shared preferences...
        this.status = status;
        String filename =
                Audio596012_PlaylistManager.PREFS_NAME;
        SharedPreferences prefs =
                getSharedPreferences(filename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio596012_PlaylistManager.PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Notify listeners that the playlist has been loaded...
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getLoadedPlaylist see this playlist.
            Audio596012_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast notification to all interested receivers...
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Notify listeners that the playlist has not been loaded...
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the load gave no playlist from the status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast notification to all interested receivers...
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Notify listeners that the playlist has been expanded...
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one that was loaded.
            Audio596012_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast notification to all interested receivers...
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Notify listeners that the playlist has been saved...
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast notification to all interested receivers...
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always included. The filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners that an error has occurred while loading,
        // expanding or saving the playlist...
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast notification to all interested receivers...
        broadcaster.sendBroadcast(intent);
    }
}
