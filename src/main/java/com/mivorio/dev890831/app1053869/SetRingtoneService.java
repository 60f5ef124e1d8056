/*
 * Runs each request on the IntentService worker thread. It picks the shared folder for the sound
 * type, removes any older MediaStore row for the destination path, and copies the track there from
 * an asset, the downloaded file or the network. It then inserts a new row flagged for that type
 * and sets that row as the default sound. Every outcome ends with exactly one local broadcast:
 * RINGTONE_SET on success, or ERROR after any failure, which also deletes the copied file.
 */
package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of a sound type, registers the copy with MediaStore and
 * makes it that type's default sound. The screen learns the outcome from RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Keys for the request's track, its playlist's asset folder and the RingtoneManager type.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev890831.app1053869.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev890831.app1053869.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev890831.app1053869.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev890831.app1053869.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A request without a type is treated as a ringtone.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		File file = null;
		try {
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
			directory.mkdirs();
			// The copy is named after the URL's last segment, so ".../show/ep1.mp3" becomes
			// "ep1.mp3". A track with the same name overwrites an earlier copy of that type.
			file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

			// A MediaStore row deleted later would take the new copy with it, so an older row for
			// the same path goes first.
			ContentResolver resolver = getContentResolver();
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

			copy(openTrack(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension alone; it is null when the extension is not
			// recognised.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			// At most one of the three flags is true; a type other than ringtone, notification or
			// alarm sets all three to false but still copies into the ringtone folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri soundUri = resolver.insert(contentUri, values);
			if (soundUri == null) {
				// Throwing sends the failure through the same cleanup and ERROR broadcast as a
				// failed copy.
				throw new IOException("MediaStore refused " + file);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
			broadcast(BROADCAST_RINGTONE_SET);
		} catch (Exception e) {
			if (file != null) {
				file.delete();
			}
			broadcast(BROADCAST_ERROR);
		}
	}

	/**
	 * Any type not matched below falls to the ringtone folder.
	 */
	private static String getDirectoryName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An asset is read from the playlist's asset folder; any other track from its downloaded file
	 * when the cache has one, else from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(Playlist.assetPath(folder, item.uri));
		}
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		if (cache != null && cache.isDownloaded(item.uri)) {
			return new FileInputStream(cache.getPath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * The nested finally blocks close the input even when the output file cannot be opened, and
	 * close the output before the input.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter matches it only if it
		// lists that category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
