package com.soldetro.thepolicemp3songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a toggle on the main thread. Callers post toggleRunnable and set scheduled; each run
 * posts the next one until they clear scheduled and remove the callback.
 */
final class BlinkController {
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable toggleRunnable;
	final long delayMillis = 500L;
	boolean scheduled;

	BlinkController(final Runnable toggle) {
		this.toggleRunnable = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				if (BlinkController.this.scheduled) {
					BlinkController.this.handler.postDelayed(this, BlinkController.this.delayMillis);
				}
			}
		};
	}
}
