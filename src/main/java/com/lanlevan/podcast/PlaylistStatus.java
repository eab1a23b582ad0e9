/*
 * Lists the fourteen states a playlist can be in. The constants carry no fields or methods, and
 * the stored form is the name, so reordering them is harmless while renaming one breaks saved
 * values.
 */
package com.lanlevan.podcast;

/**
 * Where a page's PlaylistManager stands with its playlist. The manager stores the constant's name
 * in its preferences and sends it in its broadcasts, and the pages read it back with valueOf, so
 * the names are part of that contract.
 */
public enum PlaylistStatus {
    /** Nothing recorded yet. */
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file younger than the maximum age. */
    FRESH,
    /** A saved file exists but is older than the maximum age. */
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
