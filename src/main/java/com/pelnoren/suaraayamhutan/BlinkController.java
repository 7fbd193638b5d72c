package com.pelnoren.suaraayamhutan;

import android.os.Handler;

/**
 * Runs an action every half second on the thread that built it, from start() until stop(). The screens
 * flip their elapsed-time view with it while playback is paused.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler();
	private final Runnable tick;

	public BlinkController(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/**
	 * Calling it again while running keeps one schedule.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
