package com.solvovel.weymouthNT;

/**
 * Where a playlist manager is in loading, expanding or saving its playlist. The managers store the name in
 * their shared preferences, so renaming a constant breaks reading an older stored value.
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
