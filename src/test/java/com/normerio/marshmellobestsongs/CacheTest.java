/*
 * Drives the audio cache through the song list's context menu against an HTTP server that the
 * constructor starts on a free loopback port. The server serves four URIs: a 40000-byte song, an
 * HTML page, a 404 and a slow song whose handler cancels the download halfway. The constructor
 * also writes an old-style cache file, clears the static cache maps, launches the app through
 * Host, records the cache's status, error and progress broadcasts, and loads a playlist of those
 * URIs. Each test then picks a menu item by group and row with act, settles, and checks statuses,
 * files or the player.
 */
package com.normerio.marshmellobestsongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache through the song list's context actions (groups 11-19), with the songs served on
 * a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Row positions in the loaded playlist, and also indexes into uris.
     */
    private static final int SONG = 0, PAGE = 1, MISSING = 2, SLOW = 3;
    /**
     * Filled with the byte 7 in the constructor; every audio answer sends it as two halves of
     * 20000 bytes.
     */
    private static final byte[] BODY = new byte[40000];

    private final HttpServer server;
    private final String[] uris = new String[4];
    /**
     * Status names and error messages in the order their broadcasts arrived.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The Accept header of the latest request the server saw.
     */
    private String accept;
    /**
     * The notification's "progress/max" as read at the latest progress broadcast.
     */
    private String progressShown;
    private FileDownloader downloader;
    /**
     * Set only by cancelStopsTheRunningDownload, and used by the server's handler while it sends
     * slow.mp3.
     */
    private Intent cancel;
    private final Audio596014 activity;
    private final AudioCacheService cache;

    public CacheTest() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // HTML is labelled text/html, which refusedAndFailedDownloadsEndInError expects
                // the download to refuse.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 40000-byte length is declared before any bytes are sent, so the client
                // can show a maximum before the body arrives.
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                out.write(BODY, 0, 20000);
                out.flush();
                // The first half has already been flushed, so the cancel is delivered while the
                // client is mid-body and before the second half is written.
                if (path.equals("/slow.mp3")) {
                    // Android hands the CANCEL to onStartCommand while the worker thread downloads.
                    downloader.onStartCommand(cancel, 0, 2);
                }
                out.write(BODY, 20000, 20000);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] files = {base + "song.mp3", base + "page.html", base + "missing.mp3", base + "slow.mp3"};
        // The order here matches SONG, PAGE, MISSING and SLOW.
        System.arraycopy(files, 0, uris, 0, 4);

        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app sees a connected Wi-Fi network, so downloads are not held back for lack of one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A cache file of the app's first version, merged into audio_cache.dat and deleted at the start.
        AudioCacheMap old = new AudioCacheMap(10, null);
        // Position 42 is what downloadKeepsTheSongInTheCacheFolderAndTheCacheFile looks for after
        // the merge into audio_cache.dat.
        old.setPositionAndStatus("old.mp3", 42, CacheItem.Status.STOPPED);
        AudioCacheSaver.write(Host.app(), "Audio596014_cache.dat", old);
        // The cache maps are a static of the app's process: the test's start loads its own.
        AudioCacheService.putCache("audio_cache.dat", null);

        // Host.start binds AudioService and AudioCacheService, launches the screen and settles.
        activity = Host.start();
        cache = Host.service(AudioCacheService.class);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter("com.normerio.marshmellobestsongs.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.ERROR");
        filter.addAction("com.normerio.marshmellobestsongs.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts record the notification's numbers; the other two actions are
                // recorded in heard.
                if (intent.getAction().endsWith("PROGRESS")) {
                    // AudioCacheService heard it first and has updated its notification.
                    Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // For a song halfway through this gives, for example, "20000/40000".
                    progressShown = notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else {
                    // Errors record their message extra and status changes their status extra.
                    heard.add(intent.getStringExtra(intent.getAction().endsWith("ERROR") ? "com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE" : "com.normerio.marshmellobestsongs.extra.STATUS"));
                }
            }
        }, filter);

        String[] types = {"url", "url", "url", "url"};
        // The playlist is set statically and announced with the PLAYLIST_LOADED broadcast, and
        // settling lets the screen show its four rows before any test acts.
        Audio596014_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio596014/playlist_3", Audio596014.class.getName())
                .expand(files, files, files, types).build());
        broadcasts.sendBroadcast(new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.settle();
    }

    @After
    public void stopServer() {
        // Each test builds its own server, so each one is stopped at once after its test.
        server.stop(0);
    }

    /**
     * The row index doubles as the item id, and the group picks the action, for example 12 to
     * download or 19 to delete.
     */
    private void act(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private CacheItem item(int index) {
        // Items are looked up by the URI at the given row.
        return cache.getCacheItem(uris[index]);
    }

    @Test
    public void downloadKeepsTheSongInTheCacheFolderAndTheCacheFile() throws Exception {
        assertTrue(cache.hasItem("old.mp3"));
        assertEquals(42, cache.getCacheItem("old.mp3").position);
        // The old file is deleted off the main thread, so the test waits for it to go.
        Host.await(() -> !activity.getFileStreamPath("Audio596014_cache.dat").exists());

        act(12, SONG);
        Host.settle();

        // Each status is broadcast once and in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertEquals("audio/*", accept);
        // The current value must be nonzero, and the maximum must be the declared content length.
        assertTrue(progressShown, progressShown.matches("[1-9][0-9]*/40000"));
        File file = new File(cache.getItemPath(uris[SONG]));
        // The cached file takes the URI's last path segment inside audio_cache under the app's
        // files folder.
        assertEquals(new File(activity.getFilesDir(), "audio_cache/song.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemCached(uris[SONG]));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked again, the song is already there: nothing is downloaded and no notification stays up.
        act(12, SONG);
        Host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The cache was saved when the download ended: a new service loads it.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.setCurrentFile("audio_cache.dat");
        Host.settle();
        assertTrue(reloaded.isItemCached(uris[SONG]));
        assertEquals(file.getPath(), reloaded.getItemPath(uris[SONG]));
        assertEquals(42, reloaded.getCacheItem("old.mp3").position);
    }

    @Test
    public void downloadAndPlayPlaysTheSongWhenItArrives() {
        act(11, SONG);
        Host.settle();

        AudioService player = Host.service(AudioService.class);
        assertEquals(CacheItem.Status.DOWNLOADED, item(SONG).status);
        assertEquals(uris[SONG], player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        act(12, SLOW);
        act(13, SLOW);
        // Both started intents are taken off the queue so that settle does not run them; the
        // cancel is kept for the server's handler to deliver mid-body.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        cancel = shadowOf(Host.app()).getNextStartedService();
        assertEquals("com.normerio.marshmellobestsongs.FileDownloader.action.CANCEL", cancel.getAction());
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Only now is the download started again, with the downloader and cancel in place for the
        // handler.
        Host.app().startService(download);
        Host.settle();

        assertEquals(CacheItem.Status.CANCELLED, item(SLOW).status);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(item(SLOW).filePath).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        act(12, SONG);
        Host.settle();
        File file = new File(item(SONG).filePath);

        act(19, SONG);
        // Deletion finishes off the main thread, so the test waits for the item to return to
        // READY.
        Host.await(() -> item(SONG).status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uris[SONG]));
    }

    @Test
    public void playPauseStopAndRewindTheCurrentTrack() {
        AudioService player = Host.service(AudioService.class);
        act(14, PAGE);
        Host.settle();
        assertEquals(uris[PAGE], player.getCurrentItem().uri);
        assertTrue(player.isPlaying());

        // Group 16 pauses and group 15 resumes the track on that row.
        act(16, PAGE);
        Host.settle();
        assertTrue(player.isPaused());
        act(15, PAGE);
        Host.settle();
        assertTrue(player.isPlaying());

        player.seekTo(3000);
        cache.setItemPosition(uris[PAGE], 3000);
        cache.setItemPosition(uris[SONG], 2000);
        // Group 18 rewinds: the playing track goes back near 0, and a row that is not playing just
        // gets its stored position reset.
        act(18, PAGE);
        act(18, SONG);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, item(PAGE).position);
        assertEquals(0, item(SONG).position);

        // Group 17 stops the player.
        act(17, PAGE);
        Host.settle();
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() {
        act(12, PAGE);
        // Both downloads are queued before settling, so the two failures are checked together.
        act(12, MISSING);
        Host.settle();

        assertEquals(CacheItem.Status.ERROR, item(PAGE).status);
        assertEquals(CacheItem.Status.ERROR, item(MISSING).status);
        assertFalse(new File(item(PAGE).filePath).exists());
        assertTrue(heard.contains(activity.getString(R.string.download_refused_mime_type, "text/html")));
        assertTrue(heard.contains(activity.getString(R.string.download_failed, "HTTP 404")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The cache file is switched while the download is still queued, so its result must go to
        // audio_cache.dat, the file it was asked for under, and not to other.dat.
        act(12, SONG);
        cache.setCurrentFile("other.dat");
        Host.settle();

        assertFalse(cache.hasItem(uris[SONG]));
        AudioCacheMap saved = AudioCacheLoader.read(activity, "audio_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uris[SONG]));
        assertTrue(saved.isCached(uris[SONG]));
        assertTrue(new File(saved.getPath(uris[SONG])).exists());
    }

    @Test
    public void aLoadOfAnotherCacheFileCanBeAskedAgain() throws Exception {
        AudioCacheSaver.write(activity, "other.dat", new AudioCacheMap(10, null));
        Intent load = new Intent("com.normerio.marshmellobestsongs.AudioCache.action.LOAD_CACHE")
                .putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", "other.dat");
        cache.onStartCommand(load, 0, 1);
        Host.settle();
        // A second request for the same file must start AudioCacheLoader again instead of being
        // treated as done.
        cache.onStartCommand(load, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncKeepsDownloadsResetsStalePlayingEntriesAndMarksTheCurrentOne() {
        act(12, SONG);
        act(14, SONG);
        Host.settle();
        // This row is marked PLAYING although the player is playing SONG, so it is a stale entry
        // for the sync to reset.
        cache.setItemStatus(uris[PAGE], CacheItem.Status.PLAYING);

        // The restart brings the screen back, which runs the sync this test checks.
        Host.controller.pause().stop().restart().resume();
        Host.await(() -> item(PAGE).status == CacheItem.Status.STOPPED);
        assertEquals(CacheItem.Status.PLAYING, item(SONG).status);
        assertTrue(cache.isItemCached(uris[SONG]));
    }

    @Test
    public void mapKeepsItsSizeMergesAndReportsChanges() throws Exception {
        List<String> told = new ArrayList<>();
        // The map holds two items, and its first listener hears each removal with its URI, path
        // and result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> told.add(uri + " " + result));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        File first = new File(map.newTempPath("http://h/a.mp3"));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        // A second temp path with the same file name gets a "1_" prefix, so a.mp3 becomes 1_a.mp3.
        assertEquals(new File(first.getParent(), "1_a.mp3").getPath(), map.newTempPath("http://h/x/a.mp3"));
        map.setTempPath("a", first.getPath());
        map.setStatus("b", CacheItem.Status.PAUSED);
        // Setting the same status twice is reported only once.
        map.setStatus("b", CacheItem.Status.PAUSED);
        // c is a third key, so it pushes out the oldest, a, whose temp file is deleted and whose
        // removal is reported as "a true".
        map.setPosition("c", 5);

        assertFalse(map.contains("a"));
        assertFalse(first.exists());
        assertEquals(Arrays.asList("b PAUSED", "a true"), told);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPosition("c", 9);
        other.setStatus("d", CacheItem.Status.QUEUED);
        // Keys in both maps keep this map's values, so c stays at 5; the new d then pushes out the
        // oldest, b.
        map.mergeFrom(other);
        assertEquals(5, map.getItem("c").position);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("d"));
        assertFalse(map.contains("b"));
    }
}
