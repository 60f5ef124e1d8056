/*
 * Tests of AudioService driven through onStartCommand with PLAY, PAUSE and STOP intents built from
 * P. A receiver records every state, position, text, track and error broadcast; states lists the
 * STATE extras in order, and last finds the latest broadcast of one action. Each data source
 * handed to MediaPlayer is recorded in sources, so tests check which source was chosen (an asset
 * offset, a URL or a cache file) and how many prepares happened. Other tests cover repeat modes,
 * prepare retries, loading another playlist for a PLAY, and audio focus.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioService driven by its intents, with Robolectric's MediaPlayer as the host: every data
 * source prepares at once and lasts one second unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String P = "com.mivorio.dev890831.app1053869.";
	static final String REMOTE = "http://localhost:8765/remote_1.wav";
	static final String LIVE = "http://localhost:8765/live.wav";

	private AudioService service;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Data sources in the order the player was given them; the size counts prepares.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();

	@Before
	public void setUp() {
		// Screens of earlier test classes stay registered with the LocalBroadcastManager singleton.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every prepare passes through here, so each one is recorded.
				sources.add(source);
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// Created but not started; commands reach it through onStartCommand.
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the service's context after the singleton reset, so only this test's
		// broadcasts are recorded.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Four tracks, one of each kind: two assets, a remote track and a live stream, at indexes 0 to
	 * 3.
	 */
	static Playlist playlist() {
		return new Playlist.PlaylistBuilder("Audio611797/playlist_0", "Test").addTracks(
				new String[] {"chime_low.wav", "chime_high.wav", REMOTE, LIVE},
				new String[] {"Low Chime", "High Chime", "Remote Tone One", "Live Stream"},
				new String[] {"", "", "", ""},
				new String[] {"asset", "asset", "remote", "live"}).build();
	}

	private void command(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action);
		// index -2 leaves the extra out; PAUSE and STOP go without it.
		if (index != -2) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// Every command uses start id 1; idle then delivers the broadcasts the service posts.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * The latest broadcast of that action, or null if none arrived.
	 */
	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((P + "broadcast." + name).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsAnAssetTrackAndTellsTheScreens() throws IOException {
		// An asset's data source is named by its offset in the app's package, which tells the files apart.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		// Opens the same asset to read its start offset, which must match the first data source.
		AssetFileDescriptor expected = service.getAssets().openFd("Audio611797/playlist_0/chime_high.wav");
		expected.close();
		Playlist list = playlist();
		service.setPlaylist(list);
		command("PLAY", 1);
		// Restores the default file descriptor naming for later tests.
		DataSource.reset();

		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("High Chime", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals("High Chime", service.getCurrentItem().title);
		assertEquals(DataSource.toDataSource("asset@" + expected.getStartOffset()), sources.get(0));
		assertFalse(service.isStreaming());
		assertEquals(1, list.getCurrentIndex());
		// The playlist's playerState follows the service's state.
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(1000, service.getDuration());
	}

	@Test
	public void pauseTogglesAndStopResets() {
		service.setPlaylist(playlist());
		command("PLAY", 0);
		command("PAUSE", -2);
		assertTrue(service.isPaused());
		command("PAUSE", -2);
		assertTrue(service.isPlaying());
		command("PAUSE", -2);
		// PLAY of the paused track resumes it rather than preparing it again.
		command("PLAY", 0);
		assertTrue(service.isPlaying());
		// Still one source: resuming did not prepare the track again.
		assertEquals(1, sources.size());
		command("STOP", -2);
		assertTrue(service.isStopped());
		// STOP resets the position to -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("[Preparing, Playing, Paused, Playing, Paused, Playing, Stopped]", states().toString());
	}

	@Test
	public void remoteTracksPlayFromTheCacheFileOnceDownloaded() {
		Playlist list = playlist();
		service.setPlaylist(list);
		command("PLAY", 2);
		// Not cached, so the remote URL itself is streamed.
		assertEquals(DataSource.toDataSource(REMOTE), sources.get(0));
		assertTrue(service.isStreaming());

		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFileName(REMOTE, "remote_1.wav");
		cache.setDownloaded(REMOTE, true);
		// Registers a map saying the remote file is downloaded; finally clears it for later tests.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			command("STOP", -2);
			command("PLAY", 2);
			// The second prepare uses the cache file's path instead of the URL.
			assertEquals(DataSource.toDataSource(cache.getPath(REMOTE)), sources.get(1));
			assertFalse(service.isStreaming());
			// A live track is always the stream at its URL.
			command("PLAY", 3);
			assertEquals(DataSource.toDataSource(LIVE), sources.get(2));
			assertTrue(service.isStreaming());
		}
		finally {
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		Playlist list = playlist();
		service.setPlaylist(list);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command("PLAY", 3);
		// 1100 ms passes the one-second track end. With ONE_TRACK, index 3 stays current and is
		// prepared a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(3, list.getCurrentIndex());
		assertEquals(2, sources.size());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track, index 3, wraps to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command("PLAY", 3);
		// With OFF, the end of the track stops playback and leaves index 3 current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
		assertEquals(3, list.getCurrentIndex());
	}

	@Test
	public void aTrackThatWillNotPrepareIsRetriedThenReported() {
		// Every prepare of REMOTE fails with this exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
		service.setPlaylist(playlist());
		// Resets the counter, so the count below is one first try plus MAX_RETRIES retries.
		service.retryCount = 0;
		command("PLAY", 2);

		assertEquals(1 + AudioService.MAX_RETRIES, countOf(states(), "Preparing"));
		assertTrue(service.isStopped());
		// The message is the string resource formatted with the track's title.
		assertEquals(service.getString(R.string.unable_to_play_track, "Remote Tone One"),
				last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
		service.setPlaylist(playlist());
		Playlist saved = new Playlist.PlaylistBuilder("Audio611807/playlist_0", "Other").addTracks(
				new String[] {"bell_a.wav", "bell_b.wav"}, new String[] {"Bell A", "Bell B"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build();
		new Playlist.PlaylistFile(saved).save(service, "other.json");

		// The row menu's play of a downloaded track, as the cache service sends it on.
		Intent play = new Intent(P + "audio.action.PLAY");
		play.putExtra(P + "extra.TRACK_INDEX", 0);
		// The PLAY names a playlist other than the current one, together with a pending intent
		// that loads its saved file.
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio611807/playlist_0");
		play.putExtra(P + "extra.TITLE", "Bell B");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1,
				Audio611797_PlaylistManager.createLoadIntent(service, "other.json"), 0));
		service.onStartCommand(play, 0, 1);
		idle();
		// The service waits stopped until that playlist arrives.
		assertTrue(service.isStopped());

		// Another playlist arriving is not the one asked for.
		AudioService.playlistLoaded(playlist());
		idle();
		assertTrue(service.isStopped());

		// The pending intent started the manager's load request; running it loads other.json and
		// hands it to the service.
		Intent load = shadowOf(service.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Audio611797_PlaylistManager.class, load).create().handleIntent();
		idle();
		assertEquals("Audio611807/playlist_0", service.getPlaylist().id);
		// Index 0 is "Bell A" in the loaded copy, so the track is found by its title.
		assertEquals("Bell B", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayWaitingForAnExpandedPlaylistAsksForItsSavedFileAgain() throws Exception {
		Intent play = new Intent(P + "audio.action.PLAY");
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio611807/playlist_0");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 2,
				Audio611797_PlaylistManager.createLoadIntent(service, "expanded.json"), 0));
		service.onStartCommand(play, 0, 1);
		// The PLAY for an unknown playlist starts its load request at once.
		Intent load = shadowOf(service.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Audio611797_PlaylistManager.class, load).create().handleIntent();

		// The manager hands over the playlist as it was before the expand: nothing to play yet.
		AudioService.playlistExpanded(new Playlist.PlaylistBuilder("Audio611807/playlist_0", "Other").build());
		idle();
		assertTrue(service.isStopped());
		Playlist expanded = new Playlist.PlaylistBuilder("Audio611807/playlist_0", "Other").addTracks(
				new String[] {"bell_a.wav", "bell_b.wav"}, new String[] {"Bell A", "Bell B"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build();
		new Playlist.PlaylistFile(expanded).save(service, "expanded.json");

		// A second load request is queued: the service asked for the saved file again after the
		// empty playlist.
		load = shadowOf(service.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Audio611797_PlaylistManager.class, load).create().handleIntent();
		idle();
		assertEquals("Bell B", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void audioFocusLostForAWhileResumesWhenRegained() {
		service.setPlaylist(playlist());
		command("PLAY", 0);
		// A transient loss pauses playback, and regaining focus resumes it.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// A command from the user clears autoResume, so regained focus leaves it paused.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.setAutoResume(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	/**
	 * Number of entries equal to value.
	 */
	private static int countOf(List<String> list, String value) {
		int count = 0;
		for (String s : list) {
			if (s.equals(value)) {
				count++;
			}
		}
		return count;
	}
}
