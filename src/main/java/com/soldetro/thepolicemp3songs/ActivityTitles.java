package com.soldetro.thepolicemp3songs;

import android.content.Context;

/**
 * Activity titles by index into R.array.activity_000_classes: the entry "X" has its title in the
 * string resource "X_activity_title".
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The title of the class-list entry at index, or the app name when the index is -1, out of
	 * range, or the entry has no title.
	 */
	public static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
