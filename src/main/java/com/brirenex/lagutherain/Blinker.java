package com.brirenex.lagutherain;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper while started; used to blink the elapsed time
 * while paused.
 */
public class Blinker {

	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		stop();
		handler.postDelayed(loop, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
