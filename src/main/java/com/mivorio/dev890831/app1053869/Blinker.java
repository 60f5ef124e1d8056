package com.mivorio.dev890831.app1053869;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop().
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		// A second start restarts the ticks rather than running two chains.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
