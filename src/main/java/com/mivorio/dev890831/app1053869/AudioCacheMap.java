package com.mivorio.dev890831.app1053869;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (the item's URI), oldest first. Past maxSize entries the oldest is dropped
 * and its downloaded file deleted. The map is serialized to a cache file by AudioCacheSaver and
 * read back by AudioCacheLoader; the listeners are not part of it. Methods are synchronized since
 * the saver writes the map on its worker thread.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface EvictionListener {
		void onFileRemoved(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public transient AudioCacheListener.CacheStatusListener statusListener;
	public transient EvictionListener evictionListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
		this.maxSize = maxSize;
		this.evictionListener = evictionListener;
	}

	/**
	 * The cache folder "audio" in the app's external files directory, or in its internal one when
	 * there is no external storage.
	 */
	public String getDirectory() {
		Context context = NetworkUtils.getContext();
		if (context == null) {
			return "";
		}
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio").getAbsolutePath();
	}

	/**
	 * A readable name from the URI's last segment, prefixed with the URI's hash so that two URIs
	 * ending alike get different files.
	 */
	public String makeFileName(String uri) {
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	/**
	 * The path of the entry's file. A key without a file name of its own is taken as a file name
	 * when it has no '/' (CacheSyncTask passes an entry's fileName), else as a URI.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = this.items.get(key);
		String name = key.contains("/") ? this.makeFileName(key) : key;
		if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
			name = item.fileName;
		}
		return new File(this.getDirectory(), name).getAbsolutePath();
	}

	public String getTempPath(String key) {
		return this.getPath(key) + ".tmp";
	}

	public synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	public synchronized CacheItem get(String key) {
		CacheItem item = this.items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = this.items.get(key);
		return (item != null) && item.saved;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = this.items.get(key);
		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = this.obtain(key);
			changed = (item.status != status);
			item.status = status;
		}
		if (changed && (this.statusListener != null)) {
			this.statusListener.onStatusChanged(key, status);
		}
		this.evict();
	}

	// Entries are found by their key, so the position index is not needed.
	public void setStatusAt(String key, int index, CacheItem.Status status) {
		this.setStatus(key, status);
	}

	// The cached size follows the file: its length once downloaded, 0 when not.
	public void setDownloaded(String key, boolean saved) {
		synchronized (this) {
			CacheItem item = this.obtain(key);
			item.saved = saved;
			item.size = saved ? (int) new File(this.getPath(key)).length() : 0;
		}
		this.evict();
	}

	public void setFileName(String key, String fileName) {
		synchronized (this) {
			this.obtain(key).fileName = fileName;
		}
		this.evict();
	}

	public void setSize(String key, int size) {
		synchronized (this) {
			this.obtain(key).size = size;
		}
		this.evict();
	}

	/**
	 * The other map's entries are added, replacing entries of the same key, as they are the newer.
	 */
	public void merge(AudioCacheMap other) {
		synchronized (this) {
			synchronized (other) {
				for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					this.items.remove(entry.getKey());
					this.items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		this.evict();
	}

	private CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	private void evict() {
		while (true) {
			String key;
			String path = null;
			synchronized (this) {
				if (this.items.size() <= this.maxSize) {
					return;
				}
				Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
				Map.Entry<String, CacheItem> eldest = iterator.next();
				key = eldest.getKey();
				CacheItem item = eldest.getValue();
				if ((item.fileName != null) && (item.fileName.length() > 0)) {
					path = new File(this.getDirectory(), item.fileName).getAbsolutePath();
				}
				iterator.remove();
			}
			if ((path != null) && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				if (this.evictionListener != null) {
					this.evictionListener.onFileRemoved(key, path, deleted);
				}
			}
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
