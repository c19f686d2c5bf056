/*
 * Drives the audio screen against the real AudioService while Robolectric's media player shadow
 * simulates playback. setUp gives durations to three sources: a bundled asset of 4000 ms, a remote
 * track of 205000 ms and a live stream of 60000 ms. It then launches the screen through Host.
 * After each UI action, Host.runServices delivers the started intents to the service before any
 * assertion. elapse moves the main looper's clock so timers, blinking and track completion can
 * happen.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.soldetro.thepolicemp3songs.Playlist.RepeatMode;
import com.soldetro.thepolicemp3songs.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String REMOTE = "https://audio.example.com/tracks/track_two.mp3";
	private static final String LIVE = "http://stream.example.com:8000/live";

	private Audio246665 activity;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// The service hands the player the asset's descriptor and offset in the resource apk:
		// name that data source by the offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track_one.mp3");
		// The key is built from the asset's real start offset, so it equals what the transform
		// above yields when the service passes that descriptor.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(4000, 0));
		afd.close();
		// 205000 ms reads as 3:25 on the total-time label. The live source gets 60000 ms, so the
		// completion tests finish after one minute of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(205000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(60000, 0));
		// Host.launch clears the playlist manager's current playlist and binds fresh services, so
		// each test starts from a newly expanded list.
		this.activity = Host.launch().get();
		this.service = Host.service(AudioService.class);
	}

	private void click(int id) {
		this.activity.findViewById(id).performClick();
		// Delivers the intents the click started, and any that the services start in turn, before
		// the caller asserts.
		Host.runServices();
	}

	private void menu(int id) {
		this.activity.onOptionsItemSelected(new RoboMenuItem(id));
		Host.runServices();
	}

	/**
	 * The item's group chooses the command and its id carries the playlist position.
	 */
	private void context(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
		Host.runServices();
	}

	private String text(int id) {
		return ((TextView) this.activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return this.activity.findViewById(id).getVisibility();
	}

	/**
	 * Advances only the main looper's clock; work posted to background loopers does not run here.
	 */
	private static void elapse(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tappedRowPlaysAndTheControlsDriveTheService() {
		RecyclerView recycler = this.activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		// Row 1 is Track Two, the remote source, which is why the total reads 3:25.
		recycler.getChildAt(1).performClick();
		Host.runServices();
		assertTrue(this.service.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals("3:25", text(R.id.time_total));

		// Dragging the seek bar seeks the service.
		SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 61000 ms reads as 1:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		Host.idle();
		assertEquals(61000, this.service.getPosition());
		assertEquals("1:01", text(R.id.time_current));

		// Paused, the current time blinks every 500 ms.
		click(R.id.pause);
		assertTrue(this.service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// Two half-second steps catch the label in each phase of one blink.
		elapse(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// Play resumes the paused track where it was.
		click(R.id.play);
		assertTrue(this.service.isPlaying());
		// The test checks at least 61000 rather than an exact value, since playing may already
		// have moved the position on.
		assertTrue(this.service.getPosition() >= 61000);

		// Next from Track Two reaches Live Radio, the streaming source; prev then returns to Track
		// Two.
		click(R.id.next);
		assertEquals("Live Radio", text(R.id.track_title));
		assertTrue(this.service.isStreaming());
		click(R.id.prev);
		assertEquals("Track Two", this.service.getTrackTitle());

		menu(R.id.stop);
		assertTrue(this.service.isStopped());
		// A stopped service reports position -1, and the screen clears the track title.
		assertEquals(-1, this.service.getPosition());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void withAnotherPlaylistInTheServiceNextAndPreviousMoveTheListCursor() {
		// own is the service's playlist from launch. Once the service holds another playlist, the
		// buttons move own's cursor without playing. Next lands on 0, and prev from 0 lands on 2,
		// so prev wraps to the last of the three items.
		Playlist own = this.service.getPlaylist();
		Playlist other = new Playlist();
		other.id = "other";
		this.service.setPlaylist(other);
		click(R.id.next);
		assertEquals(0, own.getCurrentIndex());
		click(R.id.prev);
		assertEquals(2, own.getCurrentIndex());
		assertSame(other, this.service.getPlaylist());
		assertTrue(this.service.isStopped());
	}

	@Test
	public void modeButtonsAndMenuItemsStoreTheModeAndTheServiceFollows() {
		SharedPreferences settings = this.activity.getSharedPreferences("com.soldetro.thepolicemp3songs.AudioActivity", 0);
		// Each tap moves the repeat mode one step: the first gives ONE_TRACK and the second
		// ALL_TRACKS. The stored preference follows the mode.
		click(R.id.indicator_repeat);
		assertEquals(RepeatMode.ONE_TRACK, this.service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals(ShuffleMode.SHUFFLE, this.service.getShuffleMode());
		// Shuffling builds an order with one entry per playlist item.
		assertEquals(3, this.service.getPlaylist().shuffleOrder.size());

		// The submenus check the stored modes.
		Menu options = new MenuBuilder(this.activity);
		this.activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		this.activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());

		// The off items write to the same preference keys that the indicator buttons use.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", settings.getString("REPEAT_MODE", null));
		assertEquals(ShuffleMode.SEQUENTIAL, this.service.getShuffleMode());
		assertEquals(RepeatMode.OFF, this.service.getRepeatMode());
	}

	@Test
	public void completedTrackAdvancesByTheRepeatMode() {
		Playlist playlist = this.service.getPlaylist();
		// OFF: the last track ends playback.
		this.activity.onPlaylistItemClick(2);
		Host.runServices();
		elapse(60000);
		assertTrue(this.service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS: past the last track the list wraps to the first (a bundled asset).
		this.service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Wrapping lands on Track One, the 4000 ms asset.
		this.activity.onPlaylistItemClick(2);
		Host.runServices();
		elapse(60000);
		assertTrue(this.service.isPlaying());
		assertEquals("Track One", text(R.id.track_title));

		// ONE_TRACK: the track plays again from the start.
		this.service.setRepeatMode(RepeatMode.ONE_TRACK);
		// 4000 ms is Track One's full length, so it completes once. ONE_TRACK then restarts it at
		// index 0, near position 0.
		elapse(4000);
		assertTrue(this.service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(this.service.getPosition() < 1000);
	}

	@Test
	public void playerErrorStopsAndShowsTheMessage() {
		MediaInfo failing = new MediaInfo(60000, 0);
		// An error with what 1 and extra 0 is scheduled 1000 ms into the live source, so
		// elapse(1000) reaches it.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), failing);
		this.activity.onPlaylistItemClick(2);
		Host.runServices();
		elapse(1000);
		assertTrue(this.service.isStopped());
		assertEquals(this.activity.getString(R.string.error_playing_track), text(R.id.track_title));
	}

	@Test
	public void contextMenuPlaysGoesToPausesAndStopsByPosition() {
		// The interstitial helper's receiver keeps the item of the Paused broadcast it awaits.
		InterstitialHelperBase.registerStateReceiver(this.activity);
		// Static flag: the receiver stores the item from the Paused broadcast and clears the flag.
		InterstitialHelperBase.awaitingPausedItem = true;
		try {
			// Group 14 plays position 1; group 16 then pauses it.
			context(14, 1);
			assertTrue(this.service.isPlaying());
			context(16, 1);
			assertTrue(this.service.isPaused());
			assertEquals("Track Two", InterstitialHelperBase.pausedItem.title);
			assertFalse(InterstitialHelperBase.awaitingPausedItem);
		} finally {
			InterstitialHelperBase.unregisterStateReceiver(this.activity);
			// The static item would otherwise outlive this test.
			InterstitialHelperBase.pausedItem = null;
		}
		// Group 15 goes to position 0, which plays Track One; group 17 then stops playback.
		context(15, 0);
		assertTrue(this.service.isPlaying());
		assertEquals("Track One", this.service.getTrackTitle());
		context(17, 0);
		assertTrue(this.service.isStopped());
	}
}
