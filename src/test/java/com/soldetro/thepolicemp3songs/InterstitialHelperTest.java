/*
 * Checks the interstitial helpers through a scripted subclass whose ad state and readiness each
 * test sets by hand. The action passed to show must run exactly once, whether the ad is missing,
 * fails or closes. The static state receiver must register only once, and a failed unregister must
 * still let it register again. A single Runnable bumps a counter, so every assertion on the
 * counter counts runs of the action.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity and a counter
	 * starting at zero.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AtomicInteger runs = new AtomicInteger();
	private final Runnable action = new Runnable() {
		@Override
		public void run() {
			InterstitialHelperTest.this.runs.incrementAndGet();
		}
	};

	/** An interstitial whose ad state the test sets. */
	static class ScriptedInterstitial extends InterstitialHelperBase {
		/**
		 * Set by the test before calling show; currentState hands it to the base class as it is.
		 */
		int state;
		boolean ready;
		/**
		 * Counts calls to tryShow, so a test can check that the base class tried to show the ad
		 * exactly once.
		 */
		int shown;

		@Override
		protected int currentState() {
			return this.state;
		}

		@Override
		protected boolean tryShow(Activity activity) {
			this.shown++;
			return this.ready;
		}

		@Override
		protected void load() {
		}

		@Override
		protected boolean isLoaded() {
			return this.ready;
		}

		@Override
		protected boolean isAdReady(Activity activity) {
			return this.ready;
		}
	}

	@Test
	public void withoutAnAdTheActionRunsAtOnce() {
		assertTrue(!new InterstitialHelper().show(this.activity, this.action));
		assertEquals(1, this.runs.get());
	}

	@Test
	public void theActionRunsOnceAcrossShowAndTheAdCallbacks() {
		ScriptedInterstitial ad = new ScriptedInterstitial();
		ad.state = InterstitialState.FAILED;
		ad.ready = true;
		// With the state FAILED the action runs during show, and the later onAdClosed must not run
		// it a second time.
		ad.show(this.activity, this.action);
		assertEquals(1, this.runs.get());
		ad.onAdClosed();
		assertEquals(1, this.runs.get());

		ad.state = InterstitialState.SHOWING;
		ad.shown = 0;
		// With the state SHOWING, show returns true and calls tryShow once, and the action stays
		// pending instead of running.
		assertTrue(ad.show(this.activity, this.action));
		assertEquals(1, ad.shown);
		assertEquals(1, this.runs.get());
		ad.state = InterstitialState.CLOSED;
		// onAdFailed leaves the count at 1 here. The two onAdClosed calls together run the pending
		// action only once, so the count ends at 2.
		ad.onAdFailed();
		assertEquals(1, this.runs.get());
		ad.onAdClosed();
		ad.onAdClosed();
		assertEquals(2, this.runs.get());
	}

	@Test
	public void theStateReceiverIsRegisteredOnceAndClearedEvenWhenUnregisteringFails() {
		Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerStateReceiver(app);
		// Registering twice still leaves a single receiver for the state broadcast.
		InterstitialHelperBase.registerStateReceiver(app);
		Intent intent = new Intent("com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED");
		assertEquals(1, shadowOf(app).getReceiversForIntent(intent).size());

		Context failing = new ContextWrapper(app) {
			@Override
			public void unregisterReceiver(BroadcastReceiver receiver) {
				throw new IllegalArgumentException("Receiver not registered");
			}
		};
		// The wrapper throws from unregisterReceiver. A second receiver appearing after the next
		// register shows the helper dropped its registered mark anyway, while the first receiver
		// stays with the application.
		InterstitialHelperBase.unregisterStateReceiver(failing);
		InterstitialHelperBase.registerStateReceiver(app);
		assertEquals(2, shadowOf(app).getReceiversForIntent(intent).size());
		// Removes a receiver left on the application by this test.
		InterstitialHelperBase.unregisterStateReceiver(app);
	}
}
