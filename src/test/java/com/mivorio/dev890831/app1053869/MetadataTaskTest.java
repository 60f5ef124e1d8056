/*
 * Drives HtmlFetchTask and TrackInfoTask to completion under Robolectric and records what their
 * callbacks deliver. Each helper executes its task, blocks up to ten seconds on get, then idles
 * the main looper so callbacks posted there run before the assertions read the events list and the
 * resolved field. The HTML test reuses one server across three fetches, and the tag test registers
 * metadata and exceptions per data source with ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.mivorio.dev890831.app1053869.stubs.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** HtmlFetchTask's status codes and TrackInfoTask's tags. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Ordered log of callbacks, with each status report written as the URI, a space and the code,
	 * so the order of status and resolution can be asserted.
	 */
	private final List<String> events = new ArrayList<>();
	private DownloadResult resolved;

	private void fetch(String uri) throws Exception {
		HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
			@Override
			public void onResolved(DownloadResult result) {
				resolved = result;
				events.add("resolved");
			}

			@Override
			public void onStatus(String statusUri, int code) {
				events.add(statusUri + " " + code);
			}
		});
		task.execute(uri);
		task.get(10, TimeUnit.SECONDS);
		// get only waits for the background work; this idle runs the listener calls posted to the
		// main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void htmlFetchReportsStatusPagesAndWhyOthersFailed() throws Exception {
		StandInServer server = new StandInServer(folder.getRoot(), 0);
		server.start();
		String uri = "http://127.0.0.1:" + server.getPort() + "/live.wav";

		fetch(uri);
		assertEquals(List.of("resolved"), events);
		assertEquals(32, resolved.maxListeners);

		events.clear();
		// Once a 7.html file exists in the folder the server was given, the same URI reports -3
		// before resolving with null.
		Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body>1,2,3</body></html>".getBytes());
		fetch(uri);
		assertEquals(List.of(uri + " -3", "resolved"), events);
		assertNull(resolved);

		events.clear();
		// With the server stopped, the fetch reports -1 and then resolves with null.
		server.stop();
		fetch(uri);
		assertEquals(List.of(uri + " -1", "resolved"), events);
		assertNull(resolved);
	}

	private TrackInfo[] readTags(String uri) throws Exception {
		// Seeded with a non-null TrackInfo so that a later assertNull shows the callback ran and
		// delivered null, not that it never ran.
		final TrackInfo[] got = {new TrackInfo()};
		TrackInfoTask task = new TrackInfoTask(new InfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				got[0] = info;
			}
		});
		task.execute(uri);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	@Test
	public void trackInfoTaskReadsTagsAndGivesNullWithoutThem() throws Exception {
		DataSource tagged = DataSource.toDataSource("http://127.0.0.1/tagged.wav", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

		TrackInfo info = readTags("http://127.0.0.1/tagged.wav")[0];
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertNull(info.year);

		// No metadata is registered for this URI, and the callback receives null rather than an
		// empty TrackInfo.
		assertNull(readTags("http://127.0.0.1/untagged.wav")[0]);

		// A retriever exception for the data source also ends in a null callback instead of
		// escaping the task.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/broken.wav", new HashMap<>()),
				new IllegalArgumentException("unreadable"));
		assertNull(readTags("http://127.0.0.1/broken.wav")[0]);
	}
}
