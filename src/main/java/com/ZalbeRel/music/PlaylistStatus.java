/*
 * Steps are grouped by phase: loading (with STALE, FRESH and NOT_FOUND results), expanding and
 * saving, plus UNKNOWN before any step.
 */
package com.ZalbeRel.music;

/**
 * The step a playlist manager last reached, persisted so that any component can read it.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
