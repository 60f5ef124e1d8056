/*
 * Keeps an in-memory map of audio downloads keyed by source URI, drives the downloader, loader,
 * saver and updater services with intents, and reports each outcome to the app through local
 * broadcasts. Requests arrive through onStartCommand or bound calls such as queueDownload,
 * setCacheFile and deleteItem. Results return as local broadcasts to the four receivers registered
 * in onCreate, which update the map, the pending set and the count of active downloads. The
 * service stays in the foreground while that count is above zero, and when it drops to zero it
 * saves the map if it changed since the last confirmed save. Maps are shared by file name through
 * a static registry, so the current map can be swapped, merged or saved under a name.
 */
package com.mivorio.dev890831.app1053869;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Set in onCreate before anything else uses it. Every broadcast this service sends or receives
	 * goes through it, so they stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts the downloads this service holds the foreground for. showForeground raises it, and
	 * the receivers lower it when a pending download completes, is cancelled or fails. It is
	 * clamped at zero, and reaching zero ends the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Called by the map when it drops an entry's file; deleted chooses between a DELETED broadcast
	 * and an error carrying the path. It is attached to each map this service adopts, so removals
	 * report here whichever map is current.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public final void onFileRemoved(String key, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Declared after evictionListener because field initializers run in order; placed earlier, the
	 * map would receive a null listener. Its statusListener is attached in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.evictionListener);
	/**
	 * Turns each status change of the current map into a STATUS_CHANGE broadcast carrying the
	 * status name and key, then forwards it to externalListener when one is set.
	 */
	private AudioCacheListener.CacheStatusListener statusListener = new AudioCacheListener.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			// Every status change marks the cache as changed. hasUnsavedChanges compares this with
			// lastSaveTime, which is set only when the saver confirms a save, to when it started.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			intent.putExtra(AudioCacheService.EXTRA_FILE, key);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStatusChanged(key, status);
			}
		}
	};
	private AudioCacheListener.CacheStatusListener externalListener;
	/**
	 * Name of the cache file whose save is in flight, or empty. saveCache skips a second save of
	 * the same name until the saver reports SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;
	/**
	 * Plays the same role for loads: startLoad skips a name that is already loading, and the
	 * loader receiver clears it on results for that name.
	 */
	private String loadingFileName;
	/**
	 * Name the current map belongs to, empty until setCacheFile picks one. Downloads carry it so
	 * that their results can be matched to the map that queued them.
	 */
	private String currentFileName;
	/**
	 * A load to start once the running save finishes. The saver receiver starts it and clears it,
	 * and startLoad clears it when it loads that name directly.
	 */
	private String pendingFileName;
	/**
	 * URIs that are queued or seen downloading and not yet finished. The set is created lazily and
	 * set back to null when emptied, so every check must allow null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * lastSaveTime takes the savingStartTime of the last confirmed save, and savingStartTime is
	 * stamped when a save is handed to the saver.
	 */
	private long lastSaveTime;
	private long savingStartTime;
	private long lastChangeTime;
	
	/**
	 * Names start empty rather than null, so equals and length checks can run before any file is
	 * chosen.
	 */
	public AudioCacheService() {
		this.currentFileName = "";
		this.pendingFileName = "";
	}

	/**
	 * Returns true in three cases: the URI is already pending; it is cached with its file present,
	 * which sets READY and broadcasts ALREADY_IN_CACHE without downloading; or it was handed to
	 * the downloader. Returns false for a null cache, a null or empty URI, or no network. With
	 * overwrite set, an existing download is fetched again. A cached entry whose file is gone
	 * falls through and is downloaded again.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
		// A second request for a pending URI starts no second download and does not raise
		// activeDownloads again.
		if (this.isPending(fromUri)) {
			return true;
		}
		if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if ((!overwrite) && (this.cache.isDownloaded(fromUri))) {
				String path = this.cache.getPath(fromUri);
				if (new File(path).exists()) {
					this.cache.setStatus(fromUri, CacheItem.Status.READY);
					this.broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (NetworkUtils.isNetworkAvailable()) {
				final NotificationCompat.Builder builder = getNotificationBuilder();
				builder.setContentText("");
				// Each queued download counts one more active download. The receivers decrement the
				// count on completion, cancel or error, and leave the foreground state at zero.
				this.showForeground(builder.build());
				this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The target directory must exist before the downloader writes into it.
				new File(this.cache.getDirectory()).mkdirs();
				// The file name is stored before getPath is read below, so the path sent to the
				// downloader is read after the name is set.
				String fileName = this.cache.makeFileName(fromUri);
				this.cache.setFileName(fromUri, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cache.getPath(fromUri));
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", autoPlay);
				// Tags the download with the cache file that is current now.
				// FileDownloaderReceiver compares this tag with currentFileName to tell whether
				// the results still belong to the current map.
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev890831.app1053869.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				this.startService(intent);
				// The URI is marked pending after the start request, so the receivers lower
				// activeDownloads for it when it ends.
				this.addPending(fromUri);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Built once and reused. Its channel id must match the channel created in onCreate, and
	 * queueDownload and the progress handler change the text on this same instance.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(this.getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one download. startForeground uses the same id as the progress
	 * notifications, so later notify calls replace this notification instead of adding one.
	 */
	private void showForeground(Notification notification) {
		this.activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * A null map removes the entry, and a null or empty name does nothing, which also keeps null
	 * keys out of the ConcurrentHashMap, which rejects them. The registry is created on first
	 * registration.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (AudioCacheService.cacheRegistry == null) {
				AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (AudioCacheService.cacheRegistry != null) {
				if (cacheMap != null) {
					AudioCacheService.cacheRegistry.put(fileName, cacheMap);
				} else {
					AudioCacheService.cacheRegistry.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name. setCurrentCache and the loader receiver treat null as meaning
	 * there is no map yet.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap map = null;
		if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.cacheRegistry != null)) {
			map = AudioCacheService.cacheRegistry.get(fileName);
		}
		return map;
	}
	
	/**
	 * Saves the current map under the given name, whatever name the map was registered with.
	 */
	private void saveFile(String fileName) {
		this.saveCache(fileName, this.cache);
	}
	
	/**
	 * Registers the map under the current name, then saves it under that name.
	 */
	private void saveCurrent() {
		AudioCacheService.registerCache(this.currentFileName, this.cache);
		this.saveFile(this.currentFileName);
	}
	
	/**
	 * Example: a save that starts at 1000 confirms lastSaveTime=1000. A change at 1005 makes 1005
	 * > 1000, so the map counts as changed again; equal times count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (this.lastChangeTime > this.lastSaveTime);
	}
	
	/**
	 * Called when activeDownloads reaches zero and from onDestroy. It saves under currentFileName
	 * only when something changed.
	 */
	private void saveIfChanged() {
		if (this.hasUnsavedChanges()) {
			this.saveFile(this.currentFileName);
		}
	}

	/**
	 * Does nothing for a null or empty name, a null map, or a name already being saved. Otherwise
	 * it registers the map, since the intent carries only the name, records the name and start
	 * time that the saver receiver uses, and starts the saver.
	 */
	private void saveCache(String fileName, AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cacheMap != null) {
				if (!fileName.equals(this.savingFileName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.registerCache(fileName, cacheMap);
					intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
					this.savingFileName = fileName;
					this.savingStartTime = System.currentTimeMillis();
					// Starting it as a foreground service lets the saver run while the app is in
					// the background on Android O and later, where such a service must then call
					// startForeground.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * With no registered map for the name, a new map is installed, holding the current entries
	 * when merge is set, then registered and a load started. When the LOADED broadcast arrives,
	 * this method is called again with merge set and finds whatever map is then registered under
	 * that name.
	 */
	private void setCurrentCache(String fileName, boolean merge) {
		final AudioCacheMap registeredCache = AudioCacheService.getCache(fileName);
		if (registeredCache == null) {
			// With no map registered, the current entries carry over only through merge. Without
			// merge, they remain only in whatever registry entry previous already has.
			final AudioCacheMap previous = this.cache;
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.evictionListener);
			this.cache.statusListener = this.statusListener;
			if (merge && (previous != null)) {
				this.cache.merge(previous);
			}
			AudioCacheService.registerCache(fileName, this.cache);
			// The new, possibly empty map becomes current at once, and the loader's LOADED result
			// later reconciles it with the file.
			this.startLoad(fileName);
		} else {
			// The listeners are moved onto the registered map so that its status changes and
			// evictions report through this service once it becomes current.
			registeredCache.evictionListener = this.evictionListener;
			registeredCache.statusListener = this.statusListener;
			if (merge) {
				// The identity check stops a map from being merged into itself when the registered
				// map is already current. The current entries are merged into the registered map,
				// not the other way round.
				if ((this.cache != null) && (registeredCache != this.cache)) {
					registeredCache.merge(this.cache);
				}
			}
			this.cache = registeredCache;
		}
		this.currentFileName = fileName;
	}
	
	// Remembers that a cache file has already been merged and deleted
	private static void markNotFound(Context context, String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			// Each name gets its own flag under a notfound_ prefix in private preferences, and
			// apply writes it asynchronously.
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag set by markNotFound. It is false for a null or empty name or one never
	 * marked, so mergeCache skips only the names recorded there.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean result = false;
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				result = preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}

	/**
	 * Static, so it is shared by everything in the process and outlives any one service instance.
	 * It is keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * ArraySet ignores duplicates, so a URI added twice still needs only one removal.
	 */
	private void addPending(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(fromUri);
	}

	/**
	 * Starts at most one load per name at a time; a repeat request while loadingFileName holds the
	 * name is ignored. Loading the pending name clears pendingFileName so that the saver receiver
	 * does not start it again.
	 */
	final void startLoad(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (!fileName.equals(this.loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				this.loadingFileName = fileName;
				this.startService(intent);
				if (fileName.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}

	// Loads another cache file so that it is merged into the current cache and then deleted
	public final void mergeCache(String fileName) {
		// Skips the current file and names marked not found. The result arrives as LOADED with
		// MERGE_AND_DELETE in the loader receiver, which does the merge and the deletion.
		if ((fileName.length() > 0) && (!AudioCacheService.isNotFound(this, fileName)) && (!fileName.equals(this.currentFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
			intent.putExtra("com.mivorio.dev890831.app1053869.extra.MERGE_AND_DELETE", true);
			this.startService(intent);
		}
	}

	/**
	 * Empty names are ignored, and so is the current name. If no name was chosen yet, the entries
	 * collected so far are merged into the new file's map. Otherwise the current map is saved
	 * under its old name first, and the switch does not merge. Example: with current "a",
	 * setCacheFile("b") saves a, then installs b's registered map, or a new map plus a load.
	 */
	public final void setCacheFile(String fileName) {
		if (fileName.length() > 0) {
			if (this.cache != null) {
				if (fileName.equals(this.currentFileName)) {
					return;
				}
				if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
					this.setCurrentCache(fileName, true);
					return;
				}
				this.saveCurrent();
			}
			this.setCurrentCache(fileName, false);
		}
	}
	
	/**
	 * Reports a cancelled save or load under its file name. The saver and loader receivers use it.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		// Every broadcast here carries the DEFAULT category, so receiver filters that list it,
		// like those in onCreate, match it.
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * An error with an empty FILE extra, used where no single URI is at fault, such as a failed
	 * save or load.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a load or merge, once the adopted map has replaced the current one.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a file removal, from either deleteItem or the map's eviction listener.
	 */
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Tells clients that a requested URI needed no download, and gives its existing path.
	 */
	private void broadcastAlreadyInCache(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * An error tied to a URI with a readable message, unlike broadcastError.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for completed downloads, both those recorded in the current map and those the updater
	 * recorded elsewhere.
	 */
	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every map this service creates gets this same size argument.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each bind gets a new ServiceBinder built around this instance, through which clients call
	 * the public methods directly.
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * False for a null URI or when no pending set exists.
	 */
	final boolean isPending(String fromUri) {
		return (this.pendingDownloads != null) && (fromUri != null) && (this.pendingDownloads.contains(fromUri));
	}

	/**
	 * A plain download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadItem(String fromUri) {
		return this.queueDownload(fromUri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
	 * sets the CANCELLED status and lowers activeDownloads in FileDownloaderReceiver. The file
	 * name lets that receiver match the cancel to this map.
	 */
	public final void cancelDownload(String fromUri) {
		if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.Status cacheStatus = this.cache.getStatus(fromUri);
			if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev890831.app1053869.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev890831.app1053869.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Acts only when the network is available and the item is marked downloaded, and then returns
	 * true even though the file removal runs asynchronously. If the file is already gone, the flag
	 * and status are reset at once with no broadcast.
	 */
	public final boolean deleteItem(final String key) {
		if ((this.cache != null) && (key != null) && (key.length() > 0)) {
			if (NetworkUtils.isNetworkAvailable()) {
				if (this.cache.isDownloaded(key)) {
					final String path = this.cache.getPath(key);
					if ((path != null) && (path.length() > 0)) {
						if (new File(path).exists()) {
							// The callback resets the entry only after a successful delete. On
							// failure the entry stays downloaded and an error with the path is
							// broadcast.
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public final void onDeleted(boolean result) {
									if (result) {
										AudioCacheService.this.cache.setDownloaded(key, false);
										AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
										AudioCacheService.this.broadcastDeleted(key, path);
									} else {
										AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							fileDeleteTask.execute(path);
						} else {
							this.cache.setDownloaded(key, false);
							this.cache.setStatus(key, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no map, as after onDestroy, returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String key) {
		if (this.cache != null) {
			return this.cache.get(key);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * This and the accessors below fall back to false, an empty string or no action when the map
	 * is null.
	 */
	public final boolean hasItem(String key) {
		if (this.cache != null) {
			return this.cache.contains(key);
		} else {
			return false;
		}
	}

	/**
	 * Reads the downloaded flag, not the file. queueDownload is where the file's existence is
	 * checked.
	 */
	public final boolean isCached(String key) {
		if (this.cache != null) {
			return this.cache.isDownloaded(key);
		} else {
			return false;
		}
	}

	public final String getItemPath(String key) {
		if (this.cache != null) {
			return this.cache.getPath(key);
		} else {
			return "";
		}
	}

	public final String getItemTempPath(String key) {
		if (this.cache != null) {
			return this.cache.getTempPath(key);
		} else {
			return "";
		}
	}

	public final String getCacheDirectory() {
		if (this.cache != null) {
			return this.cache.getDirectory();
		} else {
			return "";
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setStatus(key, status);
		}
	}

	public final void setItemStatusAt(String key, int index, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setStatusAt(key, index, status);
		}
	}

	/**
	 * Sets the downloaded flag, the same one isCached reads.
	 */
	public final void setItemFlag(String key, boolean value) {
		if (this.cache != null) {
			this.cache.setDownloaded(key, value);
		}
	}

	public final void setItemSize(String key, int value) {
		if (this.cache != null) {
			this.cache.setSize(key, value);
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads into cache files that are
	 * not current. Only keys still pending lower activeDownloads, so a download already settled by
	 * FileDownloaderReceiver is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					final String path = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.PATH");
					// Autoplay fires here when the updater passes back the flag and the intent. A
					// cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// Example: a download queued under file a finishes after a switch to b, and
					// b's map also holds the URI. FileDownloaderReceiver has already removed the
					// URI from pending and lowered the count, so this SAVED only broadcasts
					// DOWNLOADED.
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						// At zero the count is reset, the map is saved if it changed, and the
						// notification is removed along with the foreground state. Every
						// completion path below repeats this step.
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * isCurrent compares the cache file stamped on the download at queue time with the current
	 * one. Events for another file still update this map when it holds the URI, and completed
	 * downloads are also forwarded to the updater for their own file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (fileName != null) && (fileName.equals(AudioCacheService.this.currentFileName));
			if ("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// DOWNLOADING also marks the URI pending, so its end lowers the count. If the
					// count was never raised for it, the clamp keeps the count at zero.
					if (isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						AudioCacheService.this.addPending(fromUri);
						Intent newIntent = new Intent();
						newIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
						newIntent.addCategory("android.intent.category.DEFAULT");
						newIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						newIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						AudioCacheService.this.broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			if ("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// decrement is decided before the URI leaves pendingDownloads. Checked
					// afterwards, isPending would be false here, and a non-current download would
					// not lower the count.
					boolean decrement = false;
					if (isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						AudioCacheService.this.cache.setDownloaded(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
							decrement = true;
						}
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (decrement) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so let the updater record it there
					if (!isCurrent) {
						// The original extras are copied first, and the file name, key and path
						// are then set on top, so those three replace any same-named extras.
						final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if ((fileName != null) && (fileName.length() > 0)
							&& (fromUri != null) && (fromUri.length() > 0)
							&& (toPath != null) && (toPath.length() > 0)) {
							Intent newIntent = new Intent("com.mivorio.dev890831.app1053869.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								newIntent.putExtras(intent.getExtras());
							}
							newIntent.putExtra("com.mivorio.dev890831.app1053869.extra.AUDIO_CACHE_FILENAME", fileName);
							newIntent.putExtra("com.mivorio.dev890831.app1053869.extra.KEY", fromUri);
							newIntent.putExtra("com.mivorio.dev890831.app1053869.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
						}
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
						final long progress = intent.getLongExtra("com.mivorio.dev890831.app1053869.extra.PROGRESS_BYTES", 0L);
						final long total = intent.getLongExtra("com.mivorio.dev890831.app1053869.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						String text = "";
						if (toPath != null) {
							int sep = toPath.lastIndexOf('/');
							if (sep < 0) {
								sep = toPath.lastIndexOf('\\');
							}
							if (sep >= 0) {
								text = toPath.substring(sep + 1);
							} else {
								text = toPath;
							}
						}
						final NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(text);
						// Byte counts are cast to int for the progress bar, and values above
						// Integer.MAX_VALUE do not fit and are truncated by the cast.
						builder.setProgress((int) total, (int) progress, false);
						Notification notification = builder.build();
						// Uses the same id as startForeground, so this updates the foreground
						// notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// The status becomes CANCELLED, but the pending entry and the count are released only
			// for downloads of the current file or pending ones.
			if ("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromUri);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
						// A message from the downloader is forwarded with the URI. Without one, a
						// generic error with an empty FILE is sent.
						final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent newIntent = new Intent();
							newIntent.setAction(AudioCacheService.BROADCAST_ERROR);
							newIntent.addCategory("android.intent.category.DEFAULT");
							newIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
							newIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
							AudioCacheService.this.broadcastManager.sendBroadcast(newIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromUri);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the name in savingFileName and ignores results for any other save.
	 * Each outcome clears savingFileName so the next save can start, then starts a load deferred
	 * in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					// Changes made after the saver started may be missing from the file, so they
					// stay unsaved.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
					Intent newIntent = new Intent();
					newIntent.setAction(AudioCacheService.BROADCAST_SAVED);
					newIntent.addCategory("android.intent.category.DEFAULT");
					newIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(newIntent);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && (fileName.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.MERGE_AND_DELETE", false);
					// This is a merge-and-delete result from mergeCache. The map registered under
					// the merged file's name absorbs the current entries and becomes current under
					// currentFileName. The merged file is then deleted, marked not found and
					// dropped from the registry.
					if (mergeAndDelete) {
						boolean changed = false;
						if ((fileName.length() > 0) && (!fileName.equals(AudioCacheService.this.currentFileName))) {
							final AudioCacheMap registeredCache = AudioCacheService.getCache(fileName);
							if (registeredCache != null) {
								if (registeredCache != null) {
									registeredCache.evictionListener = AudioCacheService.this.evictionListener;
									registeredCache.statusListener = AudioCacheService.this.statusListener;
									if ((registeredCache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
										registeredCache.merge(AudioCacheService.this.cache);
									}
									AudioCacheService.this.cache = registeredCache;
									AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
								}
								// getFileStreamPath resolves the name in the app's private files
								// directory. The deletion runs asynchronously and its result is
								// not used.
								final File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public final void onDeleted(boolean deleteResult) {
										}
									});
									fileDeleteTask.execute(cacheFilePath);
								}
								// Marked even when the file did not exist, so mergeCache will not
								// ask for this name again.
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);
								if ((fileName.length() > 0) && (AudioCacheService.cacheRegistry != null)) {
									AudioCacheService.cacheRegistry.remove(fileName);
								}
								changed = true;
							}
						}
						// Moving lastChangeTime forward makes the merged result eligible for the
						// next saveIfChanged.
						if (changed) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					} else if (fileName.equals(AudioCacheService.this.currentFileName)) {
						// setCurrentCache with merge set adopts the registered map and merges in
						// entries gathered while loading.
						AudioCacheService.this.setCurrentCache(fileName, true);
						if (fileName.equals(AudioCacheService.this.pendingFileName)) {
							AudioCacheService.this.pendingFileName = "";
						}
						// Counted as a change so that the merged result is saved later.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// For a merge, the missing file is remembered so it is not requested again. For a
				// plain load, the error is reported only if that name is still loading.
				if (intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Errors during merges are ignored, so the file stays unmarked and mergeCache may
				// try it again.
				if (!intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.MERGE_AND_DELETE", false)) {
					if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Sets up broadcasting, networking and notifications before any command arrives, then attaches
	 * the status listener to the initial map. The four receivers are registered once each; the
	 * null checks keep any of them from being registered twice.
	 */
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O onward. This id matches the builder's, and
		// low importance with secret lock-screen visibility keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared EMPTY instance is replaced, so the status listener below goes
		// on a map of this service's own.
		if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.evictionListener);
		}
		this.cache.statusListener = this.statusListener;
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev890831.app1053869.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// Clearing the in-flight save and load names lets the first save and load start.
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev890831.app1053869.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	/**
	 * START_NOT_STICKY: if the process is killed, the system recreates the service only when there
	 * are pending start intents to deliver.
	 */
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond starting the service, which runs onCreate on first
		// start.
		if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// An empty name falls back to the current file. With no current file either, saveFile
			// gets the empty or null name and saveCache ignores it.
			if (((fileName == null) || (fileName.length() == 0))
				&& (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
				fileName = this.currentFileName;
			}
			// ONLY_IF_CHANGED skips the save when lastChangeTime is not after lastSaveTime.
			boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.ONLY_IF_CHANGED", false);
			if ((!ifChanged) || (this.hasUnsavedChanges())) {
				this.saveFile(fileName);
			}
		} else if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (((fileName == null) || (fileName.length() == 0))
				&& (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
				fileName = this.currentFileName;
			}
			this.startLoad(fileName);
		} else if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY_INTENT");
			// The outcome is reported through broadcasts, so the return value is dropped.
			this.queueDownload(fromUri, overwrite, autoPlay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev890831.app1053869.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			this.deleteItem(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered first so that no result arrives after the map is dropped. The
	 * save comes before the map is cleared, because saveCache needs a non-null map. Listeners are
	 * detached because the map may stay in the static registry after this instance is gone.
	 */
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveIfChanged();
		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.evictionListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	/**
	 * Extra keys shared with the downloader, loader, saver and app. Senders and readers must use
	 * the same strings.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev890831.app1053869.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev890831.app1053869.extra.TO_PATH";
	private static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev890831.app1053869.extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev890831.app1053869.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.mivorio.dev890831.app1053869.extra.FILE";

	/**
	 * Actions of the broadcasts this service sends to the app through the local broadcast manager.
	 */
	private static final String BROADCAST_SAVED = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_LOADED = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.AudioCache.broadcast.ERROR";
}
