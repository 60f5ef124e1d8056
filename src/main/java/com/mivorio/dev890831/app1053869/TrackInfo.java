package com.mivorio.dev890831.app1053869;

/**
 * A track's tags; a field is null when the track does not carry that tag.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
