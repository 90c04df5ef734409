package com.syteto.wardamusic;

/**
 * The playlist manager's state, kept in its preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes states already saved unreadable.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
