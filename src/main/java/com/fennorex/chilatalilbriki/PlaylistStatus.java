package com.fennorex.chilatalilbriki;

/**
 * Progress of the playlist managers' load, expand and save work.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have an in-progress value followed by its outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
