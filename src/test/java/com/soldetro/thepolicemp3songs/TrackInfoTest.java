package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info (context menu group 6): the progress dialog (id 3), a loader, then the info dialog
 * (id 2). Robolectric's removeDialog forgets a dialog without dismissing it and prepares a dialog
 * only when it creates it, so the tests look dialogs up by id and remove the info dialog between
 * two lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final List<Runnable> loaders = new ArrayList<Runnable>();
	private Audio246665 activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() {
		this.activity = Host.launch().get();
		this.shadow = shadowOf(this.activity);
		// Loaders wait here until info() runs them, so a test can act while one is pending.
		ShadowPausedAsyncTask.overrideExecutor(this.loaders::add);
	}

	private void select(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		this.activity.onContextItemSelected(item);
		Host.idle();
	}

	/** Runs the pending loader; returns the info dialog, or null when none was shown. */
	private Dialog info() {
		for (Runnable loader : this.loaders) {
			loader.run();
		}
		this.loaders.clear();
		Host.idle();
		assertNull(this.shadow.getDialogById(3));
		return this.shadow.getDialogById(2);
	}

	/** The text of a section, or null when the section is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void assetTagsAndUntaggedRemoteTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor fd = this.activity.getAssets().openFd("track_one.mp3");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		this.select(0);
		Dialog dialog = this.info();
		assertEquals("Track One\n\nTag Title\nSomeone - Record (2001)", text(dialog, R.id.title_text));
		assertEquals("A short bundled sample track.", text(dialog, R.id.description_text));
		this.activity.removeDialog(2);

		// The remote track has no tags (StreamInfo.empty(): no status section) and here no
		// description either.
		Audio246665_PlaylistManager.getCurrentPlaylist().getItem(1).description = "";
		this.select(1);
		dialog = this.info();
		assertEquals("Track Two", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertNull(text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.description_heading).getVisibility());
	}

	@Test
	public void liveStreamReadsStatusPage() throws Exception {
		final String[] page = {"<html><body>no status here</body></html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio246665_PlaylistManager.getCurrentPlaylist().getItem(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			this.select(2);
			assertNotNull(this.shadow.getDialogById(3));
			assertNull(this.info());

			page[0] = "<html><body>3,1,9,100,2,128,Evening Show</body></html>";
			this.select(2);
			Dialog dialog = this.info();
			assertEquals("Live Radio\n\nEvening Show", text(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
					text(dialog, R.id.shoutcast_text));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancellingProgressCancelsLoader() {
		this.select(0);
		this.shadow.getDialogById(3).cancel();
		// The cancelled loader does nothing when its turn comes.
		assertNull(this.info());
	}
}
