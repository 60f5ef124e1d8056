/*
 * Tests of the audio cache. AudioCacheService queues its downloads, saves and loads as service
 * intents; a test takes them from Robolectric's started-service queue with next, runs the matching
 * IntentService on the test thread, then idles the main looper so that results posted there
 * arrive. A local StandInServer serves the stub files. A LocalBroadcastManager receiver records
 * cache and progress broadcasts in order, so tests can check which arrived and in what sequence.
 * The last two tests launch the playlist screen through AppHost and drive its row menu.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix of the app's actions and extras, as in P + "AudioCache.action.SAVE_CACHE".
	 */
	private static final String P = "com.mivorio.dev890831.app1053869.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last dot-separated segment of each received action, in arrival order, such as "SAVED" or
	 * "PROGRESS".
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private StandInServer server;
	private StandInServer screenServer;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * URL of remote_1.wav on this test's server; some tests point it at another path or server
	 * before queueing.
	 */
	private String uri;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back.
		server = new StandInServer(new File("stubs/www"), 0);
		server.start();
		uri = "http://127.0.0.1:" + server.getPort() + "/remote_1.wav";
		// Services of earlier tests stay registered with the LocalBroadcastManager singleton.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Registers null for each cache file name the tests use, so no test finds a map an earlier
		// test left.
		for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio611797_cache.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		IntentFilter filter = new IntentFilter();
		// The receiver gets only these five cache broadcasts and the downloader's progress action.
		for (String action : new String[] {"SAVED", "CANCELLED", "DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(FileDownloader.ACTION_PROGRESS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so P + "AudioCache.broadcast.SAVED" is
				// recorded as "SAVED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		// Created but never started; tests call its methods directly or hand it intents through
		// startCommand.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCacheFile("audio_cache.dat");
	}

	@After
	public void tearDown() {
		server.stop();
		// screenServer exists only when a screen test started it.
		if (screenServer != null) {
			screenServer.stop();
		}
	}

	/**
	 * Drains the started-service queue until an intent for cls turns up. Intents for other
	 * services are taken off and dropped, and null means none for cls was queued.
	 */
	private Intent next(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	private void run(Class<? extends IntentService> cls) {
		// handleIntent runs the queued request synchronously; idle then delivers what the service
		// posted to the main looper, such as its broadcasts.
		Robolectric.buildIntentService(cls, next(cls)).create().handleIntent();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the looper each round so work
		// finished on other threads is delivered. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void download() {
		// True means a download request was queued; without a network, noNetworkQueuesNothing gets
		// false.
		assertTrue(service.downloadItem(uri));
		run(FileDownloader.class);
	}

	@Test
	public void downloadsTrackWithProgressThenDownloaded() throws Exception {
		download();
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		// indexOf gives -1 for a missing entry, which the 0 <= check rejects. So PROGRESS must
		// arrive, and its first occurrence must come before DOWNLOADED.
		assertTrue(0 <= broadcasts.indexOf("PROGRESS") && broadcasts.indexOf("PROGRESS") < broadcasts.indexOf("DOWNLOADED"));
		byte[] expected = Files.readAllBytes(new File("stubs/www/remote_1.wav").toPath());
		// AudioService plays from what the shared cache map says.
		AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(shared.isDownloaded(uri));
		// The file at the map's path holds exactly the served bytes.
		assertArrayEquals(expected, Files.readAllBytes(new File(shared.getPath(uri)).toPath()));
		assertEquals(expected.length, service.getItem(uri).size);
	}

	@Test
	public void cancelsRunningDownload() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		try (ServerSocket stalling = new ServerSocket(0)) {
			// Sends half the body, then waits for the cancel.
			new Thread(() -> {
				try (Socket socket = stalling.accept()) {
					// Reads the request once, unparsed, before answering.
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					// Content-Length says 2000 but only 1000 bytes go out before the wait, so the
					// download stays in DOWNLOADING.
					out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 2000\r\n\r\n".getBytes());
					out.write(new byte[1000]);
					out.flush();
					// Waits at most five seconds for the cancel, then sends the rest; a closed
					// socket throws and ends the thread.
					release.await(5, TimeUnit.SECONDS);
					out.write(new byte[1000]);
				} catch (Exception e) {
					// the client is gone
				}
			}).start();
			uri = "http://127.0.0.1:" + stalling.getLocalPort() + "/slow.wav";
			assertTrue(service.downloadItem(uri));
			// Started through startCommand rather than handleIntent, so the IntentService's worker
			// runs the download while the test goes on polling for progress.
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
			downloader.withIntent(next(FileDownloader.class)).startCommand(0, 1);
			waitFor(() -> broadcasts.contains("PROGRESS"));
			assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);

			// cancelDownload queues a second FileDownloader intent, taken from the queue below and
			// delivered to the running instance as start 2.
			service.cancelDownload(uri);
			downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
			downloader.destroy();
			// Only after the downloader is destroyed does the stalled server send the rest of the
			// body.
			release.countDown();
			// Removal of the temp file marks that the cancelled download has cleaned up.
			waitFor(() -> !new File(service.getItemTempPath(uri)).exists());
			assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void intentsDownloadDeleteSaveAndLoad() throws Exception {
		// A DOWNLOAD intent with the URL extra makes the service queue a FileDownloader request,
		// run here as download() would.
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
		run(FileDownloader.class);
		String path = service.getItemPath(uri);
		assertTrue(new File(path).exists());

		// SAVE_CACHE queues AudioCacheSaver, whose SAVED broadcast is checked next.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		run(AudioCacheSaver.class);
		assertTrue(broadcasts.contains("SAVED"));

		// A fresh service finds the entry in the file.
		controller.destroy();
		// Clears the registered map, so the fresh service can learn of the entry only from the
		// saved file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// LOAD_CACHE names the file; AudioCacheLoader reads it, and setCacheFile then selects the
		// loaded map.
		controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 1);
		run(AudioCacheLoader.class);
		service.setCacheFile("audio_cache.dat");
		assertTrue(service.isCached(uri));

		controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
		// DELETE runs without a queued helper, so waitFor polls until DELETED arrives. The entry
		// then stays in the map with status READY.
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
		assertTrue(service.downloadItem(uri));
		// The request is taken before switching files, so the download ends while the service
		// works on other.dat.
		Intent download = next(FileDownloader.class);
		service.setCacheFile("other.dat");
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		idle();
		// The item is absent from the current map. The queued AudioCacheUpdater writes it into
		// audio_cache.dat, which is read back from disk below.
		assertFalse(service.hasItem(uri));
		run(AudioCacheUpdater.class);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		AudioCacheMap saved = AudioCacheLoader.readMap(app, "audio_cache.dat");
		assertTrue(saved.isDownloaded(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
		assertTrue(new File(saved.getPath(uri)).exists());
	}

	@Test
	public void screenCacheFileIsMergedAndDeleted() throws Exception {
		// Capacity 10 and no removal listener.
		AudioCacheMap screenCache = new AudioCacheMap(10, null);
		screenCache.setStatus("http://example/a.wav", CacheItem.Status.CANCELLED);
		AudioCacheSaver.writeMap(app, "Audio611797_cache.dat", screenCache);
		// Drops any loader request queued earlier, so the run below handles only the merge.
		next(AudioCacheLoader.class);
		service.mergeCache("Audio611797_cache.dat");
		run(AudioCacheLoader.class);
		// The merged status lands in the main file's shared map.
		assertEquals(CacheItem.Status.CANCELLED, AudioCacheService.getCache("audio_cache.dat").getStatus("http://example/a.wav"));
		// After merging, the screen's cache file is deleted from app storage.
		waitFor(() -> !app.getFileStreamPath("Audio611797_cache.dat").exists());
		// Never asked for again.
		service.mergeCache("Audio611797_cache.dat");
		assertNull(next(AudioCacheLoader.class));
	}

	@Test
	public void evictsOldestEntryAndItsFile() throws Exception {
		List<String> removed = new ArrayList<>();
		// Capacity 2; the listener records each removed key, with " deleted" appended when its
		// file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + (deleted ? " deleted" : "")));
		new File(map.getDirectory()).mkdirs();
		String[] keys = {"http://h/1.wav", "http://h/2.wav", "http://h/3.wav"};
		// The third insertion exceeds capacity 2 and evicts keys[0], the oldest.
		for (String key : keys) {
			map.setFileName(key, map.makeFileName(key));
			Files.write(new File(map.getPath(key)).toPath(), new byte[] {1});
		}
		assertTrue(map.contains(keys[1]) && map.contains(keys[2]));
		assertFalse(map.contains(keys[0]));
		assertFalse(new File(map.getDirectory(), map.makeFileName(keys[0])).exists());
		// Exactly one removal, keys[0], and its file was deleted.
		assertEquals(List.of(keys[0] + " deleted"), removed);
	}

	@Test
	public void refusesUnacceptableMimeType() {
		// A page the downloader refuses by its MIME type; the download ends in ERROR and leaves no
		// file.
		uri = "http://127.0.0.1:" + server.getPort() + "/7.html";
		download();
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		assertTrue(broadcasts.contains("ERROR"));
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void olderCancelLeavesDownloadRunning() {
		assertTrue(service.downloadItem(uri));
		Intent request = next(FileDownloader.class);
		// The cancel below compares its own stamp with this one.
		long stamp = request.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
		// The download runs to completion first, so the item is DOWNLOADED before any cancel
		// arrives.
		downloader.handleIntent();
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		// Stamp one below the request's: the cancel does not apply, so there is no CANCELLED, no
		// ERROR, and the status stays DOWNLOADED.
		downloader.get().onStartCommand(cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, stamp - 1), 0, 2);
		// Passed on to the queue, the cancel is no download request.
		downloader.get().onHandleIntent(cancel);
		idle();
		assertFalse(broadcasts.contains("CANCELLED"));
		assertFalse(broadcasts.contains("ERROR"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		// An equal stamp does apply, and the status becomes CANCELLED even though the file was
		// already downloaded.
		downloader.get().onStartCommand(cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, stamp), 0, 3);
		idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		// A cancel without extras, as the downloader documents, cancels whatever runs.
		Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
	}

	@Test
	public void changeWhileSavingStaysUnsavedAndFirstFileKeepsEntries() throws Exception {
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		// The saver writes the map, then an entry changes before its SAVED broadcast arrives.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
		// Puts a gap between the map write and the change made next.
		Thread.sleep(5);
		service.setItemStatus(uri, CacheItem.Status.QUEUED);
		idle();
		assertTrue(broadcasts.contains("SAVED"));
		// With ONLY_IF_CHANGED, a saver is still queued, because the change after the write counts
		// as unsaved.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		assertNotNull(next(AudioCacheSaver.class));

		// Entries held before the first cache file is chosen move into its map.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemStatus(uri, CacheItem.Status.QUEUED);
		fresh.setCacheFile("other.dat");
		assertTrue(fresh.hasItem(uri));
	}

	@Test
	public void existingFileWithoutOverwriteIsNotFetched() throws Exception {
		download();
		String path = service.getItemPath(uri);
		// A one-byte file stands in for the download, so any refetch would show.
		Files.write(new File(path).toPath(), new byte[] {7});
		broadcasts.clear();
		// Queued again: served from the cache.
		assertTrue(service.queueDownload(uri, false, false, null));
		assertNull(next(FileDownloader.class));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Downloaded again, as the downloader is asked: the file is kept without a fetch.
		service.setItemFlag(uri, false);
		download();
		assertFalse(broadcasts.contains("PROGRESS"));
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void noNetworkQueuesNothing() {
		// No active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadItem(uri));
		assertNull(next(FileDownloader.class));
		assertFalse(NetworkUtils.isQueuedDownloadAllowed());
	}

	/** The row menu's cache entries (groups 11 to 19); the entry of group choose is chosen. */
	private static List<Integer> entries(Audio611797 screen, int row, int choose) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemMenu(menu, row);
		List<Integer> groups = new ArrayList<>();
		// An item of group choose is selected and not listed; groups below 11 are left out.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == choose) {
				screen.onContextItemSelected(item);
			} else if (item.getGroupId() >= 11) {
				groups.add(item.getGroupId());
			}
		}
		return groups;
	}

	/** The screen, with the server its track arrays name, once its list shows the playlist. */
	private ActivityController<Activity> launch(AppHost host) throws Exception {
		// The setUp service is destroyed, leaving AppHost's instance as the running cache service.
		this.controller.destroy();
		// Fixed port 8765 rather than a free one.
		screenServer = new StandInServer(new File("stubs/www"), 8765);
		screenServer.start();
		ActivityController<Activity> controller = host.launch("Audio611797");
		// Settles for up to 20 rounds of one second until the list has its adapter.
		for (int i = 0; i < 20 && ((Audio611797) controller.get()).recyclerView.getAdapter() == null; i++) {
			host.settle(1000);
		}
		return controller;
	}

	private AudioService audioService() {
		AudioService[] found = new AudioService[1];
		// Binds with the START action that AppHost registered. The binder is a ServiceBinder whose
		// serviceRef leads to the service.
		app.bindService(new Intent(P + "audio.action.START").setClass(app, AudioService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				found[0] = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling delivers onServiceConnected; found[0] stays null if it never runs.
		idle();
		return found[0];
	}

	@Test
	public void rowMenuDownloadsPlaysOfflineAndDeletes() throws Exception {
		// Every data source prepares with a 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppHost host = new AppHost();
		Audio611797 screen = (Audio611797) launch(host).get();
		int row = 2;
		uri = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(row).uri;
		// Before the download, row 2 offers only group 11 besides the chosen 12. Choosing 12
		// queues the download that settle runs next.
		assertEquals(List.of(11), entries(screen, row, 12));
		host.settle(5000);
		AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(shared.isDownloaded(uri));
		// The row is redrawn with the status the download left.
		TextView status = screen.recyclerView.getChildAt(row).findViewById(R.id.playlist_row_status);
		assertEquals(shared.get(uri).status.name(), status.getText().toString());
		// Once downloaded, the row offers group 18 besides the chosen 19, which deletes the file.
		assertEquals(List.of(18), entries(screen, row, 19));
		host.settle(5000);
		assertFalse(shared.isDownloaded(uri));
		assertFalse(new File(shared.getPath(uri)).exists());

		// Play offline: downloaded again, then the autoplay intent plays the file.
		entries(screen, row, 11);
		host.settle(5000);
		AudioService audio = audioService();
		assertEquals(uri, audio.getCurrentItem().uri);
		assertTrue(shared.isDownloaded(uri));
		// After the replay, groups 16, 17 and 19 are offered besides the chosen 18.
		assertEquals(List.of(16, 17, 19), entries(screen, row, 18));
		assertEquals(0, shared.get(uri).size);
		// Group 17 leaves the player Stopped.
		entries(screen, row, 17);
		host.settle(5000);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void syncResetsEntriesWhoseFilesAreGone() throws Exception {
		AppHost host = new AppHost();
		ActivityController<Activity> controller = launch(host);
		Audio611797 screen = (Audio611797) controller.get();
		PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
		AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");
		String present = adapter.getItem(0).uri;
		String gone = adapter.getItem(2).uri;
		// present gets a real file; gone is marked downloaded but has no file.
		new File(shared.getDirectory()).mkdirs();
		Files.write(new File(shared.getDirectory(), "present.wav").toPath(), new byte[] {1});
		shared.setFileName(present, "present.wav");
		shared.setStatus(present, CacheItem.Status.DOWNLOADED);
		shared.setFileName(gone, "gone.wav");
		shared.setDownloaded(gone, true);
		shared.setStatus(gone, CacheItem.Status.DOWNLOADED);

		// Stopping and restarting the screen triggers the sync, which settle lets finish.
		controller.stop().start();
		host.settle(5000);
		assertTrue(shared.isDownloaded(present));
		assertFalse(shared.isDownloaded(gone));
		// Row 0 is redrawn with the status of its entry, whose file still exists.
		TextView status = screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_row_status);
		assertEquals("DOWNLOADED", status.getText().toString());
	}
}
