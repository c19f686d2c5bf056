/*
 * Opens the audio screen through Host. It checks the action bar title, then that the list has one
 * row per bundled track title, in the same order. It also checks that the controls, the play
 * button and the seek bar are shown.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void screenOpensWithTitleTrackListAndControls() {
		Audio246665 activity = Host.launch().get();

		assertEquals(activity.getString(R.string.Audio246665_activity_title), activity.getSupportActionBar().getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio246665_track_titles);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		// A RecyclerView creates no child rows until it is measured and laid out. The loop expects
		// every row to fit in the 480 by 800 box.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		assertNotNull(activity.findViewById(R.id.music_controls));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
	}
}
