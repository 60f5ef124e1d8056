/*
 * Tests Audio611797's track-info row menu: a progress dialog while a MetadataTask looks the track
 * up, then the track-info dialog. setUp serves a copy of live.wav from a temporary folder on a
 * free port, launches the screen and replaces its playlist with four rows (asset, missing asset,
 * remote, live) by broadcasting PLAYLIST_LOADED. trackInfo selects menu group 6 with the row
 * position as item id, waits for the task and idles so the result dialog shows. A 7.html written
 * into the served folder takes the place of the live stream's status page.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev890831.app1053869.stubs.StandInServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The row menu's track info on Audio611797: the progress dialog, then the track-info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Row positions in the playlist that setUp builds.
	 */
	private static final int ASSET = 0, MISSING_ASSET = 1, REMOTE = 2, LIVE = 3;
	/**
	 * Dialog texts join their lines with the platform line separator.
	 */
	private static final String NL = System.lineSeparator();

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	private String base;
	private ActivityController<Activity> controller;
	private Audio611797 activity;

	@Before
	public void setUp() throws Exception {
		Files.copy(new File("stubs/www/live.wav").toPath(), new File(folder.getRoot(), "live.wav").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Port 0 picks a free port; base is built from it so the remote and live URLs reach this
		// server.
		server = new StandInServer(folder.getRoot(), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getPort() + "/";
		controller = new AppHost().launch("Audio611797");
		activity = (Audio611797) controller.get();
		Playlist playlist = new Playlist.PlaylistBuilder("Audio611797/playlist_0", "Track info").addTracks(
				new String[] {"chime_low.wav", "missing.wav", base + "remote_1.wav", base + "live.wav"},
				new String[] {"Low Chime", "Missing", "Remote", "Live"},
				new String[] {"Low desc", "", "Remote desc", "Live desc"},
				new String[] {"asset", "asset", "remote", "live"}).build();
		Audio611797_PlaylistManager.setLoadedPlaylist(playlist);
		// The replaced playlist is announced through a broadcast, and idle delivers it so the
		// screen shows these rows.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent(Audio611797_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
		DataSource.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Row menu "track info" on a row, then waits for the task it starts. Robolectric prepares a
	 * managed dialog only when it creates it, so a test reads one track-info dialog per activity.
	 */
	private Dialog trackInfo(int position) throws Exception {
		activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "Track info"));
		MetadataTask task = activity.metadataTask;
		// There is no task when the screen answers without a lookup, as when lastBadHtml matches
		// the stream.
		if (task != null) {
			// Waits at most 10 seconds for the background lookup; idle then runs its result on the
			// main looper.
			task.get(10, TimeUnit.SECONDS);
		}
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void assertShown(Dialog dialog, boolean shown, int... ids) {
		for (int id : ids) {
			assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
		}
	}

	private void playLive() throws Exception {
		try (InputStream in = new URL(base + "live.wav").openStream()) {
			// Reads the stream to its end so the request completes before the lookup runs.
			while (in.read() >= 0) {
			}
		}
	}

	/**
	 * Expected stats in dialog order: status, current and unique listeners, peak, max, bitrate.
	 */
	private String stats(boolean online, int listeners, int unique, int peak, int max, int bitrate) {
		return activity.getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
				+ activity.getString(R.string.metadata_current_listeners, listeners, unique) + NL
				+ activity.getString(R.string.metadata_peak_listeners, peak) + NL
				+ activity.getString(R.string.metadata_max_listeners, max) + NL
				+ activity.getString(R.string.metadata_bitrate, bitrate);
	}

	@Test
	public void liveStreamShowsSongTitleStatsAndDescription() throws Exception {
		playLive();
		Dialog dialog = trackInfo(LIVE);
		assertTrue(dialog.isShowing());
		// The title text is the row title, a blank line, then the song title from the status page.
		assertEquals("Live" + NL + NL + "live", text(dialog, R.id.title_text));
		assertEquals(stats(true, 1, 1, 1, 32, 64), text(dialog, R.id.shoutcast_text));
		assertEquals("Live desc", text(dialog, R.id.description_text));
		// A live stream shows no artist, album or year headings.
		assertShown(dialog, false, R.id.artist_heading, R.id.album_heading, R.id.year_heading);
		// Once the dialog is shown, the task and the pending item are both cleared.
		assertNull(activity.metadataTask);
		assertNull(activity.pendingItem);
	}

	@Test
	public void assetTrackShowsItsEmbeddedTitle() throws Exception {
		// Every asset descriptor is keyed as "asset fd", so the retriever returns the title
		// registered under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset fd");
		ShadowMediaMetadataRetriever.addMetadata("asset fd", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Song");
		Dialog dialog = trackInfo(ASSET);
		assertEquals("Low Chime" + NL + NL + "Low Song", text(dialog, R.id.title_text));
		assertEquals("Low desc", text(dialog, R.id.description_text));
	}

	@Test
	public void remoteTrackShowsItsEmbeddedTitle() throws Exception {
		// The key is built from the URL with empty headers, matching how the retriever is given
		// the remote source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "remote_1.wav", new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
		Dialog dialog = trackInfo(REMOTE);
		assertEquals("Remote" + NL + NL + "Remote Song", text(dialog, R.id.title_text));
		assertEquals("Remote desc", text(dialog, R.id.description_text));
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleOnlyAndHidesEmptySections() throws Exception {
		// missing.wav cannot be opened and its description is empty, so only the title shows and
		// every other section is gone.
		Dialog dialog = trackInfo(MISSING_ASSET);
		assertTrue(dialog.isShowing());
		assertEquals("Missing", text(dialog, R.id.title_text));
		assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
				R.id.description_heading, R.id.description_text, R.id.artist_text, R.id.album_text, R.id.year_text);
	}

	@Test
	public void cancellingProgressDialogDropsTheLookup() throws Exception {
		playLive();
		// The fetch waits here until the user has cancelled.
		List<Runnable> background = new ArrayList<>();
		// Background work is queued instead of run, so the cancel happens before any fetch.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		activity.onContextItemSelected(new RoboMenu(activity).add(6, LIVE, 0, "Track info"));
		Dialog progress = ShadowDialog.getLatestDialog();
		MetadataTask task = activity.metadataTask;
		progress.cancel();
		idle();
		assertTrue(task.isCancelled());
		assertNull(activity.metadataTask);
		assertNull(activity.pendingItem);
		// The queued fetch runs only after the cancel and must open no new dialog.
		background.forEach(Runnable::run);
		idle();
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void streamThatFailedBeforeOpensWithoutAFetch() throws Exception {
		playLive();
		// When lastBadHtml equals this stream's URL, the screen skips the lookup and opens the
		// dialog straight away.
		activity.lastBadHtml = base + "live.wav";
		activity.onContextItemSelected(new RoboMenu(activity).add(6, LIVE, 0, "Track info"));
		assertNull(activity.metadataTask);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live", text(dialog, R.id.title_text));
		assertShown(dialog, false, R.id.shoutcast_text);
		assertEquals("Live desc", text(dialog, R.id.description_text));
	}

	@Test
	public void dialogSurvivesRotation() throws Exception {
		playLive();
		trackInfo(LIVE);
		// After recreate the dialog must still show the same three texts.
		controller.recreate();
		idle();
		activity = (Audio611797) controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live" + NL + NL + "live", text(dialog, R.id.title_text));
		assertEquals(stats(true, 1, 1, 1, 32, 64), text(dialog, R.id.shoutcast_text));
		assertEquals("Live desc", text(dialog, R.id.description_text));
	}

	@Test
	public void malformedOrUnreachableStatusPageGivesTitleOnly() throws Exception {
		// A status page with no values leaves the dialog with the title alone.
		Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body>No status here</body></html>".getBytes());
		Dialog dialog = trackInfo(LIVE);
		assertEquals("Live", text(dialog, R.id.title_text));
		assertShown(dialog, false, R.id.shoutcast_text);

		// Stopping the server makes the lookup fail; the title is cleared first so the assert
		// proves this lookup set it again.
		server.stop();
		activity.trackInfoTitle = null;
		trackInfo(LIVE);
		assertEquals("Live", activity.trackInfoTitle);
		assertEquals("", activity.trackInfoShoutcast);
	}

	@Test
	public void songTitleKeepsItsCommas() throws Exception {
		// Values from "4,0,9,50,3,128": 4 listeners, 0 means offline, peak 9, max 50, 3 unique,
		// bitrate 128; everything after the sixth comma is the song title, commas kept.
		Files.write(new File(folder.getRoot(), "7.html").toPath(),
				"<html><body>4,0,9,50,3,128,Band, The - Song, Part 2</body></html>".getBytes());
		Dialog dialog = trackInfo(LIVE);
		assertEquals("Live" + NL + NL + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
		assertEquals(stats(false, 4, 3, 9, 50, 128), text(dialog, R.id.shoutcast_text));
	}
}
