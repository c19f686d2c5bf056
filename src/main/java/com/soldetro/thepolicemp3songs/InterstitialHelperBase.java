package com.soldetro.thepolicemp3songs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	private Runnable pendingAction;
	boolean enabled = true;

	/** whether the receiver should store the item of the next paused broadcast */
	static boolean awaitingPausedItem;
	/** item obtained from receiver */
	static AudioItem pausedItem;
	static boolean loading;
	/** application context */
	static Context appContext;
	private static AudioServiceReceiver audioReceiver;

	/**
	 * Registers at most once; further calls do nothing until unregisterStateReceiver clears the
	 * field.
	 */
	static void registerStateReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next register call creates a fresh
			// receiver.
			audioReceiver = null;
		}
	}

	/**
	 * Cleared after running, so a stored action runs at most once across show and the ad
	 * callbacks.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns {@link InterstitialState}
	 */
	protected abstract int currentState();

	/** -> {@link #onShown()} */
	protected abstract boolean tryShow(Activity activity);

	protected abstract void load();

	protected abstract boolean isLoaded();

	protected abstract boolean isAdReady(Activity activity);

	protected void onShown() {
		// override
	}

	public final boolean show(Activity activity, Runnable runnable) {
		pendingAction = runnable;
		// With nothing loaded the caller continues at once; the later runPendingAction calls then
		// find nothing to run.
		if (currentState() == InterstitialState.EMPTY) {
			runPendingAction();
			AdLoader.loadNext();
		}

		boolean showResult = isAdReady(activity) && tryShow(activity);
		// Without a ready ad that shows, or after a failed load, the caller continues now instead of
		// waiting for a close callback.
		if (!showResult || currentState() == InterstitialState.FAILED) {
			runPendingAction();
			AdLoader.loadNext();
		}
		return showResult;
	}

	protected final void onAdClosed() {
		if (currentState() == InterstitialState.CLOSED
				|| currentState() == InterstitialState.SHOWING) {
			runPendingAction();
		}
		AdLoader.loadNext();
	}

	/**
	 * A failure outside SHOWING leaves the pending action stored for a later callback.
	 */
	protected final void onAdFailed() {
		if (currentState() == InterstitialState.SHOWING) {
			runPendingAction();
		}
		AdLoader.loadNext();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives state changed broadcasts and stores the current item when playback
		 * is paused while it is awaited.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
			String stateExtra = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.STATE");
			// valueOf throws when the extra is missing or names no PlaybackState constant.
			switch (AudioService.PlaybackState.valueOf(stateExtra)) {
			case Paused:
				if (awaitingPausedItem) {
					pausedItem = intent.getParcelableExtra("com.soldetro.thepolicemp3songs.extra.CURRENT_ITEM");
					awaitingPausedItem = false;
				}
				break;
			default:
				break;
			}
		}
	}

}
