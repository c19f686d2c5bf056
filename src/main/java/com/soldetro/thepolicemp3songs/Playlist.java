package com.soldetro.thepolicemp3songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of audio items with a current position, the shuffle and repeat modes that
 * decide what plays next, and the identity (id) by which two copies count as the same playlist.
 */
public class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a next-button press, COMPLETED the end of the current track. */
	enum AdvanceReason { MANUAL, COMPLETED }

	enum PlaylistSource { AUTOMATIC }

	String id;
	String name;
	String key;
	String className;
	String title;
	String folder = "";
	PlaylistSource source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	PlaylistBuilder.ExpanderState expanderState;
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder;
	/** the four parallel arrays the items were built from */
	String[] tracks;
	String[] descriptions;
	String[] titles;
	String[] trackTypes;
	private int currentIndex = -1;

	Playlist() {
	}

	/** Rebuilds a playlist from a file that PlaylistFile.load has read. */
	Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			this.id = json.optString("id", null);
			this.name = json.optString("name", null);
			this.key = json.optString("key", null);
			this.className = json.optString("className", null);
			this.title = json.optString("title", null);
			this.folder = json.optString("folder", "");
			this.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			this.expanderState = json.has("expanderState")
					? PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState")) : null;
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				AudioItem item = new AudioItem(object.getString("url"), object.optString("title", null),
						object.optString("description", null), AudioItem.Source.valueOf(object.getString("source")));
				item.artist = object.optString("artist", null);
				item.album = object.optString("album", null);
				item.year = object.optString("year", null);
				this.items.add(item);
			}
			this.currentIndex = json.getInt("currentIndex");
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable playlist", e);
		}
	}

	/** Reads the app's setting that says whether the playlist is expanded from its track arrays. */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Playlists compare field by field with Equality.equal, and their items by AudioItem.equals,
	 * so there is nothing to set up before a comparison.
	 */
	static void prepareComparison() {
	}

	int size() {
		return this.items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < this.items.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.url;
	}

	int getCurrentIndex() {
		return this.currentIndex;
	}

	void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/** Makes the position current when it is in the list. */
	boolean select(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		this.currentIndex = index;
		return true;
	}

	/** Two copies of one logical playlist share the id. */
	boolean matches(Playlist other) {
		return (other != null) && (this.id != null) && this.id.equals(other.id);
	}

	/** Draws a new random play order over all positions. */
	void shuffle() {
		this.shuffleOrder = sequentialOrder();
		Collections.shuffle(this.shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. A completed track repeats under ONE_TRACK. Past the
	 * last track the list wraps for ALL_TRACKS and for a manual move; a completed track with any
	 * other mode returns false and leaves the position as it is.
	 */
	boolean next(AdvanceReason reason) {
		if (this.items.isEmpty()) {
			return false;
		}
		if ((reason == AdvanceReason.COMPLETED) && (this.repeatMode == RepeatMode.ONE_TRACK)
				&& isValidIndex(this.currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(this.currentIndex) + 1;
		if (position >= order.size()) {
			if ((reason == AdvanceReason.COMPLETED) && (this.repeatMode != RepeatMode.ALL_TRACKS)) {
				return false;
			}
			position = 0;
		}
		this.currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	void previous() {
		if (this.items.isEmpty()) {
			return;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(this.currentIndex) - 1;
		if (position < 0) {
			position = order.size() - 1;
		}
		this.currentIndex = order.get(position);
	}

	/** The shuffle order while shuffling (drawn when it no longer fits the list), else 0..n-1. */
	private List<Integer> playOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
				shuffle();
			}
			return this.shuffleOrder;
		}
		return sequentialOrder();
	}

	private List<Integer> sequentialOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Builds a playlist from fixed settings and, optionally, the four parallel track arrays: files,
	 * titles, descriptions and track types ("asset", "file", "remote" or "stream").
	 */
	static class PlaylistBuilder {

		enum ExpanderState { NOT_EXPANDABLE, RUNNING, FINISHED }

		String id;
		String name;
		String key;
		String className;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		ExpanderState expanderState;
		String[] tracks;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		/** The context is the caller's; the settings come from the fields. */
		PlaylistBuilder(Context context) {
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.tracks = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
		}

		/** Without an id of its own, the playlist is identified by its class name and key. */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = (this.id != null) ? this.id : this.className + "/" + this.key;
			playlist.name = this.name;
			playlist.key = this.key;
			playlist.className = this.className;
			playlist.source = this.source;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.expanderState = this.expanderState;
			playlist.tracks = this.tracks;
			playlist.titles = this.titles;
			playlist.descriptions = this.descriptions;
			playlist.trackTypes = this.trackTypes;
			if (this.tracks != null) {
				for (int i = 0; (i < this.tracks.length) && !isCancelled(); i++) {
					playlist.items.add(new AudioItem(this.tracks[i], this.titles[i], this.descriptions[i],
							AudioItem.Source.valueOf(this.trackTypes[i].toUpperCase(Locale.US))));
				}
			}
			return playlist;
		}

		boolean isCancelled() {
			return false;
		}
	}

	/**
	 * Expands a playlist, known by its id and name, into its items from the track arrays. The
	 * playlist manager keeps it so that a cancel can stop a build under way.
	 */
	static class PlaylistExpander extends PlaylistBuilder {
		volatile ExpanderState state;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			super(null);
			this.id = id;
			this.name = name;
		}

		PlaylistExpander withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setTracks(files, titles, descriptions, trackTypes);
			return this;
		}

		@Override
		Playlist build() {
			this.state = ExpanderState.RUNNING;
			this.expanderState = ExpanderState.FINISHED;
			Playlist playlist = super.build();
			this.state = ExpanderState.FINISHED;
			return playlist;
		}

		void cancel() {
			this.cancelled = true;
		}

		@Override
		boolean isCancelled() {
			return this.cancelled;
		}
	}

	/**
	 * A playlist as stored in the app's files, as JSON. PlaylistFile() loads one,
	 * PlaylistFile(Playlist) writes one.
	 */
	static class PlaylistFile {

		enum PlaylistFileState { LOADING, SAVING, DONE, ERROR, CANCELLED }

		volatile PlaylistFileState state;
		long lastModified;
		private JSONObject json;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return this.state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it cannot be
		 * read or parsed. A cancel during the read leaves the state CANCELLED.
		 */
		void load(Context context, String fileName) throws IOException {
			this.state = PlaylistFileState.LOADING;
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			this.lastModified = file.lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				this.json = new JSONObject(bytes.toString("UTF-8"));
			} catch (JSONException e) {
				this.state = PlaylistFileState.ERROR;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
			this.state = PlaylistFileState.DONE;
		}

		void write(DataOutputStream out) throws IOException {
			Playlist list = this.playlist;
			try {
				JSONObject json = new JSONObject();
				json.put("id", list.id);
				json.put("name", list.name);
				json.put("key", list.key);
				json.put("className", list.className);
				json.put("title", list.title);
				json.put("folder", list.folder);
				json.put("source", (list.source == null) ? null : list.source.name());
				json.put("shuffleMode", list.shuffleMode.name());
				json.put("repeatMode", list.repeatMode.name());
				json.put("expanderState", (list.expanderState == null) ? null : list.expanderState.name());
				json.put("currentIndex", list.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : list.items) {
					JSONObject object = new JSONObject();
					object.put("url", item.url);
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					object.put("source", item.source.name());
					array.put(object);
				}
				json.put("items", array);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException("Unwritable playlist", e);
			}
		}
	}
}
