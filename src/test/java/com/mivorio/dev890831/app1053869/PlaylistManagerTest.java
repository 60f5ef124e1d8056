/*
 * Tests the playlist managers, IntentServices driven by action intents whose names are built from
 * the package, the screen name and PlaylistManager. Every test registers one local receiver for
 * all managers' result actions and collects the broadcasts in received. run pushes one intent
 * through a freshly built service and idles the main looper so those broadcasts arrive. The loaded
 * playlist is static state in Audio611797_PlaylistManager, reset before each test, and
 * test_playlist.json is shared by the save, load and expand cases. TestManager redirects the feed
 * entry to a per-test server, and settle replays the services a screen starts.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String PKG = "com.mivorio.dev890831.app1053869.";
	/**
	 * Extra keys carry no screen name, unlike actions, so one prefix serves every manager.
	 */
	static final String EXTRA = PKG + "PlaylistManager.extra.";
	static final String FILE = "test_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The load and cancel tests loop over these five, deriving each screen name by stripping
	 * _PlaylistManager.
	 */
	static final Class<?>[] MANAGERS = {Audio611797_PlaylistManager.class, Audio611807_PlaylistManager.class,
			Audio611817_PlaylistManager.class, Audio611818_PlaylistManager.class, Audio611819_PlaylistManager.class};

	/** Points the feed entry of the resource arrays at the test's server. */
	public static class TestManager extends Audio611797_PlaylistManager {
		/**
		 * host:port that replaces localhost:8765. It is static so the instance built by
		 * Robolectric sees the value the test set.
		 */
		static String host;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] values = base.getStringArray(id);
					for (int i = 0; i < values.length; i++) {
						// Only values containing localhost:8765 change; all other values, and
						// every non-array lookup, pass through from the base resources.
						values[i] = values[i].replace("localhost:8765", host);
					}
					return values;
				}
			};
		}
	}

	Context context;
	final List<Intent> received = new ArrayList<Intent>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String screen : new String[] {"Audio611797", "Audio611807", "Audio611817", "Audio611818", "Audio611819"}) {
			// Five result actions for each of five screens, 25 in all, so a broadcast from any
			// manager is caught.
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
			}
		}
		// The DEFAULT category is in the filter so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Clears the static loaded playlist so no test sees one left by an earlier test.
		Audio611797_PlaylistManager.setLoadedPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	static Intent intent(String action) {
		// These actions always name Audio611797's manager, so they suit only that manager or
		// TestManager.
		return new Intent(PKG + "Audio611797.PlaylistManager.action." + action);
	}

	static Playlist assetPlaylist() {
		return new Playlist.PlaylistBuilder("Audio611797/playlist_0", "Chimes")
				.addTracks(new String[] {"chime_low.wav", "chime_high.wav"}, new String[] {"Low", "High"},
						new String[] {"d1", "d2"}, new String[] {"asset", "asset"}).build();
	}

	static Intent expandIntent() {
		Intent expand = intent("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio611797_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio611797_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio611797_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio611797_track_types);
		expand.putExtra(EXTRA + "FILENAME", FILE);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	void savePlaylistFile() throws Exception {
		new Playlist.PlaylistFile(assetPlaylist()).save(context, FILE);
	}

	/** Runs one intent through a manager and returns the last broadcast it sent. */
	Intent run(Class<? extends IntentService> manager, Intent intent) {
		received.clear();
		// handleIntent runs onHandleIntent on the test thread, and the idle afterwards delivers
		// the local broadcasts it queued.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when nothing was broadcast; otherwise only the last broadcast is returned, though
		// received keeps all of them.
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	static String action(Intent broadcast) {
		// Last dotted segment, for example "…broadcast.PLAYLIST_SAVED" gives PLAYLIST_SAVED.
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void loadOfSavedPlaylistBroadcastsLoadedOnEveryManager() throws Exception {
		savePlaylistFile();
		for (Class<?> manager : MANAGERS) {
			String screen = manager.getSimpleName().replace("_PlaylistManager", "");
			Intent load = new Intent(PKG + screen + ".PlaylistManager.action.LOAD");
			load.putExtra(EXTRA + "FILENAME", FILE);
			Intent broadcast = run(manager.asSubclass(IntentService.class), load);
			// The screen name is the assertion message, so a failure names the manager.
			assertEquals(screen, PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", broadcast.getAction());
			assertEquals("Audio611797/playlist_0", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
		// After the loop, the shared static holds the file's playlist, and the base manager's
		// status reads FRESH.
		Playlist loaded = Audio611797_PlaylistManager.getLoadedPlaylist();
		assertTrue(loaded.hasSameOrder(assetPlaylist()));
		assertEquals("Audio611797/playlist_0", loaded.folder);
		assertEquals(PlaylistState.FRESH, Audio611797_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void cancelBeforeExpandIsReportedOnceOnEveryManager() throws Exception {
		savePlaylistFile();
		for (Class<?> manager : MANAGERS) {
			String prefix = PKG + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.action.";
			Intent load = new Intent(prefix + "LOAD");
			load.putExtra(EXTRA + "FILENAME", FILE);
			run(manager.asSubclass(IntentService.class), load);
			received.clear();
			// The controller only holds the EXPAND intent. CANCEL goes through onStartCommand
			// first, so the expand runs already cancelled and must report exactly once.
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.asSubclass(IntentService.class), new Intent(prefix + "EXPAND")).create();
			controller.get().onStartCommand(new Intent(prefix + "CANCEL"), 0, 1);
			controller.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(manager.getSimpleName(), 1, received.size());
			assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandReplacesFeedEntryWithItsTracksAndSaves() throws Exception {
		StandInServer server = new StandInServer(new File("stubs/www"), 0);
		server.start();
		try {
			TestManager.host = "127.0.0.1:" + server.getPort();
			// An empty playlist is loaded, and the expansion builds its tracks from the resource
			// arrays.
			Audio611797_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio611797/playlist_0", "Chimes").build());
			run(TestManager.class, expandIntent());
		} finally {
			server.stop();
		}
		// Two broadcasts in order: EXPANDED, then SAVED, because SAVE_AFTER_EXPANDING is true.
		assertEquals("PLAYLIST_EXPANDED", action(received.get(0)));
		assertEquals("PLAYLIST_SAVED", action(received.get(1)));
		Playlist expanded = Audio611797_PlaylistManager.getLoadedPlaylist();
		assertEquals("Audio611797/playlist_0", expanded.folder);
		// 4 tracks of the arrays and the 3 sound files the server's feed lists.
		assertEquals(7, expanded.size());
		int feedTrack = expanded.indexOfUri("http://" + TestManager.host + "/remote_2.wav");
		// Feed tracks come after the arrays' four entries, so the feed track's index is 4 or more.
		assertTrue(feedTrack >= 4);
		assertEquals(AudioItem.Type.REMOTE, expanded.getItem(feedTrack).type);
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.load(context, FILE);
		// Reading the saved file back gives the same order as the in-memory result, and the status
		// becomes SAVED.
		assertTrue(saved.getPlaylist(context).hasSameOrder(expanded));
		assertEquals(PlaylistState.SAVED, Audio611797_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void saveWritesLoadedPlaylistAndReportsErrors() throws Exception {
		Audio611797_PlaylistManager.setLoadedPlaylist(assetPlaylist());
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		assertEquals("PLAYLIST_SAVED", action(run(Audio611797_PlaylistManager.class, save)));
		assertTrue(context.getFileStreamPath(FILE).isFile());

		// A file name that cannot be written, and no playlist at all.
		assertTrue(context.getFileStreamPath("dir.json").mkdirs());
		save.putExtra(EXTRA + "FILENAME", "dir.json");
		Intent error = run(Audio611797_PlaylistManager.class, save);
		assertEquals("ERROR", action(error));
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		// With no loaded playlist, saving to a writable name still reports ERROR_SAVING.
		Audio611797_PlaylistManager.setLoadedPlaylist(null);
		save.putExtra(EXTRA + "FILENAME", FILE);
		assertEquals("ERROR_SAVING", run(Audio611797_PlaylistManager.class, save).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsRunningExpandAndWinsOverLoadedFile() throws Exception {
		// The feed server answers only after the cancel, while the expand waits for it.
		ServerSocket silent = new ServerSocket(0);
		// The expand's feed request goes to this socket, which accepts the connection but sends
		// nothing until the test writes.
		TestManager.host = "127.0.0.1:" + silent.getLocalPort();
		Audio611797_PlaylistManager.setLoadedPlaylist(assetPlaylist());
		final TestManager manager = Robolectric.buildIntentService(TestManager.class).create().get();
		final Intent expand = expandIntent();
		// onHandleIntent runs on its own thread so the test can accept the request and cancel
		// while the expand is blocked on the reply.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				manager.onHandleIntent(expand);
			}
		});
		received.clear();
		worker.start();
		// accept returns once the expand has connected, so the cancel that follows arrives
		// mid-request.
		Socket request = silent.accept();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		// A valid one-item RSS reply is sent after the cancel, so the cancel and not a failed
		// fetch decides the outcome.
		request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><item><title>t</title>"
				+ "<enclosure url=\"http://127.0.0.1/x.wav\"/></item></channel></rss>").getBytes("UTF-8"));
		request.close();
		// Waits at most 10 s for the expand to finish.
		worker.join(10000);
		silent.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR", action(received.get(0)));
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));

		// The same cancel turns a good load into CANCELLED_LOADING.
		savePlaylistFile();
		received.clear();
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", FILE);
		// Called directly on the same instance that took the cancel, with no new intent in
		// between; exactly one broadcast follows.
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(1, received.size());
	}

	@Test
	public void loadRejectsStaleFutureMissingAndBrokenFiles() throws Exception {
		savePlaylistFile();
		File file = context.getFileStreamPath(FILE);
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);

		// An hour past the one-day limit counts as stale.
		assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
		assertNotLoaded("STALE", load);
		// A modification time an hour in the future is also treated as stale, not as new.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000L));
		assertNotLoaded("STALE", load);
		// A max age of 0 takes a file of any age.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals("PLAYLIST_LOADED", action(run(Audio611797_PlaylistManager.class, load)));

		// Overwriting the file with invalid JSON gives ERROR_LOADING, and deleting it then gives
		// NOT_FOUND.
		FileOutputStream out = new FileOutputStream(file);
		out.write("{not json".getBytes("UTF-8"));
		out.close();
		assertNotLoaded("ERROR_LOADING", load);
		assertTrue(file.delete());
		assertNotLoaded("NOT_FOUND", load);
	}

	void assertNotLoaded(String status, Intent load) {
		Intent broadcast = run(Audio611797_PlaylistManager.class, load);
		assertEquals("PLAYLIST_NOT_LOADED", action(broadcast));
		assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	/** Runs what the screen started: its manager's intents through TestManager, others not at all. */
	List<String> settle() {
		List<String> actions = new ArrayList<String>();
		// Runs until three passes in a row start no manager intent. Handling one sets quiet to -1,
		// and the loop increment brings it back to 0.
		for (int quiet = 0; quiet < 3; quiet++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// Only Audio611797_PlaylistManager intents are handled, through TestManager so the
				// feed points at this test's server; services other screens started are dequeued
				// and dropped.
				if (started.getComponent().getClassName().equals(Audio611797_PlaylistManager.class.getName())) {
					actions.add(action(started));
					// Each started intent gets its own service, which is created, handles the
					// intent and is destroyed.
					Robolectric.buildIntentService(TestManager.class, started).create().handleIntent().destroy();
					shadowOf(Looper.getMainLooper()).idle();
					quiet = -1;
				}
			}
		}
		return actions;
	}

	@Test
	public void firstStartExpandsFeedIntoRowsAndRestartReloadsSavedFile() throws Exception {
		StandInServer server = new StandInServer(new File("stubs/www"), 0);
		server.start();
		try {
			TestManager.host = "127.0.0.1:" + server.getPort();
			new AppHost();
			ActivityController<Audio611797> controller = Robolectric.buildActivity(Audio611797.class).setup();
			// Screens other tests left running may answer the broadcasts too, so only this
			// screen's first step and what follows are checked.
			List<String> actions = settle();
			assertEquals("LOAD", actions.get(0));
			assertTrue(actions.contains("EXPAND"));
			RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			// Seven rows, as in the expand test, with the feed track remote_2 last at index 6.
			assertEquals(7, adapter.getItemCount());
			assertEquals("remote_2", adapter.getItem(6).title);
			// The first row's view shows "Low Chime", so rows are bound to views and not only
			// counted.
			assertEquals("Low Chime", ((TextView) list.getChildAt(0).findViewById(R.id.playlist_row_title)).getText().toString());

			controller.pause().stop();
			// Stopping the screen starts a SAVE on its manager.
			assertTrue(settle().contains("SAVE"));
			controller.restart().resume();
			// A fresh saved file is loaded, not expanded again.
			actions = settle();
			assertEquals("LOAD", actions.get(0));
			assertFalse(actions.contains("EXPAND"));
			assertEquals(7, ((PlaylistAdapter) list.getAdapter()).getItemCount());
			controller.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}
}
