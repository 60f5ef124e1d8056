/*
 * Drives the Audio611797 screen the way a user would and checks the views against the AudioService
 * behind them. launch() first makes every media source last 200 s, then opens the screen and hands
 * it the shared `shown` playlist. It then binds to the service so that `service` holds the same
 * instance the screen controls. Each test taps a row, button or menu item, lets the host settle,
 * and then compares what the service reports with the text and visibility of the controls.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The transport controls of Audio611797 as a user works them. The screen is given its playlist the
 * way its manager hands one over (the four tracks of its arrays that are not the feed), and every
 * track lasts 200 s in Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TransportTest {
	private AppHost host;
	private Activity screen;
	private AudioService service;
	private RecyclerView list;
	/**
	 * The last test reads this instance's current index after pressing next and prev, so it relies
	 * on the screen moving this very object rather than a copy.
	 */
	private Playlist shown = AudioServiceTest.playlist();

	@Before
	public void launch() throws Exception {
		// Every data source reports 200000 ms with no preparation delay, which is where the "3:20"
		// total comes from (200 s = 3 min 20 s).
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(200000, 0);
			}
		});
		host = new AppHost();
		screen = host.launch("Audio611797").get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The playlist is stored before the broadcast that announces it, and settle() gives the
		// screen time to react before the binding below.
		Audio611797_PlaylistManager.setLoadedPlaylist(shown);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.mivorio.dev890831.app1053869.Audio611797.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle(2000);
		// The same binding the screen uses gives the test the running service.
		screen.getApplicationContext().bindService(new Intent("com.mivorio.dev890831.app1053869.audio.action.START", null, screen, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Bind callbacks are posted to the main looper, so without this idle onServiceConnected
		// would not have run yet and `service` would still be null in every test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each helper settles for 2000 ms after acting, so the service call and the resulting UI
	 * update are done before the caller asserts.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle(2000);
	}

	private void tapRow(int position) throws Exception {
		// getChildAt counts laid-out children, not adapter positions; the two match only while the
		// list is unscrolled, which the tall h1600dp screen of the class config keeps true.
		list.getChildAt(position).performClick();
		host.settle(2000);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void rowTapPlaysTheTrackAndTheControlsFollow() throws Exception {
		// Row 1 is "High Chime"; both the service and the title view must name it, and the pause
		// button replaces play.
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("High Chime", service.getCurrentItem().title);
		assertEquals("High Chime", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
		tapRow(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// The current time must flip visibility within 500 ms while paused, whichever state it
		// started in, and must stay visible once playing again.
		boolean visible = shown(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(visible, shown(R.id.time_current));

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes row 0, "Low Chime", instead of moving to another track.
		assertEquals("Low Chime", service.getCurrentItem().title);
		assertTrue(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void stopButtonAndStopMenuItemStopPlayback() throws Exception {
		tapRow(0);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));

		tapRow(1);
		// This goes through the options menu, not click(), so it settles on its own before
		// checking.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle(2000);
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousChangeTheTrackAndTheTitle() throws Exception {
		tapRow(0);
		// From row 0 the order is Low Chime, High Chime, Remote Tone One; the third entry streams,
		// and going back to High Chime plays again.
		click(R.id.next);
		assertEquals("High Chime", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Remote Tone One", text(R.id.track_title));
		assertTrue(service.isStreaming());
		click(R.id.prev);
		assertEquals("High Chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		tapRow(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser is true, so this acts as a drag to 65000 ms, which is 65 s or "1:05"; comparing
		// whole seconds leaves room for the player moving on while the host settles.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.settle(2000);
		assertEquals(65, service.getCurrentPosition() / 1000);
		assertEquals("1:05", text(R.id.time_current));
		assertEquals(65, seekBar.getProgress() / 1000);
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenusAreKept() throws Exception {
		tapRow(0);
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev890831.app1053869.AudioActivity", Context.MODE_PRIVATE);
		// Each press moves the repeat mode along ONE_TRACK, ALL_TRACKS, OFF, and it is stored as
		// the enum name under REPEAT_MODE in the AudioActivity preferences.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// This is asserted with no settle, so the menu choice must take effect at once.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The playing track stays current in the shuffled order.
		assertEquals("Low Chime", service.getPlaylist().getCurrentItem().title);
		// onOptionsItemSelected is called directly, so this takes the same path as the menu
		// without a click.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {
		tapRow(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The playing track is the stream at row 2, so its URL follows the title.
		assertEquals("Listening to Remote Tone One http://localhost:8765/remote_1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		RoboMenuItem rowShare = new RoboMenuItem(1);
		rowShare.setGroupId(4);
		// The context item is expected to share High Chime, the track at row 1, whose text carries
		// no URL.
		screen.onContextItemSelected(rowShare);
		assertEquals("Listening to High Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void whileTheServicePlaysAnotherPlaylistPrevAndNextOnlyMoveTheShownList() throws Exception {
		Playlist other = AudioServiceTest.playlist();
		other.id = "other";
		service.setPlaylist(other);
		// The service is started on track 3, "Live Stream", of a second playlist that only differs
		// in id, with flags 0 and start id 1.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.mivorio.dev890831.app1053869.extra.TRACK_INDEX", 3), 0, 1);
		host.settle(2000);
		// With index -1, the first next lands on 0, so the steps below go -1, 0, 1, 0 while the
		// service stays on Live Stream and the title shows no_track.
		shown.setCurrentIndex(-1);

		click(R.id.next);
		assertEquals(0, shown.getCurrentIndex());
		click(R.id.next);
		assertEquals(1, shown.getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, shown.getCurrentIndex());
		assertEquals("Live Stream", service.getCurrentItem().title);
		assertEquals(other, service.getPlaylist());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}
}
