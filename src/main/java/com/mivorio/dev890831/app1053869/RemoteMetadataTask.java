/*
 * Background task that reads the embedded title of the track at the first URL it is given and
 * passes the result to the listener in onPostExecute.
 */
package com.mivorio.dev890831.app1053869;

/**
 * A remote track's embedded title, read from its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, DownloadResult> {
	private final Listener listener;

	public RemoteMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		return readTitle(uris[0]);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onMetadataReady(result);
	}
}
