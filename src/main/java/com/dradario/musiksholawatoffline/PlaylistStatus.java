/*
 * Enumerates the phases of loading, expanding and saving a stored playlist. Each phase has an
 * in-progress value followed by its outcomes: success, error or cancellation, and for loading also
 * freshness and not-found.
 */
package com.dradario.musiksholawatoffline;

/**
 * Status of a playlist manager. The names are stored in the manager's SharedPreferences under
 * "STATUS" and sent as the STATUS broadcast extra, and read back with valueOf, so they must not be
 * renamed.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,

    LOADING,
    /** The saved playlist was read and is young enough. */
    FRESH,
    /** The saved playlist is older than the allowed age (or dated in the future). */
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
