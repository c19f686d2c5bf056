/*
 * Checks two rendering settings: the screen's root layout copies the GPU's maximum bitmap size
 * into TextureLimits only when drawn on a hardware-accelerated canvas, and Glide is built with the
 * ARGB_8888 decode format.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TextureAndGlideTest {

	/** A canvas that reports the limits of a GPU. */
	static class GpuCanvas extends Canvas {
		@Override
		public boolean isHardwareAccelerated() {
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			return 4096;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return 8192;
		}
	}

	@Test
	public void screenRootRecordsTextureLimitsOnItsFirstHardwareDraw() {
		// The root layout is the parent of the recycler view.
		MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) Host.launch().get().findViewById(R.id.recycler).getParent();
		// Seeding 2048 makes any later change visible.
		TextureLimits.maxWidth = 2048;
		TextureLimits.maxHeight = 2048;
		// A bitmap-backed canvas is not hardware accelerated, so the limits keep their seeded
		// values.
		root.onDraw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertEquals(2048, TextureLimits.maxWidth);
		assertTrue(root.willNotDraw());

		// Called directly, so onDraw still runs even though the view now reports willNotDraw.
		root.onDraw(new GpuCanvas());
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(8192, TextureLimits.maxHeight);
	}

	@Test
	public void glideBuildsItselfWithTheAppsDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The decode format is read by reflection from Glide's non-public field.
		Field field = Glide.class.getDeclaredField("decodeFormat");
		field.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
	}
}
