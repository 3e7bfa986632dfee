/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * instance field and in private shared preferences, so other components check progress through
 * readStatus and the is… helpers instead of through the service instance. The static
 * loadedPlaylist passes results between requests: a successful load or expand stores the playlist
 * there, and save and expand read it, so they need a prior load or setLoadedPlaylist. A cancel
 * request is handled on the main thread in onStartCommand, which sets a flag and cancels the
 * current loader or expander; the worker thread checks these after each step.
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

import static com.normerio.marshmellobestsongs.PlaylistStatus.*;

// loads, expands and saves playlists in the background, using intents
public class Audio596014_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the status under the key "STATUS", written
     * by saveStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager";
    private static final String ACTION_LOAD = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.LOAD";
    /**
     * Holds a long age limit in milliseconds for ACTION_LOAD; a value of 0 or less turns the age
     * check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.normerio.marshmellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.action.SAVE";
    /**
     * The broadcast actions below go through LocalBroadcastManager, so only receivers in this
     * app's process get them; each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.ERROR";
    /**
     * Static so it outlives a single request: load and expand write it, save and expand read it,
     * and other classes reach it through the static getter and setter.
     */
    private static Playlist loadedPlaylist = null;// the playlist that was just loaded
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;// the status of the playlist
    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; nothing in this class sets it back to false, so later loads
     * and expands on the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio596014_PlaylistManager() {// constructor
        super("Audio596014_PlaylistManager");
    }

    public static String getKeyPrefix() {
        return "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.";
    }

    // get the status (i.e. accessible via other classes)
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status has been stored yet; a stored value is a constant
        // name written by saveStatus, so valueOf can map it back.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    // builds an intent that loads the playlist from the given file, whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596014_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    /**
     * These checks read shared preferences rather than the field, so they work from any component
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    // start loading the playlist
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null for a stale, missing, unreadable or cancelled file; status then records
        // which case it was, and onHandleIntent puts it in the NOT_LOADED broadcast.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // request. Example: with the one-day limit of 86,400,000 ms, a file 90,000,000 ms
                // old becomes STALE, and a timestamp later than now gives a negative age, which is
                // also STALE.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader sets no status here; onHandleIntent notices the cancellation
                // afterwards and records CANCELLED_LOADING.
                if (! loader.isCancelled()) {
                    if (! loader.hasFailed()) {
                        long age = currentTimeMilliSecs - loader.timestamp;
                        if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                            loadedPlaylist = loader.read(this);
                            setStatus(FRESH);
                            // AudioService gets the playlist before onHandleIntent sends the
                            // PLAYLIST_LOADED broadcast.
                            AudioService.playlistLoaded(loadedPlaylist);// pass the loaded playlist to AudioService
                        } else {// too old (or dated in the future)
                            setStatus(STALE);
                        }
                    } else {// a file that could not be read
                        setStatus(ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    // start saving the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing and ends as ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(SAVED);
                    // The status is SAVED before the broadcast goes out, so a receiver that reads
                    // the preferences sees the final state.
                    broadcastPlaylistSaved(filename);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field, which the broadcasts read, and the shared preference, which other classes
     * read, equal after every change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);// write the status to shared prefs. so that other classes can access it
    }

    private void broadcastPlaylistSaved(String filename) {
        // let listeners know that the playlist has been saved
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // write the entry to shared prefs.
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    // broadcast an error message
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause only from this status, so each caller sets the status before
        // calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager exists before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker, so a cancel takes effect during the running job instead of waiting behind it in
        // the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {// cancel any loading or saving of the playlist
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {// cancel any expanding of the playlist
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);// the playlist is loading
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (1000 × 60 × 60 × 24 = 86,400,000
                // ms); createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked three ways: the service flag, the loader's own
                    // state, and an expander left from an earlier expand. Any of them gives
                    // CANCELLED_LOADING.
                    if (! cancelled) {
                        if (loader != null && loader.isCancelled()) {
                            setStatus(CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (expander != null && expander.isCancelled()) {
                            setStatus(CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // goes in the broadcast so listeners can tell the cases apart.
                            if (playlist == null) {// the playlist could not be loaded
                                // let listeners know that the playlist was not loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            } else {
                                if (playlist != null) {
                                    // let listeners know that the playlist has been loaded
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static is set before the broadcast so a receiver that
                                    // calls getLoadedPlaylist gets this playlist.
                                    Audio596014_PlaylistManager.loadedPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            }
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static holds when the request runs, which may be the result
                // of a later load or expand than the one the caller saw.
                final Playlist loadedPlaylist = Audio596014_PlaylistManager.loadedPlaylist;
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio596014_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playListId = loadedPlaylist.id;
                // A missing resource ID extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion. A null filename with the
                // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrives before this request starts stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a cancel or
                        // onDestroy on the main thread can reach it during the work.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titleId);
                            String[] descriptions = resources.getStringArray(descriptionId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // set the expander info. using info. from the loadedPlaylist
                            expander.title = loadedPlaylist.title;
                            expander.description = loadedPlaylist.description;
                            expander.subtitle = loadedPlaylist.subtitle;
                            expander.imageUrl = loadedPlaylist.imageUrl;

                            // expand fills the tracks from the four parallel resource arrays, then
                            // build produces the new playlist that replaces the loaded one.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is checked first, so the request reports
                // CANCELLED_EXPANDING even if build still returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playListId);

                } else if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);// let AudioService know that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        // let listeners know that the playlist has been expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static, so a later ACTION_SAVE writes
                        // the expanded version.
                        Audio596014_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread; a loader busy reading or writing is marked cancelled
        // unless the stored status is SAVING, and any active expander is always cancelled.
        if (status != SAVING) {// don't interrupt a save in progress
            // cancel any loading of the playlist
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel any expanding of the playlist
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
