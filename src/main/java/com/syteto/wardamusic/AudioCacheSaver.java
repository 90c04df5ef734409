/*
 * Writes a registered cache map to its private file on a worker thread. It runs as a foreground
 * service with a download-done notification from onCreate to onDestroy. The map must already be
 * registered with AudioCacheService under the same name as the file, and the result goes out as a
 * local broadcast.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that private file, then
 * sends SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it shows the cache's notification while it works.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this from its own onCreate as well, so both services show the
        // same notification id on the "audio_cache" channel.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Running in onCreate puts the service in the foreground before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starting from ERROR means an unregistered file name and a failed write both report
        // ERROR.
        String result = "ERROR";
        if (cache != null) {
            try {
                // MODE_PRIVATE without append replaces the whole file with the current map.
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.syteto.wardamusic.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * stopForeground(true) also removes the notification before the service goes away.
     */
    @Override
    public void onDestroy() {
        //noinspection deprecation
        stopForeground(true);
        super.onDestroy();
    }
}
