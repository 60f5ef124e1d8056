package com.mivorio.dev890831.app1053869;

public interface InfoCallback {
	/** The track's tags, or null when it has none or can't be read. */
	void onTrackInfo(TrackInfo info);
}
