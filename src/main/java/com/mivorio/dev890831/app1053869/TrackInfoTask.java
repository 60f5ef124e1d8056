/*
 * Background task that opens a MediaMetadataRetriever on the given source and reads its artist,
 * album and year tags. It passes the TrackInfo, or null, to the callback in onPostExecute.
 */
package com.mivorio.dev890831.app1053869;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags into a TrackInfo for an InfoCallback. Executed with an asset's
 * AssetFileDescriptor (closed afterwards) or a track's URL.
 */
public class TrackInfoTask extends MetadataTask<Object, TrackInfo> {
	private final InfoCallback callback;

	public TrackInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = openRetriever(sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A track that has none of the three tags gives null rather than an empty TrackInfo.
			return info.artist != null || info.album != null || info.year != null ? info : null;
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// Runs on every path; retriever is still null here when openRetriever itself threw.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
