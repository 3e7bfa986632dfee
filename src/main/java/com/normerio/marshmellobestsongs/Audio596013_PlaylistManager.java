/*
 * Loads a playlist from a file, expands the loaded playlist from resource string arrays, and saves
 * it, one queued intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences under "STATUS", so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read progress through any
 * ContextWrapper. Results go out as local broadcasts whose actions start with getActionPrefix. The
 * playlist from the last successful load or expansion sits in a static field: EXPAND and SAVE read
 * it, so a LOAD or a setLoadedPlaylist call must come first. CANCEL intents are caught in
 * onStartCommand on the main thread, which raises a flag and signals whichever loader and expander
 * the fields hold.
 */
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

public class Audio596013_PlaylistManager extends IntentService {

    /**
     * Each load, save or expansion replaces these objects; onStartCommand and onDestroy read them
     * from the main thread to cancel work, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy it
     * into their STATUS extra, so the status must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent; every broadcast
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only onStartCommand sets this, and only to true; onHandleIntent checks it for every later
     * LOAD and EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    public Audio596013_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio596013_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     *
     * @param context   the context needed to create the intent
     * @param filename  the name of the file from which to load the playlist
     * @return          the intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.LOAD", null,
                context, Audio596013_PlaylistManager.class);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", filename);
        // An age limit of 0 makes loadPlaylist accept the file whatever its age, instead of the
        // one-day default onHandleIntent uses when the extra is absent.
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, the loader neither failed nor was cancelled,
     * and the age check passes; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {

        Playlist playlist = null;

        // Storing the new loader in the field lets a CANCEL arriving on the main thread mark this
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // This local status is set only by the exception handlers and applied after the try;
            // the other paths call setStatus directly.
            PlaylistStatus status = null;
            try {
                // Time is taken before open(); age runs from when the playlist file was written to this
                // moment. Example: maxAgeMsecs 86,400,000 with age 90,000,000 gives STALE; a
                // negative age is also STALE unless maxAgeMsecs <= 0.
                long curTimeMsecs = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader reports cancelled, no status is set here; a failure sets
                // ERROR_LOADING. Null is returned in both cases.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = curTimeMsecs - loader.timestamp;
                    if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // updates the static field and sends PLAYLIST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This handler must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                // Indicate that loading the playlist failed
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted copy rather than the field, so it works from another component and still
     * reports the last step after the service has stopped; UNKNOWN is returned when nothing was
     * ever written. Stored values come only from name(), so valueOf matches them.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.normerio.marshmellobestsongs.Audio596013.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast string in this class begins with this prefix.
        return "com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND expands and SAVE writes.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING plus an error broadcast. This replaces the loader field, so a later cancel
     * targets this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Starts as true, so a failed guard or a write that throws both reach the error block
        // below.
        boolean failed = true;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around an existing playlist is the one used for writing.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                failed = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(/* filename= */ filename, /* playlistId= */ null);
        }
    }

    /**
     * Updates the in-memory value and the persisted one; saveStatus uses commit, which writes
     * synchronously, so a getStatus straight afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", filename);
        // PLAYLIST_SAVED carries only the file name that was written.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * setStatus always passes the key "STATUS", the same key getStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                "com.normerio.marshmellobestsongs.Audio596013.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when non-null, so receivers must allow
     * for them being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * May be null until a load succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the other status helpers, this reads the persisted status, not the live field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here too.
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING is counted here as well as SAVING.
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Initialize a local broadcast manager to broadcast any Intents we create
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its write can finish; a read or write in progress
        // otherwise is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is still expanding or building is cancelled as the service goes down.
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before the filename is checked, so a bad request still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMsecs = intent.getLongExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlistId= */ null);
                } else {

                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);

                    // A loader that reports cancelled is handled the same as a cancellation here.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        // Cancellation wins even if loadPlaylist returned a playlist, and the
                        // static loaded playlist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(/* filename= */ filename, /* playlistId= */ null);

                    } else {
                        if (playlist != null) {
                            // Broadcast an Intent to notify the activity that the playlist is loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field changes only when a load succeeds and no
                                // cancellation was seen.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcastIntent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Example: a file two days old (172,800,000 ms) under the one-day
                            // default is over the limit, so loadPlaylist sets STALE and this
                            // broadcast carries STATUS "STALE"; NOT_FOUND and ERROR_LOADING arrive
                            // the same way.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if ("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.EXPAND".equals(action)) {

                // Every EXPAND request passes through EXPANDING, including those that then fail
                // for lack of a loaded playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Can not expand if the playlist isn't loaded
                Playlist loadedPlaylist = Audio596013_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename= */ null, /* playlistId= */ null);

                } else {
                    // The id is captured up front for the error broadcast at the end of this
                    // branch.
                    final String loadedPlaylistId = loadedPlaylist.id;

                    // Expand playlist from the resources specified
                    int filesResId = intent.getIntExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    // Each resource id falls back to 0 when its extra is absent.
                    int titlesResId = intent.getIntExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    Playlist expandedPlaylist = null;

                    // Whether we should save the playlist after expanding it
                    boolean saveAfterExpanding = false;
                    String filename = null;
                    filename = intent.getStringExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra gives null, which is not equal to "", so the save
                    // flag is still read; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.normerio.marshmellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel seen before any work starts returns at once, without expanding or
                    // saving.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename= */ null, /* playlistId= */ loadedPlaylist.id);
                        return;

                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander goes into the field, so a CANCEL or onDestroy from
                            // now on targets this expansion.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the loaded playlist's metadata; the
                                // resource arrays are passed in afterwards through expand.
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.subtitle = loadedPlaylist.subtitle;
                                expander.imageUrl = loadedPlaylist.imageUrl;

                                // expand takes the four arrays and build returns the new playlist;
                                // that result stays null if resources or the expander were
                                // unavailable.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expand or build outranks any result, so the static
                    // playlist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename= */ null, /* playlistId= */ loadedPlaylist.id);

                    } else if (expandedPlaylist != null) {
                        // Broadcast an Intent to notify the activity that the playlist is expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives expandedPlaylist; the static is replaced just below.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field takes the expanded playlist only after AudioService
                            // has been told about it.
                            Audio596013_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // A save here changes the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, /* filename= */ filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when expansion produced nothing and no cancellation was seen.
                        broadcastError(/* filename= */ null, /* playlistId= */ loadedPlaylistId);
                    }
                }

            } else if ("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again itself and writes the static playlist; if that is
                // null the result is ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(/* playlist= */ loadedPlaylist,
                        /* filename= */ intent.getStringExtra("com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME"));

            } else if ("com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request stops any running load or expansion and the service itself
        if (intent != null && "com.normerio.marshmellobestsongs.Audio596013.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Runs on the main thread while the worker may be in the middle of an intent; the
            // worker reads this flag and the loader and expander state after its current step.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy cancelling any remaining work.
            stopSelf();
        }

        // Passing the intent on queues it as usual; the CANCEL branch in onHandleIntent then does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
