package com.soldeno.lagudidikempot;

/**
 * What {@link Audio574089_PlaylistManager} is doing or last did. The manager keeps it in its
 * preferences by {@link #name()} and sends the name in its ERROR and NOT_LOADED broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** the saved file was loaded and is young enough */
    FRESH,
    /** the saved file is older than the maximum age (or dated in the future) */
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
