package com.mivorio.dev890831.app1053869;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this build does not include. It shows nothing and only lets
 * the screens' calls run.
 */
public final class AdManager {

	private AdManager() {
	}

	/** The real service fills the layout with a banner; the stand-in leaves it empty. */
	public static void showBanner(Activity activity, LinearLayout layout) {
	}

	/** The real service starts a new ad session; the stand-in has none. */
	public static void resetSession() {
	}
}
