/*
 * Runs file downloads in the background and reports each step through local broadcasts; requests
 * are handled one at a time on the IntentService worker thread. onHandleIntent reads the request
 * extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock, and runs
 * DownloadUtils.download with a ProgressListener that turns progress callbacks into
 * ACTION_PROGRESS broadcasts. Cancel requests are handled in onStartCommand on the main thread
 * before they are queued, so they can set the shared volatile flags while a download is still
 * running. onCreate must run before any broadcast because it sets broadcastManager.
 */
package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Connects DownloadUtils callbacks for one request to broadcasts; cancelled is written on the
	 * main thread (onStartCommand, onDestroy) and read on the worker thread, hence volatile.
	 */
	final class ProgressListener implements DownloadUtils.Listener {
		volatile boolean cancelled;
		/**
		 * A copy of the request (see downloadFile), whose extras go into every progress broadcast.
		 */
		private Intent intent;
		private long totalBytes;
		private String fromUri;
		
		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		@Override
		public final void setTotalBytes(long size) {
			totalBytes = size;
		}

		@Override
		public final int getBufferSize() {
			// Uses a 2 MiB floor or 5% of the total, whichever is larger: 104857600 bytes gives
			// 5242880, while anything under 40 MiB gives 2097152; before setTotalBytes is called,
			// totalBytes is 0, so the floor applies.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean reportProgress(long newBytes) {
			// After a cancel, no more progress broadcasts go out, and the flag is returned to
			// DownloadUtils.
			if (!cancelled) {
				broadcastProgress(fromUri, newBytes, totalBytes, intent);
			}
			
			return cancelled;
		}
	}
	
	/**
	 * Replaced for each download; onStartCommand reads it from the main thread to pass a cancel to
	 * the running transfer.
	 */
	volatile ProgressListener progressListener;
	private volatile String fromUri; // volatile - set in onHandleIntent, read in onStartCommand (for checking cancel requests vs restarted requests)
	/**
	 * Timestamp extra of the request being handled, 0 when absent; onStartCommand compares it with
	 * the cancel request's timestamp.
	 */
	private volatile long timestamp;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download to
	 * choose the cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The worker thread may still be inside a download, so both flags are raised to stop its
		// progress reports.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has acted on a cancel already; queued here it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is missing, the existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing source or target produces an error broadcast instead of a download; fromUri
		// may be null in it.
		if ((fromUri == null) || (toPath == null))
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		else {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a download that returned a file still ends as
			// cancelled; a null file means an error was already broadcast in downloadFile.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (file != null)
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
		
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if ((fromUri == null) || (toPath == null))
			return null;
		
		File file = new File(toPath);
		if (file.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, name);
		}
		// An existing file is returned untouched without a network request, and the caller
		// broadcasts it as downloaded.
		if (!overwrite && file.exists())
			return file;
		
		IOException err = null;
		// The lock covers only the transfer; the finally block releases it whether the download
		// returns or throws.
		WifiLock wifiLock = acquireWifiLock();
		
		try {
			broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
			// Assigned before the transfer starts, so a cancel that arrives mid-download reaches
			// this listener.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
		} catch (IOException e) {
			err = e;
			e.printStackTrace();
		} finally {
			releaseWifiLock(wifiLock);
		}
		
		// The error is broadcast after the lock is released; exceptions other than IOException
		// escape without any broadcast.
		if (err != null)
			broadcastError(fromUri, err.getMessage(), intent);
		
		return null;		
	}
	
	private WifiLock acquireWifiLock() {
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Not reference-counted, so one release frees it; if acquire throws, the failure is logged
		// and the download goes ahead without the lock.
		WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		if (wifiLock != null) {
			wifiLock.setReferenceCounted(false);
			
			try {
				wifiLock.acquire();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
		}
		
		return wifiLock;
	}
	
	private void releaseWifiLock(WifiLock wifiLock) {
		// isHeld skips the release when the acquire failed.
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

		
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect at once
    	// instead of waiting behind the current download; intent is null on a system restart.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if ((action != null) && action.equals(ACTION_CANCEL)) {
	    		String requestUri = intent.getStringExtra(EXTRA_FROM_URI);
	    		long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	    		// A current timestamp of 1000 and a cancel stamped 900 give false, so a cancel
	    		// meant for an older request of the same URI is ignored; a 0 on either side skips
	    		// the comparison.
	    		boolean isLaterRequest = ((requestTimestamp == 0) || (timestamp == 0) || (requestTimestamp >= timestamp));
	    		// A null URI cancels whatever is running; an empty one never matches; any other
	    		// URI must equal the current fromUri.
	    		if ((requestUri == null) || ((requestUri.length() > 0) && requestUri.equals(fromUri) && isLaterRequest)) {
			    	cancelled = true;
			    	if (progressListener != null)
			    		progressListener.cancelled = true;
			    	broadcastCancelled(fromUri, intent);
			    	stopSelf();
	    		}
	    	}
    	}
    	
        // The cancel intent is still queued as usual; onHandleIntent returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The request extras are copied first, so the service's own values replace any same-key extras
	 * from the request.
	 */
	private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Request extras read in onHandleIntent; EXTRA_FROM_URI and EXTRA_TIMESTAMP also identify
	 * which download an ACTION_CANCEL targets.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev890831.app1053869.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev890831.app1053869.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev890831.app1053869.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev890831.app1053869.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev890831.app1053869.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev890831.app1053869.extra.OVERWRITE";

	// ACTION_CANCEL without EXTRA_FROM_URI cancels the current download
	
	// all ACTION_* broadcasts carry EXTRA_FROM_URI plus the extras of the request
	// plus ACTION_PROGRESS includes EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES
	// and ACTION_ERROR includes EXTRA_ERROR_MESSAGE
	public static final String ACTION_PROGRESS = "com.mivorio.dev890831.app1053869.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev890831.app1053869.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev890831.app1053869.extra.TOTAL_BYTES";

	public static final String ACTION_DOWNLOADING = "com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADING";
	
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev890831.app1053869.FileDownloader.broadcast.DOWNLOADED";

	public static final String ACTION_ERROR = "com.mivorio.dev890831.app1053869.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev890831.app1053869.extra.ERROR_MESSAGE";
	
	public static final String ACTION_CANCELLED = "com.mivorio.dev890831.app1053869.FileDownloader.broadcast.CANCELLED";
	
	/**
	 * Handled in onStartCommand rather than queued as a download.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev890831.app1053869.FileDownloader.action.CANCEL";
}
