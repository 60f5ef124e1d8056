package com.mivorio.dev890831.app1053869;

public interface AudioCacheListener {
	interface CacheStatusListener {
		// fileName is the key of the entry whose status changed.
		void onStatusChanged(String fileName, CacheItem.Status status);
	}
}
