package com.mivorio.dev890831.app1053869;

/**
 * The last step a playlist manager reached. The managers store its name in preferences, so the
 * names must not change.
 */
public enum PlaylistState {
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
