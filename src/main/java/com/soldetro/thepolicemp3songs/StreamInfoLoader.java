package com.soldetro.thepolicemp3songs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page /7.html of a live stream's server. Its body is
 * "current,online,peak,max,unique,bitrate,song title" inside HTML tags; the song title becomes the
 * description. A page that cannot be read or parsed ends in onError.
 */
public class StreamInfoLoader extends TrackInfoTask<String> {

	public StreamInfoLoader(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@SuppressWarnings("deprecation")
	@Override
	StreamInfo load(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		// A Shoutcast server answers a client that does not name itself a browser with the stream
		// instead of the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, count);
			}
		} finally {
			connection.disconnect();
		}
		// fromHtml drops the tags and decodes entities such as &amp; in the song title.
		String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Not a status page: " + streamUrl);
		}
		StreamInfo info = new StreamInfo(fields[6].trim());
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.online = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		return info;
	}
}
