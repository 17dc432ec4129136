package com.mivorio.dev385961.app439973;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: where it is (uri), its title and description, and its type. It is
 * Parcelable, so a page can keep it in a Bundle and hand it to a service in an Intent.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track a page's track_types array names (in lower case). */
	public enum Type {
		/** a file bundled in the app's assets; the uri is its asset path */
		ASSET,
		/** an audio file at an http(s) URL, which can be downloaded */
		URL,
		/** a live stream at an http(s) URL */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type a track_types entry names, or null when there is none of that name. */
		static Type of(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item of no track, where a page needs one that matches none. */
	public static AudioItem empty() {
		return new AudioItem("", null, null, null);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A file at a URL, which can be downloaded to the cache. */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	/** Not bundled: a file at a URL or a stream, so its uri is worth sharing. */
	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM;
	}

	/** The same track: the same uri. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem one, AudioItem other) {
		return one == other || (one != null && one.isSameTrack(other));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.of(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
