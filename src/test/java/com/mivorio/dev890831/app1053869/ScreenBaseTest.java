/*
 * Launches screens through AppHost and checks two things MivorioActivity gives them: Up navigation
 * from another screen back to Audio611797, and toolbar colours on the music controls. showsUp
 * reads the action bar's display options to see whether the Up arrow is shown.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What MivorioActivity gives the screens: Up to the parent screen, the toolbar colours. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	private static boolean showsUp(Activity activity) {
		ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		// The DISPLAY_HOME_AS_UP bit is what shows the Up arrow.
		return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upLeadsFromAnotherScreenToTheParentScreenOnly() throws Exception {
		AppHost host = new AppHost();
		Activity other = host.launch("Audio611807").get();
		assertTrue(showsUp(other));
		// Up starts the parent with CLEAR_TOP and finishes this screen, so an existing parent
		// instance is reused rather than a new one stacked.
		assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(other).getNextStartedActivity();
		assertEquals(Audio611797.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(other.isFinishing());

		// the parent names no parent other than itself
		assertFalse(showsUp(host.launch("Audio611797").get()));
	}

	@Test
	public void controlsTakeTheToolbarColours() throws Exception {
		Activity activity = new AppHost().launch("Audio611797").get();
		// The controls bar background must equal the primary colour resource.
		assertEquals(activity.getResources().getColor(R.color.primary),
				((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		// the toolbar theme is dark: white icons, the shuffle-off icon at the secondary text's opacity
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
				((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
		// Alpha 0xb3 is 179 of 255, about 70% opacity white.
		assertEquals(new PorterDuffColorFilter(Color.argb(0xb3, 255, 255, 255), PorterDuff.Mode.SRC_IN),
				((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}
}
