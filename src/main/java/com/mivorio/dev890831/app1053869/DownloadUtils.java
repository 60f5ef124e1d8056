package com.mivorio.dev890831.app1053869;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {
	public interface Listener {
		// The size announced by the server, 0 when unknown.
		void setTotalBytes(long size);

		int getBufferSize();

		// Called with the bytes received so far; true means cancelled.
		boolean reportProgress(long receivedBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * The body goes to file + ".tmp" and replaces file only when complete. A cancelled download
	 * returns without the file; a refused MIME type, an HTTP error or a failed transfer throws.
	 */
	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		File tempFile = new File(file.getPath() + ".tmp");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if ((code < 200) || (code >= 300)) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				int end = mimeType.indexOf(';');
				mimeType = ((end >= 0) ? mimeType.substring(0, end) : mimeType).trim().toLowerCase(Locale.US);
				if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			byte[] buffer = new byte[listener.getBufferSize()];
			long received = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					received += count;
					if (listener.reportProgress(received)) {
						cancelled = true;
						break;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled) {
				if (file.exists()) {
					file.delete();
				}
				if (!tempFile.renameTo(file)) {
					throw new IOException("Unable to write " + file.getPath());
				}
			}
		} finally {
			tempFile.delete();
			connection.disconnect();
		}
	}
}
