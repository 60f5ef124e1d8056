package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The callers have no Context at hand, so AudioCacheService.onCreate hands over the application
 * context once. Until then there is no network and no cache.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	static void init(Context context) {
		NetworkUtils.context = context.getApplicationContext();
	}

	static Context getContext() {
		return NetworkUtils.context;
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	// The cache lives in the app's files directory, which is there once the cache service runs.
	public static boolean isCacheEnabled() {
		return (NetworkUtils.context != null);
	}

	// Queued downloads go ahead on a connected network that is not metered (such as Wi-Fi).
	public static boolean isQueuedDownloadAllowed() {
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) NetworkUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
	}

	private static NetworkInfo getActiveNetworkInfo() {
		if (NetworkUtils.context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) NetworkUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
}
