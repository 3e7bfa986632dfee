/*
 * Tests of Playlist navigation and of PlaylistExpander. threeTracks builds a three-asset list with
 * a chosen shuffle and repeat mode, and walk records the current index after each advance until
 * advance returns false or the step count runs out. The tests cover each repeat mode, shuffle
 * order, indexes past the end, and the expansion of M3U and PLS files served by a local HTTP
 * server.
 */
package com.normerio.marshmellobestsongs;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // expand takes parallel arrays of files, titles, descriptions and types, one entry per
        // track.
        Playlist playlist = new Playlist.PlaylistExpander("p", "owner").expand(
                new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        return playlist;
    }

    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        List<Integer> indexes = new ArrayList<>();
        // The loop stops at the first false from advance, so the list length shows where the
        // playlist stopped; the failed step records nothing.
        for (int i = 0; i < steps && playlist.advance(reason); i++) {
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // from no track the first is taken; at the end the list stops and the last track stays
        assertEquals(List.of(0, 1, 2), walk(off, Playlist.AdvanceReason.TRACK_ENDED, 5));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.moveToPrevious());
        assertTrue(off.moveToPrevious());
        // At the first track with repeat OFF, previous fails and stays at index 0.
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK keeps index 2 when a track ends.
        assertEquals(List.of(2, 2), walk(one, Playlist.AdvanceReason.TRACK_ENDED, 2));
        // a manual next leaves the track, and does not wrap
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
        one.setCurrentIndex(1);
        assertEquals(List.of(2), walk(one, Playlist.AdvanceReason.MANUAL, 5));

        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps from 2 to 0.
        assertEquals(List.of(2, 0, 1), walk(all, Playlist.AdvanceReason.MANUAL, 3));
        all.setCurrentIndex(0);
        // Previous from index 0 wraps to 2 under ALL_TRACKS.
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrder() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = walk(off, Playlist.AdvanceReason.TRACK_ENDED, 5);
        // Three distinct indexes in the walk means each track came up once.
        assertEquals(3, new HashSet<>(order).size());
        // back through the same order
        assertTrue(off.moveToPrevious());
        // After the walk ends on the third track, previous returns to the second one visited.
        assertEquals(order.get(1), (Integer) off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> twice = walk(all, Playlist.AdvanceReason.MANUAL, 6);
        // The second round under ALL_TRACKS repeats the first round's shuffle order.
        assertEquals(twice.subList(0, 3), twice.subList(3, 6));
    }

    @Test
    public void indexesOutsideTheListAreNeitherItemsNorPlayable() {
        Playlist playlist = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isPlayableIndex(1));
        // With the current index at 1, index 1 is playable and index 0 is not.
        assertFalse(playlist.isPlayableIndex(0));
        // Index 3 equals the size, one past the last track.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.isPlayableIndex(3));
        assertNull(playlist.getCurrentItem());
        // an index past the end counts as no track: the next one is the first
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void expandReplacesPlaylistFilesByTheirEntries() throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the base line.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Comment lines and the blank CRLF line must yield no entries. The relative "sub/two.mp3"
        // is expected to resolve against the list's folder, giving base + "/music/sub/two.mp3".
        serve(server, "/music/list.m3u", "#EXTM3U\n#EXTINF:10,One\nhttp://127.0.0.1:1/one.mp3\n\r\nsub/two.mp3\r\n");
        // The key "file2 = " differs in case and spacing from "File1=", and the extension is upper
        // case; both entries are still expected.
        serve(server, "/radio.PLS", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/live\nTitle1=Live\n"
                + "file2 = http://127.0.0.1:1/live2\nVersion=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "owner");
            Playlist playlist = expander.expand(
                    new String[]{"a.ogg", base + "/music/list.m3u", base + "/radio.PLS"},
                    new String[]{"A", "List", "Radio"}, new String[]{"a", "list", "radio"},
                    new String[]{"asset", "url", "stream"}).build();
            assertFalse(expander.isExpanding());
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                items.append(item.uri).append(' ').append(item.source).append(' ').append(item.title).append(' ')
                        .append(item.description).append('\n');
            }
            // Each entry takes the title and description of the file it came from, and its source
            // comes from that file's type.
            assertEquals("a.ogg ASSET A a\nhttp://127.0.0.1:1/one.mp3 URL List list\n" + base + "/music/sub/two.mp3 URL List list\n"
                    + "http://127.0.0.1:1/live STREAM Radio radio\nhttp://127.0.0.1:1/live2 STREAM Radio radio\n", items.toString());
        } finally {
            server.stop(0);
        }

        int deadPort;
        // The socket is opened and closed to get a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // When a playlist file cannot be fetched, build returns null.
        assertNull(new Playlist.PlaylistExpander("id", "owner").expand(
                new String[]{"http://127.0.0.1:" + deadPort + "/list.m3u"}, new String[]{"T"},
                new String[]{"D"}, new String[]{"url"}).build());
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, with status 200.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
