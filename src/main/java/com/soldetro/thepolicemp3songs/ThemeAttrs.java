package com.soldetro.thepolicemp3songs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the given theme overlay applied on top. */
	static Resources.Theme getTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/** The colour half way between the theme's secondary text colour and the given colour. */
	static int blend(Resources.Theme theme, int color) {
		int other = getColor(theme, android.R.attr.textColorSecondary);
		return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
				(Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
	}

	static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr);
	}

	private static int getColor(Resources.Theme theme, int attr) {
		TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}
}
