/*
 * Exercises the playlist manager service, which expands the track list, saves it to
 * Audio246665_playlist.json and loads it back. It is judged by the broadcasts it sends and the
 * status it stores. Each test either launches the screen through Host, which lets the manager run,
 * or builds the service directly from an action intent. In the second case, Host.idle runs the
 * service's background work. Failure reasons are read from the STATUS extra of the
 * PLAYLIST_NOT_LOADED or ERROR broadcasts.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = "com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.action.";
	private static final String BROADCAST = "com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.";
	private static final String STATUS = "com.soldetro.thepolicemp3songs.PlaylistManager.extra.STATUS";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an explicit intent for the manager: the action suffix is appended to ACTION, and the
	 * extra carries the file name all the tests share.
	 */
	private Intent intent(String action) {
		return new Intent(ACTION + action, null, this.app, Audio246665_PlaylistManager.class)
				.putExtra(Audio246665_PlaylistManager.FILENAME_EXTRA, "Audio246665_playlist.json");
	}

	private Intent sent(String broadcast) {
		return sent(broadcast, null);
	}

	/** The last broadcast of that action, with that status when one is given. */
	private Intent sent(String broadcast, String status) {
		// Later matches overwrite earlier ones, so the newest matching broadcast wins; the result
		// is null when none matches.
		Intent found = null;
		for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
			if ((BROADCAST + broadcast).equals(intent.getAction())
					&& ((status == null) || status.equals(intent.getStringExtra(STATUS)))) {
				found = intent;
			}
		}
		return found;
	}

	private List<String> titles(Audio246665 activity) {
		// Reads the adapter's own playlist, which is what the screen shows.
		Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : playlist.items) {
			titles.add(item.title);
		}
		return titles;
	}

	private void stop(ActivityController<Audio246665> controller) {
		controller.pause().stop();
		Host.runServices();
		// Clearing the broadcasts makes the next launch's sent lookups see only the broadcasts it
		// sends itself.
		shadowOf(this.app).clearBroadcastIntents();
	}

	@Test
	public void launchExpandsAndSavesStopSavesAndRestartLoadsTheSavedFile() {
		ActivityController<Audio246665> controller = Host.launch();
		// No file exists on the first launch, so loading fails as NOT_FOUND. The list is then
		// expanded from resources and saved.
		assertEquals("NOT_FOUND", sent("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertTrue(sent("PLAYLIST_EXPANDED") != null);
		assertEquals(PlaylistStatus.SAVED, Audio246665_PlaylistManager.getStatus(this.app));
		List<String> expanded = titles(controller.get());
		assertEquals(3, expanded.size());

		controller.pause().stop();
		// Stopping the activity starts a SAVE intent; reading it here takes it off the queue of
		// started services.
		Intent save = shadowOf(this.app).getNextStartedService();
		assertEquals(ACTION + "SAVE", save.getAction());
		Host.runServices();
		shadowOf(this.app).clearBroadcastIntents();
		controller.restart();
		// peek leaves LOAD queued, so runServices below delivers it.
		assertEquals(ACTION + "LOAD", shadowOf(this.app).peekNextStartedService().getAction());
		Host.runServices();
		assertTrue(sent("PLAYLIST_LOADED") != null);
		// A successful load skips expansion, and the titles match the list saved before.
		assertNull(sent("PLAYLIST_EXPANDED"));
		assertEquals(expanded, titles(controller.get()));
	}

	@Test
	public void staleFileIsNotUsedAndTheListIsExpandedAgain() {
		stop(Host.launch());
		File file = this.app.getFileStreamPath("Audio246665_playlist.json");
		// Sets the saved file's time 25 hours back (90,000,000 ms), which is old enough for the
		// manager to reject it as STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));

		Host.launch();
		assertEquals("STALE", sent("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertTrue(sent("PLAYLIST_EXPANDED") != null);
	}

	@Test
	public void unreadableFileAndSaveWithoutPlaylistEndInErrors() throws Exception {
		FileOutputStream out = this.app.openFileOutput("Audio246665_playlist.json", 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// The service is built without Host, so Host.idle must run its background work before the
		// status is read.
		Robolectric.buildService(Audio246665_PlaylistManager.class, intent("LOAD")).create().startCommand(0, 1);
		Host.idle();
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio246665_PlaylistManager.getStatus(this.app));
		assertEquals("ERROR_LOADING", sent("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

		// With no current playlist, SAVE has nothing to write and reports ERROR_SAVING in an ERROR
		// broadcast.
		Audio246665_PlaylistManager.setCurrentPlaylist(null);
		Robolectric.buildService(Audio246665_PlaylistManager.class, intent("SAVE")).create().startCommand(0, 1);
		Host.idle();
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio246665_PlaylistManager.getStatus(this.app));
		assertEquals("ERROR_SAVING", sent("ERROR").getStringExtra(STATUS));
	}

	@Test
	public void cancelStopsTheExpand() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app);
		builder.key = "key";
		Audio246665_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = intent("EXPAND").putExtra(Audio246665_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Audio246665_track_files);
		Audio246665_PlaylistManager manager = Robolectric.buildService(Audio246665_PlaylistManager.class, expand).create().get();
		// CANCEL is delivered before EXPAND, with start ids 1 and 2. The expand then ends in an
		// ERROR broadcast with CANCELLED_EXPANDING instead of PLAYLIST_EXPANDED.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onStartCommand(expand, 0, 2);
		Host.idle();
		assertTrue(sent("ERROR", "CANCELLED_EXPANDING") != null);
		assertNull(sent("PLAYLIST_EXPANDED"));
	}

	@Test
	public void refreshShowsProgressUntilTheListIsExpanded() {
		Audio246665 activity = Host.launch().get();
		// Clearing the queue leaves the refresh's EXPAND as the next started service.
		shadowOf(this.app).clearStartedServices();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The refresh item's action view stays expanded as progress until runServices delivers the
		// expand and it finishes.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(ACTION + "EXPAND", shadowOf(this.app).peekNextStartedService().getAction());
		Host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio246665_PlaylistManager.getStatus(this.app));
	}
}
