package com.soldetro.thepolicemp3songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per start (no action) to its TO_PATH, one after another, reporting
 * DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR. The file is written under a temporary
 * name and renamed when complete, so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {

	/**
	 * URLs whose download is cancelled. Written on the main thread in onStartCommand and read
	 * between buffer reads on the worker thread. A URL leaves the set when its CANCEL intent
	 * reaches the worker, after every download of it queued before the cancel.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if((intent != null) && "com.soldetro.thepolicemp3songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.cancelled.add(intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI"));
		}
		// The cancel intent is queued too, so the service stops only after the worker reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI");
		if(intent.getAction() != null) {
			this.cancelled.remove(fromUri);
			return;
		}
		final String toPath = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH");
		final Intent downloading = this.broadcast("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADING", fromUri);
		downloading.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toPath);
		this.sendBroadcast(downloading);

		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				this.sendError(fromUri, "HTTP " + code + " for " + fromUri);
				return;
			}
			// The MIME type is the Content-Type without its parameters (such as charset).
			final String contentType = connection.getContentType();
			final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.soldetro.thepolicemp3songs.extra.UNACCEPTABLE_MIME_TYPES");
			if((unacceptable != null) && unacceptable.contains(mimeType)) {
				this.sendError(fromUri, "Refused " + mimeType + " from " + fromUri);
				return;
			}
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[8192];
				int count;
				while(!(stopped = this.cancelled.contains(fromUri)) && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
				}
			}
			if(stopped) {
				part.delete();
				this.sendBroadcast(this.broadcast("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.CANCELLED", fromUri));
				return;
			}
			if(!part.renameTo(new File(toPath))) {
				throw new IOException("Cannot rename " + part + " to " + toPath);
			}
			final Intent downloaded = this.broadcast("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.DOWNLOADED", fromUri);
			downloaded.putExtra("com.soldetro.thepolicemp3songs.extra.TO_PATH", toPath);
			downloaded.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", intent.getBooleanExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", false));
			this.sendBroadcast(downloaded);
		} catch (final IOException e) {
			part.delete();
			this.sendError(fromUri, e.toString());
		} finally {
			if(connection != null) { connection.disconnect(); }
		}
	}

	private Intent broadcast(final String action, final String fromUri) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", fromUri);
		return intent;
	}

	private void sendError(final String fromUri, final String message) {
		final Intent intent = this.broadcast("com.soldetro.thepolicemp3songs.FileDownloader.broadcast.ERROR", fromUri);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE", message);
		this.sendBroadcast(intent);
	}

}
