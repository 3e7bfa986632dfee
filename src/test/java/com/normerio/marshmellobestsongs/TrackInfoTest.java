/*
 * Tests the track-info popup of the song screen. askTrackInfo picks a row's context-menu item, and
 * popup waits for the AlertDialog, reads its six fields and closes it. The cases cover local songs
 * whose tags come from the shadowed MediaMetadataRetriever, streams whose figures come from a
 * RadioServer on loopback, lookups against servers that fail in different ways, and parsing of the
 * comma-separated status page. loadStreams swaps the list by setting the playlist manager's loaded
 * playlist and then sending the PLAYLIST_LOADED local broadcast.
 */
package com.normerio.marshmellobestsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import radio.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Picks "Track info" (group 6) in the row's own context menu, as a long press offers it. */
    private static void askTrackInfo(int row) {
        // Reads the activity from the controller on each call, so after a recreate it acts on the
        // new instance.
        Audio596014 activity = Host.controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the hand-built menu as a long press would, and the chosen item is passed
        // straight to onContextItemSelected. Every item in group 6 is selected; if there is none,
        // nothing happens and popup would wait.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private static boolean popupShows() {
        // ProgressDialog extends the platform AlertDialog, not the support one checked here, so
        // the progress dialog shown during a lookup does not count as the popup.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Waits for the popup, closes it: its title, artist, album, year, station and description (null: hidden). */
    private static String popup() {
        Host.await(TrackInfoTest::popupShows);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // A hidden field becomes null, which Arrays.toString prints as "null" in that slot, as
            // in "[Song Two, null, null, null, null, …]".
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the next ask, so the next wait does not see this dialog.
        Host.settle();
        return Arrays.toString(texts);
    }

    /** Hands the screen a list of streams, as the playlist manager hands over a loaded list. */
    private static void loadStreams(String... uris) {
        // Stream i gets the title "Station i", the description "Stream i" and the type "stream",
        // which are the texts the popups below expect.
        String[] titles = new String[uris.length];
        String[] descriptions = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Station " + i;
            descriptions[i] = "Stream " + i;
            types[i] = "stream";
        }
        // The playlist must be set before the broadcast, because the screen reacts to the
        // broadcast by taking the loaded playlist.
        Audio596014_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("radio", "Radio")
                .expand(uris, titles, descriptions, types).build());
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.settle();
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStationsFiguresAndSurvivesRotation() throws Exception {
        Audio596014 activity = Host.start();
        // Tags for the first song; the media stand-in keys a descriptor by its offset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor song = activity.getAssets().openFd("song1.ogg");
        DataSource source = DataSource.toDataSource(song.getFileDescriptor(), song.getStartOffset(), song.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        askTrackInfo(0);
        // Straight after the ask, a progress dialog shows while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("[Song One, The Placeholders, Quiet Hours, 2024, null, A short placeholder track]", popup());
        askTrackInfo(1);
        // No tags were added for the second song, so artist, album and year stay hidden.
        assertEquals("[Song Two, null, null, null, null, Another short placeholder track]", popup());

        // A station on loopback with one listener on its stream.
        RadioServer radio = RadioServer.start(0, 32, 128, "Loopback FM");
        String stream = "http://127.0.0.1:" + radio.getPort() + "/stream";
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try {
            // Reading one byte means the stream handler has counted this client, so the status
            // page reads "1,1,1,32,1,128,Loopback FM": current 1, online 1, peak 1, max 32, unique
            // 1, bitrate 128.
            listener.getInputStream().read();
            loadStreams(stream);
            askTrackInfo(0);
            // The expected figures are one line each, joined by the line separator: online,
            // listeners (current 1 and unique 1), peak 1, max 32 and bitrate 128.
            String figures = String.join(System.lineSeparator(), activity.getString(R.string.metadata_status_online),
                    activity.getString(R.string.metadata_current_listeners, 1, 1),
                    activity.getString(R.string.metadata_peak_listeners, 1),
                    activity.getString(R.string.metadata_max_listeners, 32),
                    activity.getString(R.string.metadata_bitrate, 128));
            // The title field holds the station title, a blank line and then the station name.
            // Artist, album and year stay hidden.
            String shown = "[Station 0" + System.lineSeparator() + System.lineSeparator() + "Loopback FM, null, null, null, "
                    + figures + ", Stream 0]";
            // A rotation while the popup shows keeps it.
            Host.await(TrackInfoTest::popupShows);
            // The screen is recreated while the popup shows; popup() then reads the latest dialog,
            // which must show the same texts again.
            Host.controller.recreate();
            assertEquals(shown, popup());
        } finally {
            // The listener disconnects before the server stops, so the stream handler's loop ends
            // through a write failure.
            listener.disconnect();
            radio.stop();
        }
    }

    @Test
    public void aFailedStationLookupShowsTheItemsOwnFieldsAndIsNotRepeated() throws Exception {
        // On loopback: a server that answers, but not with a status page; a port where none answers;
        // and one that takes the request and stays silent.
        AtomicInteger asked = new AtomicInteger();
        // This server counts every request in asked and answers any path with a 200 HTML page that
        // holds no figures.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>No station here</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        int deadPort;
        // The port is taken and then released, so afterwards nothing is expected to listen on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Bound on loopback with a backlog of 1; it takes a connection but never reads or answers.
        // The 10-second timeout bounds the accept below.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        silent.setSoTimeout(10000);
        String dead = "http://127.0.0.1:" + deadPort + "/stream";
        String notStation = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try {
            List<String> calls = new ArrayList<>();
            ResolverListener recorder = new ResolverListener() {
                @Override
                public void onTrackResolved(TrackInfo trackInfo) {
                    // The result is compared by identity with TrackInfo.empty(), so only that
                    // exact instance counts as empty.
                    calls.add(trackInfo == TrackInfo.empty() ? "empty" : "figures");
                }

                @Override
                public void onResolveError(String uri, int code) {
                    calls.add(code + " " + uri);
                }
            };
            new ResolverCallback(recorder).execute(dead);
            new ResolverCallback(recorder).execute(notStation);
            Host.await(() -> calls.size() == 4);
            // For each failed uri, the error with its code and uri must come before the empty
            // result: -1 for the dead port and -3 for the page that is not a status page.
            assertEquals(Arrays.asList("-1 " + dead, "empty", "-3 " + notStation, "empty"), calls);

            Audio596014 activity = Host.start();
            loadStreams(dead, notStation, "http://127.0.0.1:" + silent.getLocalPort() + "/stream");
            askTrackInfo(0);
            assertEquals("[Station 0, null, null, null, null, Stream 0]", popup());
            // lastBadUri keeps the uri of the first failure.
            assertEquals(dead, activity.lastBadUri);
            askTrackInfo(1);
            assertEquals("[Station 1, null, null, null, null, Stream 1]", popup());
            // Asking again for the same row must show the same fields without a second request;
            // the count of 2 below is one direct ResolverCallback call plus the screen's first
            // ask.
            askTrackInfo(1);
            assertEquals("[Station 1, null, null, null, null, Stream 1]", popup());
            // Asked once above and once by the screen: the second ask skipped the network.
            assertEquals(2, asked.get());

            // Cancelling the progress dialog while the server is silent stops the fetch: no popup, no error kept.
            askTrackInfo(2);
            AsyncTask<?, ?, ?> fetch = (AsyncTask<?, ?, ?>) activity.pendingTask;
            // accept blocks until the fetch has connected, so the cancel below lands while the
            // request is in flight.
            Socket asking = silent.accept();
            ShadowDialog.getLatestDialog().cancel();
            Host.settle();
            // Closing the accepted socket and the listener ends the blocked read, so the task can
            // reach FINISHED.
            asking.close();
            silent.close();
            Host.await(() -> fetch.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(fetch.isCancelled());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.showingTrackInfo);
            // lastBadUri still holds the previous failure, so the cancelled fetch did not record
            // the silent uri.
            assertEquals(notStation, activity.lastBadUri);
        } finally {
            other.stop(0);
            silent.close();
        }
    }

    @Test
    public void statusPageIsReadFieldByField() {
        // The fields are current 12, online 1, peak 40, max 100, total 9 and bitrate 64, and all
        // the text after the sixth comma is the station name, commas included. The uppercase HTML
        // tag and the meta header before the body do not stop the read.
        TrackInfo info = ResolverCallback.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,64,Jazz, Blues & More</body></html>");
        assertEquals("12 of 9, online 1, peak 40, max 100, 64 kbps, Jazz, Blues & More",
                info.currentListeners + " of " + info.totalListeners + ", online " + info.online + ", peak "
                        + info.peakListeners + ", max " + info.maxListeners + ", " + info.bitrate + " kbps, "
                        + info.getStationName());
        // The parse gives null for only six fields, for a non-number in a numeric field such as
        // "many", and for text with no HTML body.
        assertNull(ResolverCallback.parse("<html><body>1,1,2,3,4,5</body></html>"));
        assertNull(ResolverCallback.parse("<html><body>1,1,2,3,many,5,Title</body></html>"));
        assertNull(ResolverCallback.parse("1,1,2,3,4,5,Title"));
    }
}
