/*
 * Plain constants with no behaviour; because their names are stored and sent, renaming one breaks
 * values already saved.
 */
package com.dravabex.rayvannymusic;

/**
 * Status of a playlist manager's last load, expand or save. The names are persisted in the
 * manager's shared preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
