/*
 * Launches Audio611797 the way the launcher does while StandInServer serves stubs/www on port
 * 8765, then checks the list rows and the list's teardown. The screen is 1600dp tall so every row
 * is laid out as a child of the RecyclerView, which getChildCount counts. The server runs before
 * each launch because the track arrays name that port.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The start as a user makes it: the launcher opens Audio611797 with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartTest {

	// the track arrays name this port
	private final StandInServer server = new StandInServer(new File("stubs/www"), 8765);
	/**
	 * The controller is kept so a test can drive the lifecycle through to destroy.
	 */
	private ActivityController<Activity> screen;

	@Before
	public void launch() throws Exception {
		server.start();
		screen = new AppHost().launch("Audio611797");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Depth-first search for the first TextView, which is taken as the row's title; returns null
	 * if there is none.
	 */
	private static TextView firstText(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	@Test
	public void launcherScreenShowsItsTitleAndOneRowPerTrack() {
		Activity activity = screen.get();
		assertEquals("Music", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());

		// the feed entry becomes one row per audio file the server's feed lists
		Resources res = activity.getResources();
		String[] titles = res.getStringArray(R.array.Audio611797_track_titles);
		String[] types = res.getStringArray(R.array.Audio611797_track_types);
		List<String> expected = new ArrayList<>();
		int feedTracks = 0;
		// A "feed" entry adds one row per .wav file in stubs/www instead of its own title; every
		// other entry adds its title as one row.
		for (int i = 0; i < titles.length; i++) {
			if (types[i].equals("feed")) {
				feedTracks = new File("stubs/www").list((dir, name) -> name.endsWith(".wav")).length;
			}
			else {
				expected.add(titles[i]);
			}
		}
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(expected.size() + feedTracks, list.getChildCount());
		// Only the first expected.size() rows are compared by title, so the feed's rows must come
		// after the others.
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i), firstText(list.getChildAt(i)).getText().toString());
		}
		// No track has been picked yet, so the player title shows the no_track text.
		assertEquals(res.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void listDropsItsAdapterWhenTheScreenIsDestroyed() {
		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		// Destroying the screen must clear the list's adapter.
		screen.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
