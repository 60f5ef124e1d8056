/*
 * Reads the player mode from the app's private preferences file, falling back to STREAM when no
 * mode is stored.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
	private static final String PREF_NAME = "com.mivorio.dev890831.app1053869.PodcastPreferences";
	private static final String PLAYER_MODE = "PLAYER_MODE";

	private PodcastPreferences() {
	}

	public static PlayerMode getPlayerMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
		// PlayerMode constant.
		return PlayerMode.valueOf(prefs.getString(PLAYER_MODE, PlayerMode.STREAM.name()));
	}
}
