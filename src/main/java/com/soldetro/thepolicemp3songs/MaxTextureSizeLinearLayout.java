package com.soldetro.thepolicemp3songs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Sets {@link TextureLimits#maxHeight} and {@link TextureLimits#maxWidth} once from onDraw(Canvas)
 * and sets the layout to never draw from then on.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Draw once so onDraw can read the canvas limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Draw once so onDraw can read the canvas limits.
		setWillNotDraw(false);
	}

	/**
	 * setWillNotDraw(true) at the end turns drawing off, so the limits are read on the first draw
	 * only.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only hardware canvases report GPU texture limits, and these getters need API 14;
		// otherwise TextureLimits stays unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& canvas.isHardwareAccelerated()) {

			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// No further drawing needed
		setWillNotDraw(true);
	}
}
