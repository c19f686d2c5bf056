package com.soldetro.thepolicemp3songs;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: no ad is ever loaded, so the state stays EMPTY and
 * show() runs the caller's action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected int currentState() {
		return InterstitialState.EMPTY;
	}

	@Override
	protected boolean tryShow(Activity activity) {
		return false;
	}

	@Override
	protected void load() {
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean isAdReady(Activity activity) {
		return false;
	}
}
