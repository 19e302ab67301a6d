/*
 * A plain mutable track record with public fields, carried between components as a Parcelable.
 * TrackType decides how the player opens a track, and two items count as the same track only when
 * their URL and title agree; album, artist and year play no part in that.
 */
package com.dj.soda.populer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (a file name inside the playlist's asset folder, or an
 * http URL), what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

	/** The kinds a screen's track_types array names: asset, web, stream, feed. */
	public enum TrackType {
		ASSET, WEB, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			// Null gives ASSET; otherwise the name is trimmed and upper-cased, so " stream " gives
			// STREAM, while an unknown name makes valueOf throw IllegalArgumentException.
			return name == null ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * One object is returned by every empty() call, so its fields must not be changed; its null
	 * url makes isSameAs false against any other item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String url;
	public String title;
	public String description;
	public TrackType type;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls or one object passed twice count as the same; a null a with a non-null b does
		// not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// A null url never matches, so two distinct items without a URL differ even when their
		// titles agree; titles are compared null-safely.
		return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
	}

	/** An http(s) address worth sharing. */
	public boolean isWebUri() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** A remote file that can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.WEB;
	}

	/** A file bundled in the app's assets, under the playlist's folder. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// The type travels by name and is rebuilt with valueOf in CREATOR, so the write order here
		// must match the read order there, field for field.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
