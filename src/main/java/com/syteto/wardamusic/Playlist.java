/*
 * A playlist's tracks and settings are kept here, and next and previous move the current index
 * through them in sequential or shuffled order under the repeat mode. PlaylistExpander builds a
 * playlist from resource arrays and can fetch remote .m3u and .pls files to replace them with the
 * streams they list. PlaylistStore writes a playlist as JSON with a timestamp and loads that JSON
 * back, and the constructor that takes a store rebuilds the object from store.data. currentIndex
 * is -1 when no track is current. shuffleOrder holds a permutation of item indexes, which order()
 * rebuilds whenever the item count has changed.
 */
package com.syteto.wardamusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and the order in which next and previous move
 * through them. The id names the playlist; two objects with the same id describe the same
 * playlist.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL moves always move; COMPLETED, a track that ended by itself, follows the repeat mode.
     */
    public enum MoveReason {
        MANUAL,
        COMPLETED
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String genre;
    public String source;
    /**
     * Defaults to 1, and stays 1 when loaded JSON lacks the key.
     */
    public int version = 1;
    /**
     * PlaylistExpander.build sets this from path, or from id when there is no path.
     */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * The list's own order is the sequential playing order. currentIndex and shuffleOrder hold
     * indexes into this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * When shuffling, this is a permutation of 0..size-1. order() reshuffles when its size no
     * longer matches items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex accepts only -1 or a valid index, while next and
     * previous take their values from order().
     */
    private int currentIndex = -1;

    /**
     * Used by PlaylistExpander.build, which fills in the fields itself.
     */
    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Needs a store whose load succeeded, since data is read without a null check.
        JSONObject data = store.data;
        // optString with a null fallback leaves each missing key null.
        id = data.optString("id", null);
        name = data.optString("name", null);
        title = data.optString("title", null);
        description = data.optString("description", null);
        author = data.optString("author", null);
        artworkUrl = data.optString("artworkUrl", null);
        genre = data.optString("genre", null);
        source = data.optString("source", null);
        version = data.optInt("version", 1);
        audioFolder = data.optString("audioFolder", null);
        // write saves the enum names with name(), so valueOf reads them back. An unknown name
        // throws IllegalArgumentException.
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        JSONArray array = data.optJSONArray("items");
        // A missing items array gives an empty playlist.
        for (int i = 0, n = (array == null) ? 0 : array.length(); i < n; i++) {
            JSONObject entry = array.optJSONObject(i);
            // The type is AUDIO when an entry has none.
            AudioItem item = new AudioItem(entry.optString("location", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.valueOf(entry.optString("type", "AUDIO")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.shoutcast = entry.optString("shoutcast", null);
            items.add(item);
        }
        // Set after the items are filled, so the saved index is checked against the loaded tracks.
        // A saved 5 with only 3 tracks leaves the index at -1.
        setCurrentIndex(data.optInt("currentIndex", -1));
        // The shuffle order is not saved, so a shuffled playlist gets a fresh order on each load.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The playlist can be expanded when the network is there to fetch what its entries list.
     */
    public static boolean isExpandable(Context context) {
        return ConnectivityUtil.isAvailable();
    }

    /**
     * Marks the start of a sync between the screen's playlist and the service's. Nothing needs
     * preparing for it.
     */
    public static void beginSync() {
    }

    /**
     * Compares ids only. A playlist with a null id matches nothing, not even itself.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.location : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index or -1; anything else leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 is taken, while 3 or -2 is ignored.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Checking for -1 keeps a query for "no track" from matching when nothing is current.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void shuffle() {
        List<Integer> order = indexes();
        // Uses the default random source. The result replaces the previous order rather than
        // updating it.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> indexes() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        return indexes;
    }

    /**
     * The indexes in playing order: the shuffle order when shuffling, else 0, 1, 2, ...
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when items were added or removed since the last shuffle, so the order holds
            // each current index once.
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Builds a fresh 0..n-1 list on each call.
        return indexes();
    }

    /**
     * Moves to the next track and tells whether there is one to play. At the end of the list it
     * wraps around with ALL_TRACKS and stops otherwise; a track that ended by itself is kept with
     * ONE_TRACK.
     */
    public boolean next(MoveReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        // Where the current track sits in playing order, or -1 when nothing is current.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track, play starts at the first track of the order, whatever the
            // repeat mode.
            currentIndex = order.get(0);
        } else if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != MoveReason.MANUAL)) {
            return true;
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track. Before the first one it wraps around with ALL_TRACKS and stays
     * on the first track otherwise.
     */
    public boolean previous() {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        // With order [2, 0, 1] and current index 0, which is at position 1, previous moves to 2.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if ((position == 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = order.get(order.size() - 1);
        } else {
            // Lands on the first track of the order when at position 0 without ALL_TRACKS, or when
            // nothing is current. The method returns true whenever there is any track.
            currentIndex = order.get(0);
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays of the resources. With state FROM_RESOURCES the
     * entries are taken as they stand; otherwise build() expands them, fetching each remote
     * playlist file (.m3u or .pls) and putting the streams it lists in its place.
     */
    public static class PlaylistExpander {

        /**
         * PENDING is the starting state. build moves it to RUNNING and then DONE, cancel sets
         * CANCELLED, and a caller sets FROM_RESOURCES to skip fetching.
         */
        public enum ExpanderState {
            FROM_RESOURCES,
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String path;
        public String activityClassName;
        public String description;
        public String author;
        public String artworkUrl;
        public String genre;
        /**
         * Volatile, like cancelled, so the thread calling cancel and the thread running build see
         * each other's writes.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String id;
        private final String name;
        /**
         * The entries as given. build copies or expands them into a new playlist and leaves this
         * list unchanged.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * Gives no id or name, so build takes the id from path.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces any earlier entries; addTracks appends to them.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.clear();
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Missing titles or descriptions become null. For example, 3 files with 2 titles
                // give the third track a null title.
                entries.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : null,
                        (i < descriptions.length) ? descriptions[i] : null,
                        AudioItem.Type.fromName((i < types.length) ? types[i] : null)));
            }
            return this;
        }

        public void cancel() {
            // Sets the flag that build checks between entries; a fetch already under way finishes
            // first.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The playlist, or null when the expansion was cancelled. Its id is the given id, else the
         * path; its asset folder is the path, else the id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // With a null id and path "stations", both the id and audioFolder become "stations".
            playlist.id = (id != null) ? id : path;
            playlist.name = name;
            playlist.title = name;
            playlist.audioFolder = (path != null) ? path : id;
            playlist.source = activityClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.genre = genre;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (state == ExpanderState.FROM_RESOURCES) {
                playlist.items.addAll(entries);
            } else {
                // This can overwrite CANCELLED when cancel came before build, so build stops on
                // the cancelled flag and not on state.
                state = ExpanderState.RUNNING;
                for (AudioItem entry : entries) {
                    // Checked before each entry and once after the loop, so a cancel during the
                    // last fetch still gives null.
                    if (cancelled) {
                        return null;
                    }
                    playlist.items.addAll(expand(entry));
                }
                if (cancelled) {
                    return null;
                }
                state = ExpanderState.DONE;
            }
            // Shuffled only after the items are in place, so the order covers every expanded
            // track.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The streams a remote .m3u or .pls file lists, each taking the entry's title, description
         * and type. Any other entry, and one whose file cannot be read, passes through.
         */
        private static List<AudioItem> expand(AudioItem entry) {
            List<AudioItem> result = new ArrayList<>();
            String location = AudioItem.normalizeLocation(entry.location);
            String lower = location.toLowerCase(Locale.US).split("[?#]")[0];
            boolean pls = lower.endsWith(".pls");
            if (entry.isDownloadable() && (pls || lower.endsWith(".m3u"))) {
                try {
                    for (String line : fetchLines(location)) {
                        String stream = null;
                        if (pls) {
                            if (line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                                stream = line.substring(line.indexOf('=') + 1).trim();
                            }
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            stream = line;
                        }
                        if (stream != null) {
                            result.add(new AudioItem(stream, entry.title, entry.description, entry.type));
                        }
                    }
                } catch (IOException e) {
                    result.clear();
                }
            }
            // A fetched file that lists no streams, or a failed fetch, also keeps the original
            // entry.
            if (result.isEmpty()) {
                result.add(entry);
            }
            return result;
        }

        private static List<String> fetchLines(String location) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A status of 400 or above becomes an IOException, which expand answers by passing
                // the entry through.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Trimmed here, so expand sees no leading or trailing spaces.
                    lines.add(line.trim());
                }
                return lines;
            } finally {
                // Also runs when the status check or the reading fails.
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON text with the time of writing, and loads it back.
     */
    public static class PlaylistStore {

        public enum StoreState {
            LOADING,
            SAVING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Set by load. If another thread sets CANCELLED while the file is being read, load returns
         * without parsing.
         */
        public volatile StoreState state;
        public long timestamp;
        /**
         * The parsed JSON after a successful load. It is package-visible so the Playlist
         * constructor that takes a store can read it.
         */
        JSONObject data;
        /**
         * The playlist that write saves; null for a store made for loading, and write needs one.
         */
        private final Playlist playlist;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the named private file. A missing file throws FileNotFoundException; one that is not
         * a saved playlist throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel during the read leaves data and timestamp unchanged and the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is missing, so JSON without it is rejected as not
                // a saved playlist.
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                // The state is set to FAILED before the error is rethrown, so anyone polling state
                // sees the failure.
                state = StoreState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
            state = StoreState.DONE;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Saved as the current time, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // JSONObject.put leaves out null values, and the optString fallbacks in the
                // constructor turn the missing keys back into null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("genre", playlist.genre);
                json.put("source", playlist.source);
                json.put("version", playlist.version);
                json.put("audioFolder", playlist.audioFolder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Only the index is saved, not the shuffle order.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("location", item.location)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("shoutcast", item.shoutcast));
                }
                json.put("items", array);
                // Writes only the JSON bytes, with no length prefix. load reads the whole file as
                // one JSON text, so a file meant for load must hold just these bytes.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers deal with a single IOException type.
                throw new IOException(e);
            }
        }
    }
}
