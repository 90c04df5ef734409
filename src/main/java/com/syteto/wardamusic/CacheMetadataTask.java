package com.syteto.wardamusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate of a track by its location: from the downloaded file when the
 * download cache has one, else from the location itself.
 */
public class CacheMetadataTask extends TrackInfoTask {

    public CacheMetadataTask(TrackMetadata.TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(Object source) throws Exception {
        String location = (String) source;
        // A downloaded copy is read by its local path, so reading it needs no network.
        String path = AudioCacheMap.findDownloadedFile(location);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                // The overload that takes a header map is the one for remote locations; here it
                // gets an empty map.
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            return AssetMetadataTask.read(retriever);
        } finally {
            // This runs even when reading throws, so the retriever is released on every path.
            retriever.release();
        }
    }
}
