/*
 * Stages of a playlist manager's load, expand and save jobs. They are stored and sent by name, so
 * renaming a constant breaks values already stored.
 */
package com.dj.soda.populer;

/** Where a playlist manager's last job stands; persisted and sent by name. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
