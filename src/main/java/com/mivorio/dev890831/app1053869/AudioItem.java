/*
 * Holds one track's text fields and type, and carries them two ways: as JSON through toJson and
 * fromJson, and between components as a Parcelable. Both forms store the type by its enum name, so
 * either reads it back with Type.valueOf. Identity for playback purposes comes from type, uri and
 * title alone, through isSameAs and areSame.
 */
package com.mivorio.dev890831.app1053869;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; any other uri is
 * a URL. The uri is also the track's cache key.
 */
public class AudioItem implements Parcelable {
	/**
	 * Only ASSET is read from the app's assets and has no shareable uri. Only REMOTE counts as
	 * downloadable.
	 */
	public enum Type {
		ASSET, REMOTE, LIVE, FEED;

		public boolean isLive() {
			return this == LIVE;
		}

		/** Maps the strings of the track type arrays ("asset", "remote", "live", "feed"). */
		public static Type fromString(String value) {
			// Locale.US keeps upper-casing independent of the device language. For example, " live
			// " becomes "LIVE". An unknown word throws IllegalArgumentException, and null throws
			// NullPointerException.
			return Type.valueOf(value.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * May be null after fromJson or unparceling when no type was stored.
	 */
	public Type type;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * artist, album and year stay null here.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	public boolean hasShareableUri() {
		return type != Type.ASSET;
	}

	/**
	 * description, artist, album and year are ignored. An item whose metadata was filled in later
	 * still matches the same track, which AudioService.playTrack relies on to resume rather than
	 * restart.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	/**
	 * Two nulls are the same. A null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		json.put("artist", artist);
		json.put("album", album);
		json.put("year", year);
		// Written as the enum name, for example "REMOTE", not the lower-case array strings. That
		// is why fromJson uses valueOf rather than fromString.
		json.put("type", type != null ? type.name() : null);
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem();
		// JSONObject.put drops a key whose value is null, so a field toJson wrote as null is
		// absent here and comes back as null through the fallback.
		item.uri = json.optString("uri", null);
		item.title = json.optString("title", null);
		item.description = json.optString("description", null);
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		String type = json.optString("type", null);
		item.type = type != null ? Type.valueOf(type) : null;
		return item;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel field for field, type
		// last.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
