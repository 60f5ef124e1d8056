package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and themes taken from the current theme's attributes. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour an attribute of the context's theme holds, 0 when it holds none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		}
		finally {
			values.recycle();
		}
	}

	/** The theme or style resource an attribute of the context's theme names, 0 when it names none. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Icons are drawn in the theme's primary text colour. */
	public static int getIconColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The primary icon colour at the opacity of the theme's secondary text. */
	public static int getSecondaryIconColor(Context context, int primaryColor) {
		int secondary = resolveColor(context, android.R.attr.textColorSecondary);
		return Color.argb(Color.alpha(secondary) * Color.alpha(primaryColor) / 255,
				Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
	}
}
