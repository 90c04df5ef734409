/*
 * Marks one finished download in a named cache file on a worker thread, as a foreground service
 * showing the shared cache notification. It uses the map registered with AudioCacheService for
 * that name, or loads the file and registers it, or starts an empty map when no file exists. The
 * updated map is then saved. The result broadcast carries back the key, the path and any autoplay
 * request from the starting intent.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is saved; then SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.syteto.wardamusic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and send no broadcast.
        if (!"com.syteto.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file means this cache has no entries yet, so an empty map is started
                // and saved below instead of reporting ERROR.
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
                AudioCacheService.registerCache(fileName, cache);
            }
            // All three fields are set before the save so the file holds a complete entry;
            // setStatus also tells the map's statusListener, if any.
            cache.setDownloaded(key, true);
            cache.setFilePath(key, path);
            cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            // The whole map is written, not only this entry.
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // A corrupt file or a failed write ends here, and the broadcast is still sent, with
            // ERROR in its action.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.syteto.wardamusic.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        // AUTOPLAY reads false when absent, and AUTOPLAY_INTENT is copied only when present.
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        //noinspection deprecation
        stopForeground(true);
        super.onDestroy();
    }
}
