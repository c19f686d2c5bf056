package com.soldetro.thepolicemp3songs;

/**
 * The states an interstitial ad reports through InterstitialHelperBase.currentState().
 */
final class InterstitialState {
	static final int EMPTY = 0;
	static final int FAILED = 1;
	static final int SHOWING = 2;
	static final int CLOSED = 3;

	private InterstitialState() {
	}
}
