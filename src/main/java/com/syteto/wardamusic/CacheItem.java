package com.syteto.wardamusic;

/**
 * What the download cache knows of one track.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every lookup of an unknown key gets this same instance. Changing its fields would change
     * what all such lookups return.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    public int progress;

    /**
     * The one item given for a key the cache does not hold. It is only read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
