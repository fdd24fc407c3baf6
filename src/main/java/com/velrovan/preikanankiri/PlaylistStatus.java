/*
 * Each request kind has a running value (LOADING, EXPANDING, SAVING) followed by its outcomes;
 * UNKNOWN belongs to none of the three.
 */
package com.velrovan.preikanankiri;

/**
 * Status of a playlist manager's load, expand or save request; its name() is stored in the
 * manager's shared preferences and sent in its broadcasts.
 */
public enum PlaylistStatus
{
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
