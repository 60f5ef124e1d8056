package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download done for a cache file that is not current: the entry KEY of
 * the map registered under AUDIO_CACHE_FILENAME, else of the map in that file, else of a new map,
 * is marked downloaded to PATH and the map is written back to the file. Answers SAVED, CANCELLED
 * or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground.
		this.startForeground(AudioCacheUpdater.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
		String action = AudioCacheUpdater.BROADCAST_SAVED;
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				if (this.getFileStreamPath(fileName).exists()) {
					map = AudioCacheLoader.readMap(this, fileName);
				} else {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			if (this.cancelled) {
				action = AudioCacheUpdater.BROADCAST_CANCELLED;
			} else {
				map.setFileName(key, new File(path).getName());
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.writeMap(this, fileName, map);
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			action = AudioCacheUpdater.BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static final int NOTIFICATION_ID = 0x7f0c0a02;
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev890831.app1053869.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.mivorio.dev890831.app1053869.extra.KEY";
	static final String EXTRA_PATH = "com.mivorio.dev890831.app1053869.extra.PATH";
	static final String BROADCAST_SAVED = "com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.ERROR";
}
