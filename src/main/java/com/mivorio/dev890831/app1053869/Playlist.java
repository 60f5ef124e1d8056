package com.mivorio.dev890831.app1053869;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The tracks keep the order they were built in;
 * shuffling only changes the play order, so SEQUENTIAL can bring the built order back.
 * A playlist is known by its id, which is its asset folder.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** MANUAL: the user asked for the next track. AUTOMATIC: the current track came to its end. */
	public enum PlaylistTrigger {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String folder;
	public String author;
	public long createdDate;
	public long expiryDate;
	public String language;
	public PlaylistSource source;
	public String className;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	// order.get(position) is the index in items of the track played at that position.
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private void addItem(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return order.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < order.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(order.get(index)) : null;
	}

	/** The cache key of the track at index, which is its uri. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < order.size(); i++) {
			if (getItem(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < order.size(); i++) {
			String itemUri = getItem(i).uri;
			if (itemUri != null && itemUri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track. ONE_TRACK stays on the current track when it ended by itself;
	 * ALL_TRACKS wraps from the last track to the first. False, with the index unchanged, when
	 * there is no next track.
	 */
	public boolean next(PlaylistTrigger trigger) {
		if (order.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.AUTOMATIC && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex < order.size() - 1) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves to the previous track; ALL_TRACKS wraps from the first to the last. */
	public boolean previous() {
		if (order.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * SHUFFLE puts the tracks in a random order, SEQUENTIAL back in their built order. The
	 * current track stays current at its new position.
	 */
	public void shuffle() {
		Integer current = isValidIndex(currentIndex) ? order.get(currentIndex) : null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order);
		} else {
			Collections.sort(order);
		}
		if (current != null) {
			currentIndex = order.indexOf(current);
		}
	}

	public boolean isSame(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Same playlist with the same tracks in the same play order and the same current index. */
	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) object;
		return isSame(other) && currentIndex == other.currentIndex && hasSameOrder(other);
	}

	/** The same tracks at the same positions. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!getItem(i).isSameAs(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A playlist whose arrays hold a feed entry must be expanded by its manager; any other is
	 * built straight from its arrays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Where an asset track lies. Example: folder "music" and uri "a.mp3" give "music/a.mp3". An
	 * empty or null folder leaves the uri as it is.
	 */
	static String assetPath(String folder, String uri) {
		return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	}

	/**
	 * Kept for its caller: a playlist holds all its tracks in memory from the moment it is built
	 * or read, so there is nothing left to load.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * Builds a playlist from track arrays. A FEED entry is fetched from its url and replaced by
	 * the tracks its RSS lists; a feed that cannot be read makes build() give null.
	 */
	public static class PlaylistBuilder {
		private static final int FEED_TIMEOUT_MILLISECS = 30000;

		private enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public String storagePath;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String author;
		public long createdDate;
		public long expiryDate;
		public String language;

		private String id;
		private String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			if (context instanceof Activity) {
				CharSequence activityTitle = ((Activity) context).getTitle();
				title = activityTitle != null ? activityTitle.toString() : null;
			}
		}

		/** The id is the playlist's asset folder, so a copy built from it keeps the folder. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
			this.storagePath = id;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (state == State.CANCELLED) {
					return this;
				}
				AudioItem.Type type = AudioItem.Type.fromString(types[i]);
				if (type == AudioItem.Type.FEED) {
					try {
						addFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						if (state != State.CANCELLED) {
							e.printStackTrace();
							state = State.FAILED;
						}
						return this;
					}
				} else {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
			return this;
		}

		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
			feedConnection.setConnectTimeout(FEED_TIMEOUT_MILLISECS);
			feedConnection.setReadTimeout(FEED_TIMEOUT_MILLISECS);
			try {
				if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(feedUrl + ": HTTP " + feedConnection.getResponseCode());
				}
				InputStream in = feedConnection.getInputStream();
				try {
					parseFeed(in);
				} finally {
					in.close();
				}
			} finally {
				feedConnection.disconnect();
			}
		}

		private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			AudioItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (state == State.CANCELLED) {
					throw new InterruptedIOException("cancelled");
				}
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
					} else if (item != null && "title".equals(name)) {
						item.title = parser.nextText().trim();
					} else if (item != null && "description".equals(name)) {
						item.description = parser.nextText().trim();
					} else if (item != null && "enclosure".equals(name)) {
						item.uri = parser.getAttributeValue(null, "url");
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					if (item != null && item.uri != null) {
						tracks.add(item);
					}
					item = null;
				}
			}
		}

		/** Null when the tracks could not all be read or the build was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(id != null ? id : storagePath, title);
			playlist.folder = storagePath;
			playlist.source = source;
			playlist.className = className;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.createdDate = createdDate;
			playlist.expiryDate = expiryDate;
			playlist.language = language;
			for (AudioItem track : tracks) {
				playlist.addItem(track);
			}
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** addTracks stops at its next track or feed element. */
		public void cancel() {
			state = State.CANCELLED;
		}
	}

	/**
	 * A playlist stored as JSON in the app's files folder. lastModified is the file's time.
	 * Another thread may set state to CANCELLED while a load or save runs.
	 */
	public static class PlaylistFile {
		public enum FileState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.IDLE;
		public long lastModified;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == FileState.LOADING;
		}

		public boolean isSaving() {
			return state == FileState.SAVING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void load(Context context, String name) throws IOException {
			state = FileState.LOADING;
			File file = context.getFileStreamPath(name);
			try {
				lastModified = file.lastModified();
				String text = read(file);
				if (state == FileState.CANCELLED) {
					return;
				}
				playlist = fromJson(new JSONObject(text));
				state = FileState.LOADED;
			} catch (FileNotFoundException e) {
				state = FileState.FAILED;
				throw e;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException("Cannot read playlist " + name, e);
			}
		}

		/** Writes a temporary file and renames it, so a failed or cancelled save keeps the old file. */
		public void save(Context context, String name) throws IOException {
			state = FileState.SAVING;
			File file = context.getFileStreamPath(name);
			File temp = new File(file.getPath() + ".tmp");
			try {
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (state == FileState.CANCELLED) {
					temp.delete();
					throw new InterruptedIOException("Save of " + name + " cancelled");
				}
				if (!temp.renameTo(file)) {
					temp.delete();
					throw new IOException("Cannot replace " + file);
				}
				lastModified = file.lastModified();
				state = FileState.SAVED;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Cannot write playlist " + name, e);
			} catch (IOException e) {
				if (state != FileState.CANCELLED) {
					state = FileState.FAILED;
				}
				throw e;
			}
		}

		private static String read(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("author", playlist.author);
			json.put("createdDate", playlist.createdDate);
			json.put("expiryDate", playlist.expiryDate);
			json.put("language", playlist.language);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("className", playlist.className);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(item.toJson());
			}
			json.put("tracks", tracks);
			json.put("order", new JSONArray(playlist.order));
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
			playlist.folder = json.optString("folder", null);
			playlist.author = json.optString("author", null);
			playlist.createdDate = json.optLong("createdDate");
			playlist.expiryDate = json.optLong("expiryDate");
			playlist.language = json.optString("language", null);
			String source = json.optString("source", null);
			playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
			playlist.className = json.optString("className", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
			}
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++) {
				playlist.order.add(order.getInt(i));
			}
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}
	}
}
