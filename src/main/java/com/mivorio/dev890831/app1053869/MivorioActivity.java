package com.mivorio.dev890831.app1053869;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook and sets up the
 * action bar (hidden unless isToolbarEnabled, Up when the screen is a detail screen or its parent
 * is reachable). Once the screen's own onCreate is done, the toolbar colour goes to
 * onToolbarSwatchReady, and a moment later onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY = 1000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** The screen's type and title for analytics; this build has no analytics service. */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** True when the screen colours the status bar itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** A detail screen's Up goes back to whatever opened it. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Class names of the screens Up may lead to, first declared one wins. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * swatchColor is the toolbar's colour, or -1 when there is none; themeColor is the colour for
	 * text and icons drawn on it, or -1 to take it from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}

		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen's onCreate has built its views by now.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Ends a screen's onCreateOptionsMenu once it has filled the menu with inflater. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent().setComponent(parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Answers whether a screen has a parent to go Up to: the first class of its
	 * getParentClassNamesArray() that the manifest declares, other than the screen itself.
	 */
	public static class ParentChecker {

		/** style names the Up affordance; "material" (the action bar's Up arrow) is the only one. */
		public boolean isReachable(Activity activity, String style) {
			return "material".equals(style) && findParent(activity) != null;
		}

		static ComponentName findParent(Activity activity) {
			if (!(activity instanceof MivorioActivity)) {
				return null;
			}
			for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				ComponentName component = new ComponentName(activity, className);
				try {
					activity.getPackageManager().getActivityInfo(component, 0);
					return component;
				}
				catch (PackageManager.NameNotFoundException e) {
					// not declared: try the next one
				}
			}
			return null;
		}
	}
}
