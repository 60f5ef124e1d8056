package com.mivorio.dev890831.app1053869;

import android.content.Context;

/** The app's default colour and name. */
public final class ArtUtils {

	private ArtUtils() {
	}

	/** The theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's label. It is plain text, so the screen's colour does not change it. */
	public static String getAppName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
