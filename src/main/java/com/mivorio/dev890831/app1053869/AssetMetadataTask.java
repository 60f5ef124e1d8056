package com.mivorio.dev890831.app1053869;

import android.content.res.AssetFileDescriptor;

/**
 * An asset track's embedded title, read from its descriptor (closed afterwards).
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, DownloadResult> {
	private final Listener listener;

	public AssetMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... fds) {
		return readTitle(fds[0]);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onMetadataReady(result);
	}
}
