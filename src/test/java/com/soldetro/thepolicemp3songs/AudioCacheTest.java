/*
 * Drives the audio cache service against a local HTTP server that serves one fixed 20000-byte body
 * as audio/mpeg. Paths containing "html" get text/html instead, and paths containing "slow" stop
 * after the first 8192 bytes until the release latch opens. The tests reach the service either
 * through context menu items on the Audio246665 screen, whose second playlist track is pointed at
 * this server, or through intents built by send. Outcomes are checked through the service's state
 * queries, the files in its cache directory and the broadcasts recorded by the Robolectric
 * application shadow.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.os.Parcel;

import com.soldetro.thepolicemp3songs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The audio cache against a local HTTP server: paths with "html" answer text/html, "slow" ones stall mid-body. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by the intent actions and extras of the service and its broadcasts.
	 */
	private static final String X = "com.soldetro.thepolicemp3songs.";
	/**
	 * Filled from a fixed seed in serve, so every run downloads and compares the same bytes.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/**
	 * Opened in stop as well as in the slow test, so a handler thread still stalled on a slow path
	 * can finish before the server shuts down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * The Accept header of the latest request. It is written on a server thread and read on the
	 * test thread, hence volatile.
	 */
	private volatile String accept;

	@Before
	public void serve() throws IOException {
		new Random(7).nextBytes(AUDIO);
		// Runs AsyncTask work inline on the thread that starts it, so its results exist as soon as
		// the triggering call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, and url reads it back from the server's
		// address.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			this.accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The body length is fixed in the headers. A slow response therefore stays incomplete,
			// not merely short, until the latch opens.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 8192);
			out.flush();
			if (path.contains("slow")) {
				try {
					this.release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			out.write(AUDIO, 8192, AUDIO.length - 8192);
			exchange.close();
		});
		this.server.start();
	}

	@After
	public void stop() {
		this.release.countDown();
		this.server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + path;
	}

	private void send(String action, String extra, String value) {
		// The value always goes into a single extra named X + "extra." + the given name, for
		// example FROM_URI or FILENAME.
		this.app.startService(new Intent(X + "AudioCache.action." + action, null, this.app, AudioCacheService.class).putExtra(X + "extra." + extra, value));
		Host.runServices();
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
			// Counts every recorded broadcast with the action, so a repeated broadcast of the same
			// action shows up as a larger number.
			count += intent.getAction().equals(X + action) ? 1 : 0;
		}
		return count;
	}

	/** The last broadcast sent with this action, or null. */
	private Intent sent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
			if (intent.getAction().equals(X + action)) {
				last = intent;
			}
		}
		return last;
	}

	private static void select(Audio246665 activity, int group, int position) {
		// The menu item id carries the playlist position and the group id picks the menu action,
		// which is all onContextItemSelected receives from the menu.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** Opens the screen with its remote track (position 1) moved to the local server. */
	private ActivityController<Audio246665> launch(String path) {
		ActivityController<Audio246665> controller = Host.launch();
		// Position 0 stays untouched; the playlist-cache test uses it as a track that never goes
		// to the server.
		Audio246665_PlaylistManager.getCurrentPlaylist().items.get(1).url = url(path);
		return controller;
	}

	@Test
	public void contextMenuDownloadsTrackThenFindsItInCache() throws IOException {
		Audio246665 activity = launch("track.mp3").get();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String url = url("track.mp3");
		select(activity, 12, 1);
		Host.runServices();

		// The cached file is named after the last path segment of the URL and written whole, byte
		// for byte.
		File file = new File(cache.getCacheDirectory(), "track.mp3");
		assertEquals(file.getPath(), cache.getFilePath(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", this.accept);
		assertEquals(CacheState.DOWNLOADED, cache.getState(url));
		assertTrue(cache.isDownloaded(url));

		// With the file already cached, this menu action starts no service and answers with an
		// ALREADY_IN_CACHE broadcast whose AUTOPLAY extra is true, and the state becomes READY.
		select(activity, 11, 1);
		assertNull(shadowOf(this.app).peekNextStartedService());
		assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(X + "extra.AUTOPLAY", false));
		assertEquals(CacheState.READY, cache.getState(url));

		// A download requested with the second argument true is expected to start a service whose
		// intent carries OVERWRITE true.
		cache.download(url, true, false);
		assertTrue(shadowOf(this.app).peekNextStartedService().getBooleanExtra(X + "extra.OVERWRITE", false));
	}

	@Test
	public void htmlAnswerIsRefused() {
		AudioCacheService cache = Host.bind(AudioCacheService.class, null);
		String url = url("html/track.mp3");
		send("DOWNLOAD", "FROM_URI", url);

		assertEquals(CacheState.ERROR, cache.getState(url));
		assertTrue(sent("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
		// The file name comes from the last segment, so neither the final file nor its ".part"
		// file may be left behind after the refusal.
		assertFalse(new File(cache.getCacheDirectory(), "track.mp3").exists());
		assertFalse(new File(cache.getCacheDirectory(), "track.mp3.part").exists());
	}

	@Test
	public void stopDownloadCancelsTransferUnderWayLeavingNoFile() throws InterruptedException {
		Audio246665 activity = launch("slow/track.mp3").get();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String url = url("slow/track.mp3");
		select(activity, 12, 1);
		// Host.runServices would wait for the stalled transfer and give the cancel a new instance.
		Intent download = shadowOf(this.app).getNextStartedService();
		// One downloader instance handles both the download start, with start id 1, and the stop
		// request, with start id 2, so the cancel reaches the transfer it belongs to.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		// Polls for up to 500 rounds of 10 ms, idling the main looper each time so the state
		// updates posted by the downloader are applied.
		for (int i = 0; (i < 500) && (cache.getState(url) != CacheState.DOWNLOADING); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		select(activity, 13, 1);
		downloader.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 2);
		// Lets the stalled body finish only after the stop request has been delivered.
		this.release.countDown();
		Host.idle();

		assertEquals(CacheState.CANCELLED, cache.getState(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(new File(cache.getFilePath(url) + ".part").exists());
	}

	@Test
	public void playCacheQueuesTrackAndNextConnectSyncsStates() {
		ActivityController<Audio246665> controller = launch("track.mp3");
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String url = url("track.mp3");
		select(controller.get(), 18, 1);
		// After this menu action the remote track is only queued; the download itself is expected
		// after the screen stops and starts again.
		assertEquals(CacheState.QUEUED, cache.getState(url));

		String asset = Audio246665_PlaylistManager.getCurrentPlaylist().getUrl(0);
		// The asset is marked downloaded and given a path, but no file is written there; the sync
		// on reconnect is expected to clear both flags.
		cache.setDownloaded(asset, true);
		cache.setFilePath(asset, cache.buildFilePath(asset));
		ConnectivityManager manager = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network is in place before the screen reconnects, and the
		// queued remote track is then expected to finish as DOWNLOADED.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		controller.stop().start();
		Host.runServices();

		assertFalse(cache.getItem(asset).keepCached);
		assertFalse(cache.isDownloaded(asset));
		assertEquals(CacheState.DOWNLOADED, cache.getState(url));
	}

	@Test
	public void deleteRemovesCachedFileAndOnlyResetsFlagsWhenFileIsGone() throws IOException {
		Audio246665 activity = launch("track.mp3").get();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String url = url("track.mp3");
		File file = new File(cache.buildFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setDownloaded(url, true);
		cache.setFilePath(url, file.getPath());
		select(activity, 19, 1);
		Host.idle();

		assertFalse(file.exists());
		assertEquals(url, sent("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
		assertFalse(cache.isDownloaded(url));

		// Marked downloaded again with no file on disk: the DELETE request only clears the flag
		// and returns the state to READY, and the count of DELETED broadcasts stays at 1.
		cache.setDownloaded(url, true);
		send("DELETE", "FROM_URI", url);
		assertFalse(cache.isDownloaded(url));
		assertEquals(CacheState.READY, cache.getState(url));
		assertEquals(1, count("AudioCache.broadcast.DELETED"));

		// The service goes away while the delete is under way.
		Files.write(file.toPath(), AUDIO);
		cache.setDownloaded(url, true);
		assertTrue(cache.deleteFromCache(url));
		// The service is destroyed before the pending work runs, yet the file is still expected to
		// go and a second DELETED broadcast to be sent.
		cache.onDestroy();
		Host.idle();
		assertFalse(file.exists());
		assertEquals(2, count("AudioCache.broadcast.DELETED"));
	}

	@Test
	public void screenLoadsItsCacheFileAfterSavingAnotherCurrentOne() {
		ActivityController<Audio246665> controller = Host.launch();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// No file yet: the screen's file is adopted with an empty cache.
		assertEquals("Audio246665_cache.dat", cache.currentCacheFile);

		// A different current file makes the restart first save that file and then load the
		// screen's own file, which the broadcast order below checks.
		cache.currentCacheFile = "other_cache.dat";
		controller.stop().start();
		Host.runServices();
		assertEquals("other_cache.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		assertTrue(this.app.getFileStreamPath("other_cache.dat").exists());
		assertEquals("Audio246665_cache.dat", cache.currentCacheFile);
		List<Intent> all = shadowOf(this.app).getBroadcastIntents();
		assertTrue(all.indexOf(sent("AudioCache.broadcast.SAVED")) < all.indexOf(sent("AudioCache.broadcast.LOADED")));
	}

	@Test
	public void savedCacheLoadsBackWithSameItems() {
		AudioCacheService cache = Host.bind(AudioCacheService.class, null);
		cache.setDownloaded("http://a/1.mp3", true);
		cache.setFilePath("http://a/1.mp3", "/music/1.mp3");
		cache.updateItem("http://a/2.mp3", 3, CacheState.QUEUED);
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		assertEquals("test_cache.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

		// An empty map replaces the live one, so every item checked below must have come back from
		// the saved file.
		cache.cache = new AudioCacheMap();
		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		assertEquals("test_cache.dat", cache.currentCacheFile);
		// A parcel round trip of the loaded map must give the same items, so each check below runs
		// on both the service and the copy.
		Parcel parcel = Parcel.obtain();
		((AudioCacheMap) cache.cache).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		for (CacheBindingRef map : new CacheBindingRef[] { cache, copy }) {
			assertTrue(map.getItem("http://a/1.mp3").keepCached);
			assertTrue(map.isDownloaded("http://a/1.mp3"));
			assertEquals("/music/1.mp3", map.getFilePath("http://a/1.mp3"));
			assertEquals(CacheState.QUEUED, map.getState("http://a/2.mp3"));
			assertEquals(3, map.getItem("http://a/2.mp3").value);
		}
	}
}
