package com.mivorio.dev890831.app1053869;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. saved is set while the downloaded file is on disk, fileName is
 * the file's name in the map's directory and size the number of bytes cached for the track.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean saved;
	public String fileName = "";
	public Status status = Status.NONE;
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
