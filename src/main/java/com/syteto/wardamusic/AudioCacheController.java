/*
 * Declares the calls clients make on the download cache, each keyed by a track's URL.
 */
package com.syteto.wardamusic;

import android.app.PendingIntent;

/**
 * The download cache as its clients use it, keyed by a track's URL.
 */
public interface AudioCacheController {

    /**
     * Receives a key and its new CacheItemState; AudioCacheMap.setStatus calls such a listener
     * after storing the state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }

    String getFilePath(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    void setDownloaded(String key, boolean state);

    void setStatus(String key, CacheItem.CacheItemState status);

    void setProgress(String key, int progress);

    boolean deleteCachedFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
