/*
 * Runs Googleplay_1579082182_eeee95b0bc.runIntent and reads the VIEW intent it starts from the
 * application's shadow. A market: link is used when some activity handles it, and the http store
 * page otherwise. webPageFor swaps the link resource to check which host and path each link form
 * gets.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String openedUri() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void runnerOpensThisAppsStorePage() {
		// A made-up activity with a VIEW filter for the market scheme makes a market link
		// resolvable.
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

		new Googleplay_1579082182_eeee95b0bc().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev890831.app1053869", openedUri());
	}

	@Test
	public void withoutStoreAppTheWebPageOpens() {
		new Googleplay_1579082182_eeee95b0bc().runIntent(app);
		// With nothing registered for market:, the runner opens the web page instead.
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev890831.app1053869", openedUri());
	}

	/** The runner with another link in place of the string resource. */
	private String webPageFor(final String link) {
		// Every getString call returns link, so whichever resource id the runner reads yields the
		// test link.
		final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration()) {
			@Override
			public String getString(int id) {
				return link;
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returning this keeps the runner on the wrapper and its replaced resources even
				// when it asks for the application context.
				return this;
			}

			@Override
			public Resources getResources() {
				return resources;
			}
		};
		new Googleplay_1579082182_eeee95b0bc().runIntent(context);
		return openedUri();
	}

	@Test
	public void linkFormsPickTheirHosts() {
		// developer?id= goes under http …/store/apps/, dev?id= under https, and search?q= under
		// …/store/ without apps.
		assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", webPageFor("developer?id=Mivorio"));
		assertEquals("https://play.google.com/store/apps/dev?id=123", webPageFor("dev?id=123"));
		assertEquals("http://play.google.com/store/search?q=audio", webPageFor("search?q=audio"));
	}
}
