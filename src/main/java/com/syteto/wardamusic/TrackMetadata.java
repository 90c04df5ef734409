package com.syteto.wardamusic;

/**
 * What a metadata lookup found for a track: a SHOUTcast stream's status (non-zero is online),
 * listener counts, bitrate in kbps and stream title. empty() is the one instance meaning that
 * nothing was found.
 */
public class TrackMetadata {

    public interface TrackMetadataCallback {
        void onResult(TrackMetadata metadata);
    }

    /**
     * One shared instance, so callers may compare with ==. Its public fields are shared by every
     * empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public TrackMetadata(String streamTitle) {
        // Null becomes "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
