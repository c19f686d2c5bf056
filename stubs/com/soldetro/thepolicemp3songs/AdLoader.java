package com.soldetro.thepolicemp3songs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner and interstitial loader. There is no ad network here, so
 * no ad is ever loaded: the banner area stays hidden and the calls do nothing.
 */
final class AdLoader {
	private AdLoader() {
	}

	static void load(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}

	static void loadNext() {
	}
}
