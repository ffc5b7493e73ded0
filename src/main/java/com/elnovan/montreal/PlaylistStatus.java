package com.elnovan.montreal;

/**
 * The outcome of a playlist manager's last job, persisted by name in its shared preferences and
 * sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The status is persisted by name, so a renamed constant no longer matches a saved value.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
