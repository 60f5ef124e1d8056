package com.mivorio.dev890831.app1053869;

public interface AudioCacheListener {
	interface CacheStatusListener {
		// Called with the key of the entry whose status changed.
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
