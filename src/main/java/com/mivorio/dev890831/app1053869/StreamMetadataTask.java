package com.mivorio.dev890831.app1053869;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, into a DownloadResult; null
 * when the server can't be reached or the page is not a status page.
 */
public class StreamMetadataTask extends MetadataTask<String, DownloadResult> {
	private final Listener listener;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		String page;
		try {
			page = readStatusPage(uris[0]);
		}
		catch (IOException e) {
			onStatus(uris[0], -1);
			return null;
		}
		DownloadResult result = DownloadResult.fromStatusPage(page);
		if (result == null) {
			onStatus(uris[0], -3);
		}
		return result;
	}

	/** Called on the background thread: -1 server not reached, -3 not a status page. */
	protected void onStatus(String uri, int code) {
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onMetadataReady(result);
	}

	/** The page's text, or null when the server answers with anything but 200. */
	static String readStatusPage(String streamUri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		// Stream servers answer a non-browser client with the stream itself.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// A status page is one short line; a server that sends anything else is not read to its end.
			while ((n = in.read(buffer)) > 0 && out.size() < 64 * 1024) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}
}
