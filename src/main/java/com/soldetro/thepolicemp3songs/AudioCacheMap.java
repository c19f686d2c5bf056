/*
 * Keeps the audio cache as a HashMap from track URL to CacheItem and lets callers read or change
 * one entry's fields by URL. The whole map can also be written to a stream and read back, or moved
 * across processes as a Parcelable. The private item() is the only place an entry is created, so
 * setters, read and createFromParcel all share one lookup. write/read and
 * writeToParcel/createFromParcel must list the fields in the same order, so each pair has to
 * change together.
 */
package com.soldetro.thepolicemp3songs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldetro.thepolicemp3songs.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL. Setters create the item; getters of an unknown
 * URL answer from an empty item without storing it. Every state change goes to the status
 * listener, which is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheBindingRef, Parcelable {

	/**
	 * A single shared instance, so a setter called on EMPTY adds an entry that every holder of
	 * EMPTY then sees.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheBindingRef.StatusListener statusListener;

	public AudioCacheMap() {
	}

	/**
	 * On a miss it stores a new CacheItem, so repeated setters on one URL all change the same
	 * object.
	 */
	private CacheItem item(final String url) {
		CacheItem item = this.items.get(url);
		if(item == null) {
			item = new CacheItem();
			this.items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String url) {
		final CacheItem item = this.items.get(url);
		// The fresh item for an unknown URL is not stored, so changing its fields has no effect on
		// the map and hasItem stays false.
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public void updateItem(final String url, final int value) {
		this.item(url).value = value;
	}

	@Override
	public void updateItem(final String url, final int value, final CacheState state) {
		// The value is set before the state, so a listener that reads the item in onStatusChanged
		// already sees the new value.
		this.updateItem(url, value);
		this.setState(url, state);
	}

	@Override
	public void setState(final String url, final CacheState state) {
		// The state is stored before the listener runs, so getState(url) inside the callback
		// returns the new state.
		this.item(url).state = state;
		if(this.statusListener != null) { this.statusListener.onStatusChanged(url, state); }
	}

	@Override
	public void setFilePath(final String url, final String filePath) {
		this.item(url).filePath = filePath;
	}

	/**
	 * A downloaded file is kept in the cache until it is deleted or found missing, so keepCached
	 * follows the flag.
	 */
	@Override
	public void setDownloaded(final String url, final boolean downloaded) {
		final CacheItem item = this.item(url);
		item.downloaded = downloaded;
		item.keepCached = downloaded;
	}

	@Override
	public void setStatusListener(final CacheBindingRef.StatusListener listener) {
		this.statusListener = listener;
	}

	@Override
	public boolean hasItem(final String url) {
		// True only for URLs that a setter, read or createFromParcel created; lookups through
		// getItem never add one.
		return this.items.containsKey(url);
	}

	@Override
	public boolean isDownloaded(final String url) {
		return this.getItem(url).downloaded;
	}

	@Override
	public CacheState getState(final String url) {
		return this.getItem(url).state;
	}

	@Override
	public String getFilePath(final String url) {
		return this.getItem(url).filePath;
	}

	@Override
	public String getFileName(final String url) {
		return AudioItem.fileName(url);
	}

	@Override
	public String buildFilePath(final String url) {
		return this.getCacheDirectory() + "/" + this.getFileName(url);
	}

	/**
	 * The app's folder in the shared Music directory.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/com.soldetro.thepolicemp3songs";
	}

	/**
	 * The cache file's format (AudioCacheSaver / AudioCacheLoader): the item count, then each
	 * URL with its item's fields.
	 */
	final void write(final DataOutputStream out) throws IOException {
		// The count comes first so read knows how many entries follow.
		out.writeInt(this.items.size());
		for(final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.keepCached);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.filePath);
			out.writeInt(item.value);
		}
	}

	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below gives an empty map. A URL that appears twice keeps the fields
		// of its last entry, because item() returns the existing object. A stream that ends early
		// throws EOFException, an IOException.
		for(int i = in.readInt(); i > 0; i--) {
			final CacheItem item = map.item(in.readUTF());
			item.state = CacheState.valueOf(in.readUTF());
			item.keepCached = in.readBoolean();
			item.downloaded = in.readBoolean();
			item.filePath = in.readUTF();
			item.value = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.items.size());
		for(final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			// Booleans travel as 1 or 0, and createFromParcel reads any nonzero value as true.
			dest.writeInt(item.keepCached ? 1 : 0);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.value);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			for(int i = source.readInt(); i > 0; i--) {
				final CacheItem item = map.item(source.readString());
				item.state = CacheState.valueOf(source.readString());
				item.keepCached = source.readInt() != 0;
				item.downloaded = source.readInt() != 0;
				item.filePath = source.readString();
				item.value = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}

	};

}
