package com.mivorio.dev890831.app1053869;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Which store this build is for, and opening store links. */
public final class MarketUtils {

	static final int STORE_GOOGLE_PLAY = 0;
	static final int STORE_AMAZON = 1;
	static final int STORE_OTHER = 2;

	/** Build setting: this build is for Google Play. */
	static final int STORE = STORE_GOOGLE_PLAY;

	/** Build setting for STORE_OTHER: the address a store link is appended to (none in this build). */
	static final String OTHER_STORE_URL = "";

	private MarketUtils() {
	}

	public static boolean isAmazonStore() {
		return STORE == STORE_AMAZON;
	}

	public static boolean isOtherStore() {
		return STORE == STORE_OTHER;
	}

	/** The package name of a details?id= link, empty when it has none. */
	public static String getAmazonAppPath(String link) {
		if (link != null && link.startsWith("details?")) {
			String packageName = Uri.parse("market://" + link).getQueryParameter("id");
			if (packageName != null && packageName.length() > 0) {
				return packageName;
			}
		}
		return "";
	}

	/** The other store's address for a store link, empty when the build names no other store. */
	public static String getOtherStoreUri(Context context, String link) {
		if (OTHER_STORE_URL.length() == 0 || link == null) {
			return "";
		}
		return OTHER_STORE_URL + link;
	}

	/** Views uri, or fallbackUri when no installed app handles uri. */
	public static void openUri(Context context, String uri, String fallbackUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse(fallbackUri));
		}
		context.startActivity(intent);
	}
}
