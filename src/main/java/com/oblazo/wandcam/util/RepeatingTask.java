/*
 * Calls onTick repeatedly on the thread whose looper the Handler was created on. start runs the
 * first tick at once, then each tick reposts itself after intervalMs while running is true. stop
 * clears the flag and removes any pending post.
 */
package com.oblazo.wandcam.util;

import android.os.Handler;

public abstract class RepeatingTask {

	private Handler handler = new Handler();
	private int intervalMs;
	private boolean running = false;
	public int tickCount;

	public RepeatingTask(int frequency) {
		setFrequency(frequency);
		tickCount = 0;
	}

	// frequency in ticks per second
	void setFrequency(int frequency) {
		// This is integer division: 30 ticks per second gives 33 ms, 0 throws ArithmeticException,
		// and anything above 1000 gives 0 ms.
		intervalMs = 1000 / frequency;
	}

	Runnable tickRunnable = new Runnable() {
		  @Override
		  public void run() {

			  onTick();
			  tickCount++;
			  if (running) {
			    	handler.postDelayed(tickRunnable, intervalMs);
			  }
		  }
	};

	public abstract void onTick();

	public void start() {
		running = true;
		tickRunnable.run();
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tickRunnable);
	}
}
