/*
 * Loads a saved cache map from a private file on the IntentService worker thread, one intent at a
 * time. It hands the map to AudioCacheService under the file's name and reports the outcome as a
 * local broadcast.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map kept in the private file FILENAME and registers it with AudioCacheService
 * under that name, then sends LOADED; FILE_NOT_FOUND or ERROR when it cannot.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syteto.wardamusic.extra.FILENAME");
        // MERGE_AND_DELETE is not acted on here; it is only copied into the result broadcast.
        boolean merge = intent.getBooleanExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // A corrupt file also ends here, because AudioCacheMap.read turns a bad state name
            // into an IOException; nothing is registered then.
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, and FILENAME goes along so receivers
        // can tell which cache it was.
        Intent broadcast = new Intent("com.syteto.wardamusic.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syteto.wardamusic.extra.FILENAME", fileName);
        broadcast.putExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
