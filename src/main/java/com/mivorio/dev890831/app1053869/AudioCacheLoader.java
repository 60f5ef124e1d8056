/*
 * Requests are handled one at a time on the IntentService worker thread. Each handled request ends
 * in exactly one local broadcast. onDestroy runs on the main thread and raises a shared cancelled
 * flag, which the worker checks between reading the map and registering it.
 */
package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the map kept in the app file EXTRA_FILENAME, registers it under that name
 * (AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND, CANCELLED (stopped before
 * it was registered) or ERROR, each with the file name and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		String action;
		// A missing file is reported as FILE_NOT_FOUND rather than ERROR, and no map is registered
		// for it.
		if (!this.getFileStreamPath(fileName).exists()) {
			action = AudioCacheLoader.BROADCAST_FILE_NOT_FOUND;
		} else {
			try {
				AudioCacheMap map = AudioCacheLoader.readMap(this, fileName);
				// Checked only after the read, which may take time. A map read while the service
				// is being destroyed is dropped rather than registered.
				if (this.cancelled) {
					action = AudioCacheLoader.BROADCAST_CANCELLED;
				} else {
					AudioCacheService.registerCache(fileName, map);
					action = AudioCacheLoader.BROADCAST_LOADED;
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
				action = AudioCacheLoader.BROADCAST_ERROR;
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
		// Passed back as received, or false when absent. This service does not act on it.
		result.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Also used by AudioCacheUpdater. The stream is closed in finally, so it is released even when
	 * readObject throws.
	 */
	static AudioCacheMap readMap(Context context, String fileName) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Same string as AudioCacheSaver.EXTRA_FILENAME, so one extra key names the cache file in both
	 * services' requests and replies.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev890831.app1053869.extra.MERGE_AND_DELETE";
	static final String BROADCAST_LOADED = "com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.ERROR";
}
