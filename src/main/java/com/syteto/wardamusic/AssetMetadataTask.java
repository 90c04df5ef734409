package com.syteto.wardamusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate of a bundled track, run with its AssetFileDescriptor.
 */
public class AssetMetadataTask extends TrackInfoTask {

    public AssetMetadataTask(TrackMetadata.TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(Object source) throws Exception {
        // The source must be an AssetFileDescriptor; any other object throws ClassCastException
        // out of lookUp.
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } finally {
            // Both are released even when setDataSource or read throws. The descriptor is closed
            // here, so callers must not use it afterwards.
            retriever.release();
            afd.close();
        }
    }

    /**
     * The title and bitrate (in kbps) the retriever finds, or empty() when it finds neither.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null) && (bitrate == null)) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata(title);
        if (bitrate != null) {
            // The bitrate comes in bits per second: "128000" gives 128. A value that is not
            // numeric throws NumberFormatException.
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }
}
