/*
 * Checks how Playlist moves between tracks and how it shuffles, using a fresh three-track playlist
 * from threeTracks for each case. step sets the current index, calls next or previous, and reports
 * "moved:index", so one string shows both whether the call moved and where it ended. The shuffle
 * test shuffles until the order changes, then switches back to sequential and compares the result
 * against an unshuffled copy.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * A new playlist is built for every case so no index or order carries over; the repeat mode is
	 * written to the field after build.
	 */
	static Playlist threeTracks(Playlist.RepeatMode mode) {
		Playlist playlist = new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] {"a.wav", "b.wav", "c.wav"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
		playlist.repeatMode = mode;
		return playlist;
	}

	/** Runs next (n) or previous (p) from the given index and gives "result:index". */
	static String step(Playlist.RepeatMode mode, int from, String move, Playlist.PlaylistTrigger trigger) {
		Playlist playlist = threeTracks(mode);
		playlist.setCurrentIndex(from);
		// previous takes no trigger, so for "p" the trigger argument has no effect.
		boolean moved = "n".equals(move) ? playlist.next(trigger) : playlist.previous();
		return moved + ":" + playlist.getCurrentIndex();
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist.PlaylistTrigger manual = Playlist.PlaylistTrigger.MANUAL;
		Playlist.PlaylistTrigger auto = Playlist.PlaylistTrigger.AUTOMATIC;
		Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
		Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
		Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;

		// With OFF, next from the last index 2 and previous from 0 both return false and stay put;
		// from index -1 a manual next moves to 0.
		assertEquals("false:2", step(off, 2, "n", auto));
		assertEquals("false:0", step(off, 0, "p", manual));
		assertEquals("true:1", step(off, 0, "n", auto));
		assertEquals("true:0", step(off, -1, "n", manual));

		// With ONE_TRACK, an automatic next replays the same index and returns true, while a
		// manual next moves 1→2 but refuses at the last index 2.
		assertEquals("true:2", step(one, 2, "n", auto));
		assertEquals("true:1", step(one, 1, "n", auto));
		assertEquals("true:2", step(one, 1, "n", manual));
		assertEquals("false:2", step(one, 2, "n", manual));
		assertEquals("false:0", step(one, 0, "p", manual));

		// With ALL_TRACKS the ends wrap: next from 2 goes to 0 for either trigger, and previous
		// from 0 goes to 2.
		assertEquals("true:0", step(all, 2, "n", auto));
		assertEquals("true:0", step(all, 2, "n", manual));
		assertEquals("true:2", step(all, 0, "p", manual));
	}

	@Test
	public void shuffleKeepsCurrentTrackAndSequentialRestoresOrder() {
		Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
		Playlist original = threeTracks(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle can leave the order unchanged, so this retries up to 20 times and stops as
		// soon as the order differs.
		for (int i = 0; i < 20 && playlist.hasSameOrder(original); i++) {
			playlist.shuffle();
		}
		assertFalse(playlist.hasSameOrder(original));
		// The current item is still track B although its position may have moved.
		assertEquals("B", playlist.getCurrentItem().title);
		assertFalse(playlist.isEqualTo(original));

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.shuffle();
		assertTrue(playlist.hasSameOrder(original));
		assertEquals(1, playlist.getCurrentIndex());
		// Sequential mode puts B back at index 1, so the copy is moved to index 1 as well before
		// the two are compared as a whole.
		original.setCurrentIndex(1);
		assertTrue(playlist.isEqualTo(original));
	}
}
