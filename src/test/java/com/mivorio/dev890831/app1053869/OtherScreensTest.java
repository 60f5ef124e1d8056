/*
 * Exercises the four screens other than Audio611797, each used through that class, checking the
 * playlist each opens with, its track-info dialog, and the status codes its HtmlFetchTask listener
 * records. Helpers drive the track-info flow the way the row menu does, by setting pendingItem and
 * showing DIALOG_GETTING_TRACK_INFO, then poll until metadataTask clears while idling the main
 * looper. Dialog contents are read from the latest shown dialog. Each screen's playlist manager is
 * observed only through its own STATUS preference and its own saved file name.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The four other screens: each its own playlist through its own manager, and its own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * Prefix of the per-screen SharedPreferences names that managerStatus reads.
	 */
	static final String PKG = "com.mivorio.dev890831.app1053869.";
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void audio611807OpensWithItsOwnExpandedPlaylist() throws Exception {
		opensExpanded("Audio611807", R.string.Audio611807_activity_title, R.array.Audio611807_track_titles);
	}

	@Test
	public void audio611817OpensWithItsOwnExpandedPlaylist() throws Exception {
		opensExpanded("Audio611817", R.string.Audio611817_activity_title, R.array.Audio611817_track_titles);
	}

	@Test
	public void audio611818OpensWithItsOwnExpandedPlaylist() throws Exception {
		opensExpanded("Audio611818", R.string.Audio611818_activity_title, R.array.Audio611818_track_titles);
	}

	/** First start from the launcher: load (nothing saved), expand the feed entry, save, all through the screen's own manager. */
	private void opensExpanded(String screen, int titleId, int titlesId) throws Exception {
		// The fixed port 8765 matches the localhost:8765 host that TestManager in
		// PlaylistManagerTest rewrites in the resource arrays.
		StandInServer server = new StandInServer(new File("stubs/www"), 8765);
		server.start();
		try {
			// Launched through AppHost by simple name, and the result is cast to Audio611797, the
			// type all four screens are used as here.
			Audio611797 activity = (Audio611797) new AppHost().launch(screen).get();
			assertEquals(app.getString(titleId), activity.getTitle().toString());
			List<String> titles = Arrays.asList(app.getResources().getStringArray(titlesId));
			List<String> rows = rowTitles(activity);
			// The feed entry (last) becomes the three tracks the server's feed lists.
			assertEquals(titles.size() - 1 + 3, rows.size());
			// Rows before the feed entry keep the array's titles in order; for example, 5 array
			// titles give 4 + 3 = 7 rows.
			assertEquals(titles.subList(0, titles.size() - 1), rows.subList(0, titles.size() - 1));
			assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
			// SAVED in this screen's own preferences, with no Audio611797 file or status, shows
			// the work went through this screen's manager and not the base one.
			assertEquals(PlaylistState.SAVED.name(), managerStatus(screen));
			assertFalse(app.getFileStreamPath("Audio611797_playlist.json").exists());
			assertNull(managerStatus("Audio611797"));
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void audio611819OpensWithItsOwnTracksWithoutExpanding() throws Exception {
		AppHost host = new AppHost();
		ActivityController<Activity> controller = host.launch("Audio611819");
		Audio611797 activity = (Audio611797) controller.get();
		assertEquals(app.getString(R.string.Audio611819_activity_title), activity.getTitle().toString());
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio611819_track_titles)), rowTitles(activity));
		// Not expandable: nothing goes through its manager, not even a save on stop.
		controller.pause().stop();
		// Gives any work started by stop time to run before checking that none was recorded.
		host.settle(2000);
		assertNull(managerStatus("Audio611819"));
		assertFalse(app.getFileStreamPath("Audio611819_playlist.json").exists());
	}

	// Track info

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		StandInServer server = new StandInServer(new File("stubs/www"), 0);
		server.start();
		try {
			// The LIVE item's URI points at the test server, so its status page is fetched from
			// there.
			Audio611797 activity = screen(Audio611817.class);
			trackInfo(activity, new AudioItem("http://127.0.0.1:" + server.getPort() + "/live.wav", "Live", "On air", AudioItem.Type.LIVE));
			assertTrue(activity.showingTrackInfo);
			assertTrue(shown(R.id.title_text).startsWith("Live"));
			// The status text is only checked to be non-empty, and a successful fetch leaves
			// lastBadHtml null.
			assertTrue(shown(R.id.shoutcast_text).length() > 0);
			assertEquals("On air", shown(R.id.description_text));
			assertNull(activity.lastBadHtml);
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void streamWithoutStatusPageShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
		// The port was bound and then released by freePort, and the test expects the fetch to fail
		// and the URI to be recorded in lastBadHtml.
		String uri = "http://127.0.0.1:" + freePort() + "/live.wav";
		Audio611797 activity = screen(Audio611818.class);
		AudioItem item = new AudioItem(uri, "Gone", "", AudioItem.Type.LIVE);
		trackInfo(activity, item);
		assertEquals(uri, activity.lastBadHtml);
		assertEquals("Gone", shown(R.id.title_text));
		assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

		// Reopening for the same item: metadataTask is still null right after showDialog, so no
		// fetch starts for the remembered URI, and the dialog again shows the title.
		activity.removeDialog(Audio611797.DIALOG_TRACK_INFO);
		activity.pendingItem = item;
		activity.showDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
		assertNull(activity.metadataTask);
		settle(activity);
		assertEquals("Gone", shown(R.id.title_text));
	}

	@Test
	public void taggedTrackShowsArtistAlbumAndYear() throws Exception {
		String uri = "http://tags.invalid/tagged.mp3";
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio611797 activity = screen(Audio611807.class);
		trackInfo(activity, new AudioItem(uri, "Tagged", "Has tags", AudioItem.Type.REMOTE));
		assertEquals("Tagged", shown(R.id.title_text));
		assertEquals("The Artist", shown(R.id.artist_text));
		assertEquals("The Album", shown(R.id.album_text));
		assertEquals("1999", shown(R.id.year_text));
		assertNull(activity.pendingItem);
	}

	@Test
	public void untaggedTrackShowsTitleAndDescriptionOnly() throws Exception {
		Audio611797 activity = screen(Audio611818.class);
		// An artist left over from a previous lookup must not show, which is why every tag view
		// and the status view are checked to be GONE.
		activity.trackInfoArtist = "left over";
		trackInfo(activity, new AudioItem("http://tags.invalid/plain.mp3", "Plain", "No tags", AudioItem.Type.REMOTE));
		assertEquals("Plain", shown(R.id.title_text));
		assertEquals("No tags", shown(R.id.description_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			assertEquals(View.GONE, dialogView(id).getVisibility());
		}
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleOnly() throws Exception {
		Audio611797 activity = screen(Audio611819.class);
		// An ASSET item whose file cannot be opened still reaches the track-info dialog with its
		// title and description, and pendingItem is cleared.
		trackInfo(activity, new AudioItem("missing.wav", "Missing", "Not in the assets", AudioItem.Type.ASSET));
		assertEquals("Missing", shown(R.id.title_text));
		assertEquals("Not in the assets", shown(R.id.description_text));
		assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
		assertNull(activity.pendingItem);
	}

	@Test
	public void noItemShowsToastAndNoDialog() throws Exception {
		Audio611797 activity = screen(Audio611807.class);
		// With no item, the lookup shows a toast instead of the track-info dialog.
		activity.pendingItem = null;
		activity.showDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
		settle(activity);
		assertFalse(activity.showingTrackInfo);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyUnreachableAndBadStatusPagesAreRemembered() {
		AudioItem item = new AudioItem("u", "t", "d", AudioItem.Type.LIVE);
		Audio611807 a07 = Robolectric.buildActivity(Audio611807.class).get();
		Audio611817 a17 = Robolectric.buildActivity(Audio611817.class).get();
		Audio611818 a18 = Robolectric.buildActivity(Audio611818.class).get();
		Audio611819 a19 = Robolectric.buildActivity(Audio611819.class).get();
		// Each listener class is built directly with a screen and an item, so onStatus can be
		// called without running a fetch.
		HtmlFetchTask.Listener[] listeners = {new Audio611807$16(a07, item), new Audio611817$16(a17, item),
				new Audio611818$16(a18, item), new Audio611819$16(a19, item)};
		Audio611797[] screens = {a07, a17, a18, a19};
		for (int i = 0; i < screens.length; i++) {
			listeners[i].onStatus("unreachable", -1);
			assertEquals("unreachable", screens[i].lastBadHtml);
			// -1 and -3 each overwrite lastBadHtml with the URI passed in, while -2 and 0 leave it
			// as it was, so it still reads "not a status page".
			listeners[i].onStatus("not a status page", -3);
			assertEquals("not a status page", screens[i].lastBadHtml);
			listeners[i].onStatus("other", -2);
			listeners[i].onStatus("fine", 0);
			assertEquals("not a status page", screens[i].lastBadHtml);
		}
	}

	/** The screen, bound to the app's services, its playlist manager left idle. */
	private Audio611797 screen(Class<? extends Audio611797> cls) throws Exception {
		new AppHost();
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Opens the progress dialog for item as the row menu does and waits for the lookup to finish. */
	private void trackInfo(Audio611797 activity, AudioItem item) throws Exception {
		activity.pendingItem = item;
		activity.showDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
		settle(activity);
		// showingTrackInfo being true means the lookup ended in the track-info dialog rather than
		// a toast.
		assertTrue(activity.showingTrackInfo);
	}

	private void settle(Audio611797 activity) throws Exception {
		// Polls in 30 ms steps, idling the main looper so the task's posted results run, until
		// metadataTask is cleared or 10 s have passed. The sleep and idle after the loop let the
		// last dialog change land.
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		} while (activity.metadataTask != null && System.currentTimeMillis() < end);
		Thread.sleep(30);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View dialogView(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog was dismissed, so views of a closed dialog are never read.
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	private String shown(int id) {
		TextView view = (TextView) dialogView(id);
		// Also asserts visibility, so a hidden view fails the test instead of returning stale
		// text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private List<String> rowTitles(Audio611797 activity) {
		PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
		List<String> titles = new ArrayList<String>();
		// A missing adapter gives an empty list instead of a NullPointerException.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private String managerStatus(String screen) {
		// Null when the screen's manager never wrote a status.
		return app.getSharedPreferences(PKG + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private static int freePort() throws Exception {
		// Binds port 0 to get a free port, then closes the socket so nothing is listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
