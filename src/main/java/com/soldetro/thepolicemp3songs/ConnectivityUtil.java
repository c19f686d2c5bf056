package com.soldetro.thepolicemp3songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {

	/**
	 * True when the device's active network is a connected Wi-Fi network. Callers pass no
	 * Context, so the running application is taken from ActivityThread; if it cannot be reached
	 * the answer is false.
	 */
	static boolean isWifiConnected() {
		final Context context;
		try {
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (final ReflectiveOperationException e) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}

}
