/*
 * Robolectric tests that drive the playlist manager services with start intents and check the
 * local broadcasts they send back, written as short strings such as "PLAYLIST_NOT_LOADED STALE".
 * One receiver, registered in reset, collects every broadcast action of all four managers. heard()
 * turns the collected intents into one string and empties the list, so each assertion sees only
 * what arrived since the last call. The managers' playlists and statuses are set and read through
 * static methods, so reset clears them before each test. Expand results are also checked against
 * an AudioService that waits to play and holds a PendingIntent to the manager.
 */
package com.normerio.marshmellobestsongs;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the Audio596014 manager: requests are P + "action." + name and broadcasts
     * are P + "broadcast." + name.
     */
    private static final String P = "com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.";
    /**
     * Extra-key prefix; otherManager also uses it for FILENAME on the other managers' intents, so
     * all four read extras under these keys.
     */
    private static final String X = "com.normerio.marshmellobestsongs.PlaylistManager.extra.";
    /**
     * The file the screen loads its list from and saves it to, as theScreenFollowsTheManager
     * checks.
     */
    private static final String FILE = "Audio596014_playlist.json";
    /**
     * 86400000 ms is 24 hours, so a 25-hour-old file is stale under this limit and a 2-hour-old
     * one is not.
     */
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    /**
     * Filled by the receiver from listen() and drained by heard().
     */
    private final List<Intent> received = new ArrayList<>();
    private final Application app = Host.app();

    @Before
    public void reset() {
        // Shared playlists are set through static setters in these tests, so each test starts with
        // none loaded.
        Host.forgetBroadcastManager();
        Audio596014_PlaylistManager.setLoadedPlaylist(null);
        Audio596011_PlaylistManager.setSharedPlaylist(null);
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Four prefixes times five names: the filter accepts 20 actions.
        for (String manager : new String[]{P, Audio596011_PlaylistManager.getActionPrefix(),
                Audio596012_PlaylistManager.getPrefix(), Audio596013_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager + "broadcast." + name);
            }
        }
        // Every category an intent carries must be listed in the filter, so this lets broadcasts
        // that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // the broadcasts since the last call: the action's last part and the status they carry
    private String heard() {
        // Reads only after Host.settle() returns, so broadcasts from work started earlier in the
        // test are included.
        Host.settle();
        StringBuilder heard = new StringBuilder();
        for (Intent intent : received) {
            String action = intent.getAction();
            String status = intent.getStringExtra(X + "STATUS");
            // For example, an action ending ".PLAYLIST_NOT_LOADED" with status "STALE" gives
            // "PLAYLIST_NOT_LOADED STALE". A broadcast with no status gives just the name, and
            // entries are joined by ", ".
            heard.append(heard.length() > 0 ? ", " : "").append(action.substring(action.lastIndexOf('.') + 1))
                    .append(status != null ? " " + status : "");
        }
        // Cleared so the next call reports only newer broadcasts.
        received.clear();
        return heard.toString();
    }

    private Intent intent(String action, String filename) {
        // Explicit intent to the Audio596014 manager; the filename may be null, as for CANCEL, or
        // empty.
        return new Intent(P + "action." + action, null, app, Audio596014_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private String load(String filename, long maxAge) {
        // The age limit goes in MAX_AGE_MILLISECS; the result is the broadcast string heard for
        // this one load.
        app.startService(intent("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
        return heard();
    }

    private Intent expandIntent(Intent intent) {
        // SAVE_AFTER_EXPANDING is why every expand in these tests is followed by PLAYLIST_SAVED.
        return intent.putExtra(X + "FILES_RES_ID", R.array.Audio596014_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio596014_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio596014_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio596014_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String filename, String json) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeAged(String filename, long age) throws Exception {
        // The timestamp is now minus age, so a negative age gives a timestamp in the future. The
        // list holds one asset track titled "Saved".
        write(filename, "{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"id\":\"Audio596014/playlist_3\","
                + "\"tracks\":[{\"uri\":\"song2.ogg\",\"title\":\"Saved\",\"source\":\"ASSET\"}]}");
    }

    // an audio service waiting to play from list "list", which the intent brings
    private ServiceController<AudioService> waitingToPlay(Intent bringsTheList) {
        // Every data source reports a 5000 ms duration and no preparation delay, so the player can
        // prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player gets playlist id "list" and a PendingIntent to the manager intent. Each call
        // takes a request code from RequestCodes.next(), because PendingIntents with equal intents
        // and request codes are the same one, and with flags 0 the first one's extras would be
        // kept.
        player.get().onStartCommand(new Intent(player.get().getPlayAction())
                .putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_ID", "list")
                .putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, RequestCodes.next(), bringsTheList, 0)), 0, 1);
        return player;
    }

    private PlaylistStatus status() {
        return Audio596014_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadTakesAFileUnderTheAgeLimit() throws Exception {
        // Two hours old against a 24-hour limit: loaded.
        writeAged("fresh.json", 2 * HOUR);
        assertEquals("PLAYLIST_LOADED", load("fresh.json", DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Saved", Audio596014_PlaylistManager.getLoadedPlaylist().getItem(0).title);
        writeAged("old.json", 25 * HOUR);
        // Twenty-five hours old is past the limit: not loaded, status STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load("old.json", DAY));
        writeAged("future.json", -HOUR);
        // A timestamp in the future is also reported STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load("future.json", DAY));
        // a limit of 0 takes a file of any age
        assertEquals("PLAYLIST_LOADED", load("old.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("none.json", DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // a file that cannot be parsed is an error
        write("broken.json", "{\"timestamp\":");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load("broken.json", DAY));
        // An empty filename sends ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", load("", DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadsBack() {
        Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander("list", "owner");
        unexpanded.title = "Title";
        unexpanded.subtitle = "Subtitle";
        unexpanded.imageUrl = "http://127.0.0.1/image.png";
        Audio596014_PlaylistManager.setLoadedPlaylist(unexpanded.build());
        // The expand is started through the waiting player's PendingIntent, not by startService.
        ServiceController<AudioService> player = waitingToPlay(expandIntent(intent("EXPAND", "expanded.json")));
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", heard());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio596014_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        // The player ends up with a playlist equal to the one the manager now holds.
        assertEquals(expanded, player.get().getPlaylist());
        player.destroy();

        assertEquals("PLAYLIST_LOADED", load("expanded.json", DAY));
        Playlist loaded = Audio596014_PlaylistManager.getLoadedPlaylist();
        // Read back from the file, the playlist is compared with matches, not equals.
        assertTrue(loaded.matches(expanded));
        assertEquals("owner Title Subtitle http://127.0.0.1/image.png", loaded.name + " " + loaded.title + " "
                + loaded.subtitle + " " + loaded.imageUrl);

        app.startService(intent("SAVE", "copy.json"));
        assertEquals("PLAYLIST_SAVED", heard());
        assertTrue(new File(app.getFilesDir(), "copy.json").exists());

        // With no playlist loaded, SAVE reports ERROR_SAVING.
        Audio596014_PlaylistManager.setLoadedPlaylist(null);
        app.startService(intent("SAVE", "copy.json"));
        assertEquals("ERROR ERROR_SAVING", heard());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheLoadAndExpandOfItsService() throws Exception {
        // The service is built directly so that CANCEL and the later intents reach the same
        // instance.
        ServiceController<Audio596014_PlaylistManager> controller = Robolectric.buildService(Audio596014_PlaylistManager.class).create();
        Audio596014_PlaylistManager manager = controller.get();
        writeAged("fresh.json", HOUR);
        // Cancel comes first. Both the load and the expand that follow on this instance report
        // cancellation, so one cancel affects more than one later intent.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", "fresh.json"));
        assertEquals("ERROR CANCELLED_LOADING", heard());
        Audio596014_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("list", "owner").build());
        manager.onHandleIntent(expandIntent(intent("EXPAND", "expanded.json")));
        assertEquals("ERROR CANCELLED_EXPANDING", heard());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        controller.destroy();
    }

    @Test
    public void theOtherManagersDoTheSameUnderTheirOwnNames() throws Exception {
        // The managers name their static methods differently; method references fit them all to
        // otherManager's parameters.
        otherManager(Audio596011_PlaylistManager.class, Audio596011_PlaylistManager.getActionPrefix(),
                Audio596011_PlaylistManager::setSharedPlaylist, Audio596011_PlaylistManager::getSharedPlaylist,
                Audio596011_PlaylistManager::readStatus, Audio596011_PlaylistManager::createLoadIntent);
        otherManager(Audio596012_PlaylistManager.class, Audio596012_PlaylistManager.getPrefix(),
                Audio596012_PlaylistManager::setLoadedPlaylist, Audio596012_PlaylistManager::getLoadedPlaylist,
                Audio596012_PlaylistManager::readStatus, Audio596012_PlaylistManager::createLoadIntent);
        otherManager(Audio596013_PlaylistManager.class, Audio596013_PlaylistManager.getActionPrefix(),
                Audio596013_PlaylistManager::setLoadedPlaylist, Audio596013_PlaylistManager::getLoadedPlaylist,
                Audio596013_PlaylistManager::getStatus, Audio596013_PlaylistManager::createLoadIntent);
    }

    /**
     * Repeats the expand, load and cancel steps for one manager. The prefix is passed as each
     * assertion's message, so a failure names the manager.
     */
    private void otherManager(Class<? extends Service> manager, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
                              Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> load) throws Exception {
        // One file per manager class, so the managers' saved lists do not overwrite each other.
        String filename = manager.getSimpleName() + ".json";
        set.accept(new Playlist.PlaylistExpander("list", "owner").build());
        Intent expand = expandIntent(new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(X + "FILENAME", filename));
        ServiceController<AudioService> player = waitingToPlay(expand);
        assertEquals(prefix, "PLAYLIST_EXPANDED, PLAYLIST_SAVED", heard());
        Playlist expanded = get.get();
        assertEquals(prefix, expanded, player.get().getPlaylist());
        player.destroy();
        app.startService(load.apply(app, filename));
        assertEquals(prefix, "PLAYLIST_LOADED", heard());
        assertTrue(prefix, get.get().matches(expanded));
        assertEquals(prefix, PlaylistStatus.FRESH, status.apply(app));

        // Truncated JSON must give ERROR_LOADING under every manager.
        write(filename, "{\"timestamp\":");
        app.startService(load.apply(app, filename));
        assertEquals(prefix, "PLAYLIST_NOT_LOADED ERROR_LOADING", heard());

        // a cancel that comes before the expand has begun
        Service service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Service declares no onHandleIntent, so the method is looked up on the manager class;
        // setAccessible allows it to be called even if not public.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand);
        assertEquals(prefix, "ERROR CANCELLED_EXPANDING", heard());
    }

    private static boolean spinnerPending() {
        Bundle state = new Bundle();
        // The pending-spinner flag is read from the activity's saved instance state.
        Host.controller.saveInstanceState(state);
        return state.getBoolean("StartProgressWhenActionReady");
    }

    private static RecyclerView.Adapter rows(Audio596014 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void theScreenFollowsTheManager() throws Exception {
        Audio596014 activity = Host.start();
        listen();
        // The shipped list has no refresh item, so the spinner waits for one (StartProgressWhenActionReady).
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(spinnerPending());
        // The refresh runs an expand and then a save.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", heard());
        assertFalse(spinnerPending());
        // Three rows, one per entry of the track arrays.
        assertEquals(3, rows(activity).getItemCount());
        assertTrue(new File(activity.getFilesDir(), FILE).exists());

        // a list loaded from the file is shown, and saved again
        writeAged(FILE, HOUR);
        activity.startService(Audio596014_PlaylistManager.createLoadIntent(activity, FILE));
        // After a load the screen saves the list again, then shows its single row.
        assertEquals("PLAYLIST_LOADED, PLAYLIST_SAVED", heard());
        assertEquals(1, rows(activity).getItemCount());

        // no file: the screen expands the list from its arrays
        assertTrue(new File(activity.getFilesDir(), FILE).delete());
        activity.startService(Audio596014_PlaylistManager.createLoadIntent(activity, FILE));
        // NOT_FOUND leads the screen to expand from its arrays and save.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED", heard());
        assertEquals(3, rows(activity).getItemCount());

        // an expand that fails hides the spinner and keeps the list
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The list is cleared before heard() calls Host.settle(), so the expand started by refresh
        // finds no playlist and reports ERROR_EXPANDING.
        Audio596014_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", heard());
        assertFalse(spinnerPending());
        assertEquals(3, rows(activity).getItemCount());
        // The screen is torn down so it does not carry over to later tests.
        Host.controller.pause().stop().destroy();
    }
}
