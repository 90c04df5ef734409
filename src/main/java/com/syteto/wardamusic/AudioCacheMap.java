package com.syteto.wardamusic;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (a track's URL), with their state, downloaded flag, file and progress.
 */
public class AudioCacheMap {

    /**
     * The file the screen keeps its cache in; other parts find downloads through it.
     */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * The application context, which MainApplication hands over when the process starts.
     */
    private static Context appContext;

    public interface DeleteCallback {
        void onDelete(String url, String fileName, boolean success);
    }

    public DeleteCallback deleteCallback;
    public AudioCacheController.StatusListener statusListener;
    /**
     * A ConcurrentHashMap, so iterating in write or mergeFrom while items change does not throw.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The downloaded file of a track in the shared cache, or null when it has none on disk.
     */
    static String findDownloadedFile(String key) {
        // Only the map registered under SHARED_CACHE_FILE is consulted. It is null while that map
        // is not registered.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        if ((cache != null) && cache.isDownloaded(key)) {
            String path = cache.getFilePath(key);
            // The downloaded flag is not enough on its own: the recorded path must be non-empty
            // and the file must still exist.
            if ((path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * An unknown key gets a new empty item, so the setters never meet null. ConcurrentHashMap
     * throws on a null key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's items. Where both hold a key the other map's item is kept, unless only
     * this map's item is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // If only this map's item is downloaded, it stays. If both items are downloaded, the
            // other map's item replaces it.
            if ((mine == null) || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean hasItem(String key) {
        // ConcurrentHashMap rejects null keys, so null is answered here instead of throwing.
        return (key != null) && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Never null: an unknown or null key gives CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        itemFor(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public void setFilePath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The app's own external music folder, which needs no storage permission.
     */
    public String getDirectory() {
        // Needs init to have run first, because appContext is null before that.
        return appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in the download folder that does not exist yet, named after the URL's last segment
     * and keeping its extension: ".../night.mp3", then ".../night-1.mp3".
     */
    public String generateFilePath(String key) {
        String name = key.split("[?#]")[0];
        // Anything but letters, digits, '.', '_' and '-' becomes '_': "my song.mp3" gives
        // "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // With dot > 0, a leading dot does not count as an extension: ".mp3" has no extension and
        // stays the whole base.
        String extension = (dot > 0) ? name.substring(dot).toLowerCase(Locale.US) : "";
        // An empty last segment, as in a URL ending in '/', is named "track".
        String base = (dot > 0) ? name.substring(0, dot) : (name.isEmpty() ? "track" : name);
        File file = new File(getDirectory(), base + extension);
        // Counts up from 1 until a name is free. The file itself is not created here.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the map to the app's private file fileName.
     */
    void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // The stream is closed even when write throws. MODE_PRIVATE replaces any earlier
            // contents of the file.
            write(out);
        }
    }

    /**
     * Reads a map from the app's private file fileName; FileNotFoundException when it is absent.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return read(in);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // The format is the item count, then for each item its key, downloaded, fileName, state
        // name and progress. read must follow the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // writeUTF rejects null and state.name() needs a state, so each item must have both
            // fileName and state set before saving.
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A count of zero or less gives an empty map. A truncated file ends in EOFException.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException. It is turned into an
                // IOException below, so load fails as it does for any unreadable file.
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file", e);
        }
        return map;
    }
}
