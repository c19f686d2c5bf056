package com.soldetro.thepolicemp3songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio comes from and the text shown for it.
 */
public class AudioItem implements Parcelable {

	/** Where the audio comes from. Only a live stream has no end. */
	public enum Source {
		ASSET, FILE, REMOTE, STREAM;

		boolean isLive() {
			return this == STREAM;
		}
	}

	String url;
	String title;
	String description;
	String artist;
	String album;
	String year;
	Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A new item with no URL, which matches no track. */
	static AudioItem empty() {
		return new AudioItem("", "", "", Source.FILE);
	}

	/** The last path segment of the URL, e.g. "b.mp3" for "http://host/a/b.mp3". */
	static String fileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Two items are the same track when they come from the same source and URL. */
	static boolean isSame(AudioItem first, AudioItem second) {
		return (first == second) || ((first != null) && (second != null)
				&& (first.source == second.source) && Equality.equal(first.url, second.url));
	}

	boolean isRemote() {
		return (this.source == Source.REMOTE) || (this.source == Source.STREAM);
	}

	boolean isAsset() {
		return this.source == Source.ASSET;
	}

	boolean hasUrl() {
		return (this.url != null) && (this.url.length() > 0);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return isSame(this, item) && Equality.equal(this.title, item.title)
				&& Equality.equal(this.description, item.description) && Equality.equal(this.artist, item.artist)
				&& Equality.equal(this.album, item.album) && Equality.equal(this.year, item.year);
	}

	@Override
	public int hashCode() {
		return (this.url == null) ? 0 : this.url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
