/*
 * Runs each request on the IntentService worker thread and enters the foreground as soon as it is
 * created. It serializes whatever map AudioCacheService currently holds for the name, so the saved
 * state is the one at handling time, not at request time. onDestroy sets a cancelled flag that is
 * checked once before writing. Every request ends in one local broadcast carrying the file name.
 */
package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.registerCache) to the app
 * file of that name and answers SAVED, CANCELLED (no map, or stopped before it was written) or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Volatile because it is set in onDestroy on the main thread and read in onHandleIntent on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground.
		this.startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String action = AudioCacheSaver.BROADCAST_SAVED;
		// A null map means nothing is registered under this name. That is reported as CANCELLED,
		// not ERROR, and the file on disk is left untouched.
		if ((map == null) || this.cancelled) {
			action = AudioCacheSaver.BROADCAST_CANCELLED;
		} else {
			try {
				// Other threads may still change the map here. AudioCacheMap's synchronized
				// writeObject holds the map's lock while it is serialized.
				AudioCacheSaver.writeMap(this, fileName, map);
			} catch (IOException e) {
				e.printStackTrace();
				action = AudioCacheSaver.BROADCAST_ERROR;
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Also used by AudioCacheUpdater. Opening without MODE_APPEND truncates the file, so the whole
	 * map replaces its old contents. The stream is closed in finally even when writeObject throws.
	 */
	static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	// On the channel AudioCacheService creates.
	static Notification buildNotification(Context context) {
		// Also used by AudioCacheUpdater for its own foreground notification. setOnlyAlertOnce
		// keeps repeated posts from alerting again.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	/**
	 * Differs from AudioCacheUpdater.NOTIFICATION_ID, so the two foreground notifications stay
	 * separate.
	 */
	static final int NOTIFICATION_ID = 0x7f0c0a01;
	/**
	 * Same string as AudioCacheLoader.EXTRA_FILENAME.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.extra.FILENAME";
	static final String BROADCAST_SAVED = "com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.ERROR";
}
