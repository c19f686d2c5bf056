package com.soldetro.thepolicemp3songs;

import java.util.Locale;

final class TimeFormatter {

	/** "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00. */
	static String format(final int millis) {
		final int seconds = Math.max(millis, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
