package com.normerio.marshmellobestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The ordered list of tracks that the screen shows and AudioService plays. Built by a
 * PlaylistExpander, read and written by a PlaylistLoader.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ExpandMode {AUTOMATIC}

    // why the player moves on: the user asked for the next track, or the track played to its end
    enum AdvanceReason {MANUAL, TRACK_ENDED}

    String id;
    String name;
    String title;
    String description;
    String subtitle;
    String imageUrl;
    // the assets folder of the tracks, null for the root
    String folder;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    ExpandMode expandMode;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    // the play order in SHUFFLE mode, a list of track indexes; made on first need
    private List<Integer> order;

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    // the current track is the one the player can act on
    boolean isPlayableIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean moveToPrevious() {
        return moveBy(-1);
    }

    /**
     * At a track's end ONE_TRACK keeps the same track; otherwise the next one in the play order is
     * taken. Returns false when the list ends and the repeat mode does not wrap (the current index
     * is left as it was).
     */
    boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    // a step through the play order; with no current track both directions start at the first
    private boolean moveBy(int step) {
        int count = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && order == null) {
            shuffle();
        }
        int position = !isValidIndex(currentIndex) ? -1 : shuffled ? order.indexOf(currentIndex) : currentIndex;
        int next = position == -1 ? 0 : position + step;
        if (next < 0 || next >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
                return false;
            }
            next = (next + count) % count;
        }
        currentIndex = shuffled ? order.get(next) : next;
        return true;
    }

    // a new random play order
    void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = indexes;
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist p) {
        return p != null && Objects.equals(id, p.id);
    }

    boolean isSameInstance(Playlist p) {
        return this == p;
    }

    // the same playlist with the same tracks in the same order
    boolean matches(Playlist p) {
        if (!isSamePlaylist(p) || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // a list is expandable when one of its entries names a playlist file on the network
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; ++i) {
            if (isPlaylistEntry(AudioItem.Source.fromType(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    // playlists are changed on the main thread only
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed on the main thread only");
        }
    }

    private static boolean isPlaylistEntry(AudioItem.Source source, String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        return source != AudioItem.Source.ASSET && (lower.endsWith(".m3u") || lower.endsWith(".pls"));
    }

    private static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * The addresses a .m3u or .pls file lists: in a .m3u every line but comments (#), in a .pls the
     * FileN= values. Relative addresses are taken from the file's own address.
     */
    private static List<String> fetchEntries(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String text;
        try (InputStream in = connection.getInputStream()) {
            text = readText(in);
        } finally {
            connection.disconnect();
        }
        boolean pls = address.toLowerCase(Locale.ROOT).endsWith(".pls");
        List<String> entries = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (pls) {
                int equals = line.indexOf('=');
                if (equals < 0 || !line.regionMatches(true, 0, "File", 0, 4)) {
                    continue;
                }
                line = line.substring(equals + 1).trim();
            } else if (line.startsWith("#")) {
                continue;
            }
            if (!line.isEmpty()) {
                entries.add(new URL(url, line).toString());
            }
        }
        return entries;
    }

    /**
     * Builds a playlist: from the resource arrays as they are (withTracks), or with each entry that
     * names a .m3u or .pls file on the network replaced by the tracks that file lists (expand).
     */
    static class PlaylistExpander {

        String idKey;
        String ownerName;
        ExpandMode expandMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String title;
        String description;
        String subtitle;
        String imageUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;
        private boolean failed;

        // the caller names the playlist through idKey and ownerName
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            idKey = id;
            ownerName = name;
        }

        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Each entry of a playlist file keeps the type, title and description of the entry that
         * named the file. A fetch that fails ends the expansion, and build() then gives null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    List<String> uris = isPlaylistEntry(source, files[i])
                            ? fetchEntries(files[i]) : Collections.singletonList(files[i]);
                    for (String uri : uris) {
                        items.add(new AudioItem(uri, titles[i], descriptions[i], source));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                expanding = false;
            }
            return this;
        }

        Playlist build() {
            if (failed) {
                return null;
            }
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = idKey;
            playlist.name = ownerName;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            building = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }

        boolean isBuilding() {
            return building;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files, with the time it was
     * written. Another thread may set state to CANCELLED; reading and writing never undo that.
     */
    static class PlaylistLoader {

        enum LoaderState {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        volatile LoaderState state = LoaderState.IDLE;
        // when the file was written, in milliseconds since the epoch
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // FileNotFoundException when there is no such file; a file that cannot be parsed sets FAILED
        void open(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            LoaderState end = LoaderState.FAILED;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(readText(in));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                setEnd(end);
            }
        }

        // the playlist that open() read
        Playlist read(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            LoaderState end = LoaderState.FAILED;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
                end = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setEnd(end);
            }
        }

        private void setEnd(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private JSONObject toJson(long now) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("source", item.source.name()));
            }
            return new JSONObject()
                    .put("timestamp", now)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("subtitle", playlist.subtitle)
                    .put("imageUrl", playlist.imageUrl)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", nameOf(playlist.shuffleMode))
                    .put("repeatMode", nameOf(playlist.repeatMode))
                    .put("expandMode", nameOf(playlist.expandMode))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.subtitle = text(json, "subtitle");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.folder = text(json, "folder");
            playlist.shuffleMode = mode(json, "shuffleMode", ShuffleMode.class);
            playlist.repeatMode = mode(json, "repeatMode", RepeatMode.class);
            playlist.expandMode = mode(json, "expandMode", ExpandMode.class);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.items.add(new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.Source.valueOf(track.getString("source"))));
            }
            return playlist;
        }

        // null when unset: put() leaves a null value out of the file
        private static String nameOf(Enum<?> mode) {
            return mode != null ? mode.name() : null;
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E mode(JSONObject json, String key, Class<E> type) {
            String name = text(json, key);
            return name != null ? Enum.valueOf(type, name) : null;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
