/*
 * Keeps the audio cache map for the currently open cache file and coordinates downloading, saving
 * and loading by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents. It listens for their local broadcasts, updates item
 * state in the map, and re-announces results as its own AudioCache broadcasts for the rest of the
 * app. Maps are shared through a static registry keyed by cache file name, which the saver and
 * loader paths read and write through registerCache and getCache. Download bookkeeping uses
 * activeDownloads and pendingDownloads: the service goes to the foreground when download() is
 * called and leaves it once the count drops to zero, saving first if the map changed. A change is
 * any status change newer than the last confirmed save, and loads and saves of the same file are
 * not started twice while one is in flight.
 */
package com.syteto.wardamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry of cache maps keyed by cache file name, shared by every instance of the service. It
     * stays null until the first registerCache call with a non-empty name, so readers must handle
     * null. ConcurrentHashMap also means null keys or values can never be stored, which is why a
     * null map removes the entry instead.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose download is in flight as seen by this service. The set is dropped back to null
     * each time its last key is removed, so every reader goes through isPendingDownload, which
     * handles null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests that still hold the service in the foreground. Each place that
     * lowers it clamps it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time of the most recent item status change, set by statusBroadcaster and after loads;
     * compared with lastSaveTime by needsSave.
     */
    private long lastChangeTime;
    /**
     * Time of the last save the saver confirmed for the file being saved.
     */
    private long lastSaveTime;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to; empty until openCache runs. Downloads are
     * tagged with it, and the downloader and loader receivers compare incoming file names against
     * it.
     */
    String currentFileName;
    /**
     * Name of the file the loader is working on; empty when no load is in flight. startLoader
     * refuses to start a second load of this name, and only loader results for it are acted on in
     * the non-merge branches.
     */
    private String loadingFileName;
    /**
     * A file name whose load should start once the current save ends; the saver receiver starts it
     * and clears it, and it is also cleared when a load of that name starts or completes.
     */
    private String queuedLoadFileName;
    /**
     * Name of the file the saver is writing; empty when idle. startSaver skips a save for the same
     * name, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Map for currentFileName. It is set to null in onDestroy, which is why every delegating
     * method checks for null.
     */
    AudioCacheMap cache;
    private NotificationManager notificationManager;

    /**
     * Optional extra listener that statusBroadcaster forwards each status change to; it may be
     * null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Installed on every map this service creates or adopts, so a delete reported by the map
     * becomes a DELETED broadcast or an error message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Installed as statusListener on every map this service adopts, turning each status change
     * into a dirty mark, a STATUS_CHANGE broadcast and a call to statusListener.
     */
    private AudioCacheController.StatusListener statusBroadcaster;

    /**
     * The delete callback is built before the first map because AudioCacheMap takes it in its
     * constructor; the status listener is attached to that map later in onCreate.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.queuedLoadFileName = "";
        this.deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(String url, String fileName, boolean success) {
                if (success) {
                    broadcastDeleted(url, fileName);
                } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
                }
            }
        };
        this.cache = new AudioCacheMap(this.deleteCallback);
        this.statusBroadcaster = new AudioCacheController.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheItemState status) {
                // Stamping the time here is what marks the cache as needing a save, since
                // needsSave only compares this with lastSaveTime.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Registers a map under a cache file name, or removes the entry when cache is null. A null or
     * empty fileName does nothing, so registerCache("", map) leaves the registry unchanged, while
     * registerCache("a", null) drops the map for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(fileName, cache);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Reports whether markNotFound has flagged fileName, reading the same private preferences file
     * and "notfound_" key prefix. length() is called on fileName, so it must not be null; an empty
     * name returns false without touching preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change happened
     * after the last confirmed save; startSaver itself ignores an empty name, a null map or a save
     * already in flight for that name.
     */
    private void saveIfChanged() {
        if (this.needsSave()) {
            this.startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * Handles the loader's results. A merge load folds another cache file into the current map and
     * retires that file; a plain load of the current file adopts the loaded map. Cancel, not-found
     * and error results end loadingFileName only when they name the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syteto.wardamusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE selects the merge path; when it is absent the loader result
                    // is treated as a load of the current file.
                    boolean merge = intent.getBooleanExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one and delete its file
                        boolean merged = false;
                        // Merging the current file into itself is skipped, so a merge result for
                        // currentFileName produces no broadcast at all.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The merge only proceeds if a map is registered under the loaded
                            // file's name; without one nothing is merged and no LOADED broadcast
                            // is sent.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null) {
                                // Rebinding both callbacks makes deletes and status changes from
                                // the adopted map reach this service, which would not happen for a
                                // map created elsewhere.
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = statusBroadcaster;
                                // The current map's contents are merged into the loaded map, which
                                // then becomes the current map, so items only held in memory are
                                // kept.
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                // Registering under the current name makes later
                                // getCache(currentFileName) calls and saves use the merged map
                                // rather than the old one.
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file lives.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    // The delete runs asynchronously and its result is not used;
                                    // the merge is reported regardless of it.
                                    deleteTask.execute(path);
                                }
                                // Flagging the merged file means isNotFound(context, fileName)
                                // returns true for it from now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (audioCaches != null) {
                                        // The merged file's own registry entry is dropped so its
                                        // map is only reachable under the current name.
                                        audioCaches.remove(fileName);
                                    }
                                }
                                // The asynchronous file delete may still be pending or fail.
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking the change makes needsSave true, so the merged map is
                            // written out by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With merge true, openCache adopts the map now registered under this name
                        // and folds the in-memory map into it if the two differ.
                        openCache(fileName, true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        // Stamping the time after a load means the adopted map is treated as
                        // unsaved and will be written at the next save check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.syteto.wardamusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                // Only the load in flight is reported as cancelled, so a stale cancel for an
                // earlier file leaves loadingFileName alone.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.syteto.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is just flagged so it is not treated as present
                // again; no error is broadcast for it.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.syteto.wardamusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only an error for the plain load in flight
                // is broadcast and clears loadingFileName.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. Each result for a key this service still counts as pending
     * releases one unit of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syteto.wardamusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.syteto.wardamusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syteto.wardamusic.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels in the extras copied into the updater
                    // intent; a cancelled PendingIntent is silently ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syteto.wardamusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Whether the key was pending is read before it is removed from the set; only
                    // a pending key lowers activeDownloads, though DOWNLOADED is broadcast either
                    // way.
                    boolean wasQueued = isPendingDownload(key);
                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamping at zero keeps extra results from driving the count negative; at
                        // zero the map is saved if it changed and the foreground notification is
                        // removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            //noinspection deprecation
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.syteto.wardamusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel for a key that is not pending changes nothing and is not
                    // re-broadcast.
                    boolean wasQueued = isPendingDownload(key);
                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            //noinspection deprecation
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.syteto.wardamusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Updater errors are not re-broadcast; they only release the pending key and
                    // its count.
                    boolean wasQueued = isPendingDownload(key);
                    if (wasQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            //noinspection deprecation
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles download progress and results from FileDownloader. A result is applied to the
     * current map when it is tagged with currentFileName or names a key the map already holds; a
     * finished download tagged with another cache file is also handed to AudioCacheUpdater to
     * record in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.syteto.wardamusic.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME that download() put in its
            // intent, so this compares the file the request was made for with the file open now.
            final boolean currentFile = (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName));
            if ("com.syteto.wardamusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Keys that belong to neither the current file nor the current map are ignored
                    // here, so a download for another cache file does not set state in this map.
                    if (currentFile || AudioCacheService.this.cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.syteto.wardamusic.extra.TO_PATH");
                        // Setting the status also runs statusBroadcaster, which marks the map
                        // changed and broadcasts STATUS_CHANGE.
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADING);
                        // Adding the key here means its later result releases the counter even
                        // when it arrives for a key that download() did not queue in this
                        // instance.
                        addPendingDownload(key);
                        AudioCacheService.this.broadcastDownloading(key, path);
                    }
                }
            } else if ("com.syteto.wardamusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.syteto.wardamusic.extra.TO_PATH");
                        // Both the downloaded flag and the status are set, so isDownloaded(key) is
                        // true from here on.
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.syteto.wardamusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syteto.wardamusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the key is removed below, since
                        // isPendingDownload would then return false. A download tagged with the
                        // current file always counts as queued.
                        boolean wasQueued = currentFile || AudioCacheService.this.isPendingDownload(key);
                        // The key is removed whether or not it was queued, so a finished download
                        // never stays pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (wasQueued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                //noinspection deprecation
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!currentFile) {
                        String path = intent.getStringExtra("com.syteto.wardamusic.extra.TO_PATH");
                        // Every part is required: without a cache file name, key and target path
                        // the updater would have nothing to record.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.syteto.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including the autoplay flag and
                                // PendingIntent, are copied first; the three puts below then set
                                // the names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.syteto.wardamusic.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.syteto.wardamusic.extra.KEY", key);
                            updaterIntent.putExtra("com.syteto.wardamusic.extra.PATH", path);
                            // startForegroundService is used so the updater can be started while
                            // the app is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.syteto.wardamusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.hasItem(key)) {
                        // Missing byte counts default to zero, which shows an empty progress bar.
                        final long progressBytes = intent.getLongExtra("com.syteto.wardamusic.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.syteto.wardamusic.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.syteto.wardamusic.extra.TO_PATH");
                        if (name != null) {
                            // Keeps only the file name for the notification text:
                            // "/sdcard/music/track.mp3" yields "track.mp3". A backslash is only
                            // looked for when the path has no forward slash, and a name with
                            // neither separator is shown as it is.
                            int index = name.lastIndexOf('/');
                            if (index < 0) {
                                index = name.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        } else {
                            name = "";
                        }
                        // The shared builder keeps its title, icon and ongoing flag; only the text
                        // and progress change on each update.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.syteto.wardamusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.hasItem(key)) {
                        // Setting CANCELLED notifies statusBroadcaster; no separate cancel
                        // broadcast is sent for downloads.
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheItemState.CANCELLED);
                        boolean wasQueued = currentFile || AudioCacheService.this.isPendingDownload(key);
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                //noinspection deprecation
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.syteto.wardamusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || AudioCacheService.this.cache.hasItem(key)) {
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheItemState.ERROR);
                        // The downloader's message, when present, is sent in the FILE extra of the
                        // ERROR broadcast; otherwise FILE is sent empty.
                        final String errorMessage = intent.getStringExtra("com.syteto.wardamusic.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastError(errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // As for DOWNLOADED, a download tagged with the current file always
                        // releases a counter unit even if its key was never pending.
                        boolean wasQueued = currentFile || AudioCacheService.this.isPendingDownload(key);
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                //noinspection deprecation
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for the save in flight is acted on; any
     * outcome clears savingFileName and then starts a load of queuedLoadFileName if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syteto.wardamusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Recording the save time makes needsSave false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    savingFileName = "";
                    // The load starts only after savingFileName is cleared, so a later save of
                    // that file is not refused while the load runs.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.syteto.wardamusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save does not update lastSaveTime, so the map still counts as
                    // changed.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.syteto.wardamusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                    // tries again.
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing here beyond bringing the
     * service up, which registers its receivers in onCreate; the other actions map onto saveCache,
     * startLoader, download and deleteCachedFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.syteto.wardamusic.AudioCache.action.START")) {

        } else if (action.equals("com.syteto.wardamusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
            // With no FILENAME extra the current file is used; if both are empty, saveCache ends
            // up doing nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.syteto.wardamusic.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns the request into a save only when needsSave is true; without
            // it the save starts regardless.
            if (!onlyIfChanged || needsSave()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.syteto.wardamusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            this.startLoader(fileName);
        } else if (action.equals("com.syteto.wardamusic.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.syteto.wardamusic.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.syteto.wardamusic.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.syteto.wardamusic.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.syteto.wardamusic.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syteto.wardamusic.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.syteto.wardamusic.extra.FROM_URI");
            this.deleteCachedFile(key);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed for
        // memory unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, giving bound clients
        // direct access to the controller methods.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }


    /**
     * Sets up the notification channel and local broadcast receivers, and attaches
     * statusBroadcaster to the map made in the constructor. Each receiver is created only when its
     * field is null, so the same receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the channel id used in getNotificationBuilder, or
            // the notification would not be shown on Android O and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A shared empty map is replaced by a new private map so status changes and callbacks are
        // not installed on the shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP) {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        this.cache.statusListener = this.statusBroadcaster;

        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.syteto.wardamusic.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.syteto.wardamusic.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.syteto.wardamusic.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.syteto.wardamusic.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.syteto.wardamusic.FileDownloader.broadcast.ERROR");
            // The senders add CATEGORY_DEFAULT to their broadcasts, the same category that this
            // service's own broadcasts carry.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.syteto.wardamusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.syteto.wardamusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.syteto.wardamusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The in-flight names start empty, so the first save or load of any file is
                // allowed.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.syteto.wardamusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.syteto.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.syteto.wardamusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.syteto.wardamusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.syteto.wardamusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.syteto.wardamusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.syteto.wardamusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result arrives while the service is being torn down;
     * a final save is then started if needed, and the map's callbacks are detached because the
     * registered map can outlive this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This must run before cache is cleared below, since startSaver ignores a null map.
        this.saveIfChanged();
        if (this.cache != null) {
            // Clearing both callbacks stops a map kept in the static registry from calling into
            // the destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Writes the flag that isNotFound reads; apply() commits it to disk asynchronously. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when a status change is newer than the last confirmed save; a change at 5000 ms and a
     * save at 4000 ms gives true, and a later save at 6000 ms turns it false again.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Looks up the registered map for a name, returning null for a null or empty name, an empty
     * registry or a name with no map.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(fileName);
            }
        }
        return null;
    }

    /**
     * The delegating methods below return neutral values once the map is gone after onDestroy: an
     * empty path, an empty item or false.
     */
    @Override
    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    @Override
    public final void setDownloaded(String key, boolean state) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, state);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheItemState status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    /**
     * Deletes the local file for a downloaded item and resets it to not downloaded and READY. It
     * returns true whenever the item is marked downloaded, even if its path is empty, and false
     * when the map is null, the key is empty, the item is not downloaded, or
     * ConnectivityUtil.isAvailable() is false.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && ConnectivityUtil.isAvailable()) {
            if (this.cache.isDownloaded(key)) {
                final String fileName = this.cache.getFilePath(key);
                if (fileName != null && fileName.length() > 0) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        // The map is only reset after the asynchronous delete succeeds. A failure
                        // leaves the item marked downloaded. The map is held here, since the
                        // service may be destroyed before the delete reports.
                        final AudioCacheMap map = this.cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.CacheItemState.READY);
                                    AudioCacheService.this.broadcastDeleted(key, fileName);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                                }
                            }
                        });
                        deleteTask.execute(fileName);
                    } else {
                        // When the file is already gone the item is reset at once, without a
                        // DELETED broadcast.
                        this.cache.setDownloaded(key, false);
                        this.cache.setStatus(key, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a download of key into the current cache's directory, or reports it as already
     * cached. It returns true when the key was already pending, found on disk or handed to
     * FileDownloader, and false when nothing was started. The service goes to the foreground for
     * the request and leaves it again if nothing ends up pending.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A duplicate request for a key already in flight returns at once without touching the
        // counter or the notification.
        if (this.isPendingDownload(key)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter rises before any checks, so every path below must either leave the key
        // pending or lower it again at the end.
        ++this.activeDownloads;

        // Promoting the service to the foreground with the download notification keeps it running
        // while downloads are active.
        this.startForeground(R.id.audio_download_notification, notification);
        boolean downloadQueued = false;
        if (this.cache != null && key != null && key.length() > 0) {
            boolean queueDownload = true;
            // With overwrite false, an item marked downloaded whose file still exists is reported
            // ALREADY_IN_CACHE and set READY instead of being fetched again; if the file is
            // missing it is downloaded anew.
            if (!overwrite && this.cache.isDownloaded(key)) {
                String path = this.cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    this.cache.setStatus(key, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(key, path);
                    queueDownload = false;
                    downloadQueued = true;
                }
            }
            if (queueDownload) {
                // Without connectivity nothing is queued and the method returns false.
                if (ConnectivityUtil.isAvailable()) {
                    this.cache.setStatus(key, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created first so the downloader can write to the
                    // generated path.
                    new File(this.cache.getDirectory()).mkdirs();
                    String path = this.cache.generateFilePath(key);
                    // The path is stored in the map before the intent is built, and the intent
                    // reads it back from the map.
                    this.cache.setFilePath(key, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.TO_PATH", this.cache.getFilePath(key));
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request so FileDownloaderReceiver can
                    // tell whether the result still belongs to the open cache file.
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.syteto.wardamusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent OVERWRITE false; the overwrite argument only
                    // decides whether the on-disk check above can skip the download.
                    downloadIntent.putExtra("com.syteto.wardamusic.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.syteto.wardamusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    this.startService(downloadIntent);
                    this.addPendingDownload(key);
                    downloadQueued = true;
                }
            }
        }
        // A request that queued nothing lowers the count again.
        if (!this.isPendingDownload(key) && --this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            //noinspection deprecation
            stopForeground(true);
        }
        return downloadQueued;
    }

    /**
     * Shorthand for a download that respects existing files and has no autoplay.
     */
    public final boolean queueDownload(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that file is already loading; a null or empty
     * name does nothing. The result arrives later through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
            // The name is recorded before the service starts so a second call for the same file
            // before the result arrives is refused.
            this.loadingFileName = fileName;
            this.startService(loaderIntent);
            // A load that starts directly also satisfies a queued request for the same file, so
            // the saver receiver will not start it again.
            if (fileName.equals(AudioCacheService.this.queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }


    /**
     * Saves the current map under fileName; see startSaver for the cases that do nothing.
     */
    final void saveCache(String fileName) {
        this.startSaver(fileName, this.cache);
    }


    /**
     * Registers the map under fileName and starts AudioCacheSaver for it, unless the name is null
     * or empty, the map is null, or the same file is already being saved. The result arrives
     * through AudioCacheSaverReceiver, which clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!(fileName.equals(this.savingFileName))) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registering before the saver starts makes the map available through
                // getCache(fileName) while the save runs.
                AudioCacheService.registerCache(fileName, cache);
                saverIntent.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Makes fileName the current cache file. A map already registered under the name is adopted,
     * with the current map merged into it when merge is true; otherwise a new empty map is
     * registered and the loader is started to fill it. When the load's result arrives for the
     * current file, the receiver calls this again and adopts whatever map is then registered.
     */
    final void openCache(String fileName, boolean merge) {
        AudioCacheMap registeredCache = AudioCacheService.getCache(fileName);
        if (registeredCache == null) {
            this.cache = new AudioCacheMap(this.deleteCallback);
            this.cache.statusListener = this.statusBroadcaster;
            AudioCacheService.registerCache(fileName, this.cache);
            this.startLoader(fileName);
        } else {
            registeredCache.deleteCallback = this.deleteCallback;
            registeredCache.statusListener = this.statusBroadcaster;
            // Merging into itself is skipped when the registered map is already the current one.
            if (merge && this.cache != null && registeredCache != this.cache) {
                registeredCache.mergeFrom(this.cache);
            }
            this.cache = registeredCache;
        }
        // The name is updated last; on the new-map path the loader has already been started, and
        // its result is matched against currentFileName only when it arrives later.
        this.currentFileName = fileName;
    }


    /**
     * Tells listeners a save of fileName finished; sent only after the saver confirms it.
     */
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners the map for fileName is ready, after a plain load or a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file that was removed.
     */
    final void broadcastDeleted(String key, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.TO_PATH", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, identified only by file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An error with an empty FILE extra, for failures that have no key or message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action, with the given text in the FILE extra.
     */
    private void broadcastError(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both the human-readable message and the key it concerns, used when a delete fails.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILE", from);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for downloads of the current map and for downloads recorded in other cache files by the
     * updater.
     */
    final void broadcastDownloaded(String from, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status goes out as its enum name, so receivers can turn it back with
     * CacheItemState.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheItemState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when FileDownloader reports that a download of key has begun.
     */
    private void broadcastDownloading(String from, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent instead of a download when the item's file already exists and overwrite was false.
     */
    private void broadcastAlreadyInCache(String from, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteto.wardamusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.syteto.wardamusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates the builder once with the shared title, icon and ongoing flag; setOnlyAlertOnce
     * keeps frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores a key that is already present, so adding the same key twice still needs
     * only one removal.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Null-safe check used by every path that decides whether a result should release the counter.
     */
    final boolean isPendingDownload(String key) {
        return ((this.pendingDownloads != null) && (key != null) && (this.pendingDownloads.contains(key)));
    }
}
