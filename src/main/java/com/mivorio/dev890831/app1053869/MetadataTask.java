package com.mivorio.dev890831.app1053869;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup in the background. A cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Listener {
		void onMetadataReady(DownloadResult result);
	}

	/**
	 * Opens a retriever on an asset's descriptor or on a URL, and closes the descriptor. The
	 * caller releases the retriever.
	 */
	static MediaMetadataRetriever openRetriever(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		if (source instanceof AssetFileDescriptor) {
			AssetFileDescriptor fd = (AssetFileDescriptor) source;
			try {
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			finally {
				try {
					fd.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			retriever.setDataSource((String) source, new HashMap<String, String>());
		}
		return retriever;
	}

	/** The embedded title as a result's song title; null when the track has none or can't be read. */
	static DownloadResult readTitle(Object source) {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = openRetriever(source);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && title.length() > 0 ? new DownloadResult(title) : null;
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		if (retriever != null) {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
