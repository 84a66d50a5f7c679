package com.brirenex.lagutherain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, as written in the track_types arrays. */
	public enum TrackType {
		ASSET("asset"),
		REMOTE("remote"),
		LIVE_STREAM("live"),
		FEED("feed");

		private final String value;

		TrackType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/** Case-insensitive; null or unknown gives ASSET. */
		public static TrackType fromValue(String value) {
			for (TrackType type : values()) {
				if (type.value.equalsIgnoreCase(value)) {
					return type;
				}
			}
			return ASSET;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.fromValue(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, String album, String artist, String year,
			TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	/** The one shared empty item; compare it by identity. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameAs(b);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that may be downloaded into the cache or set as a sound. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** The uri is an http(s) URL. */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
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
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.getValue());
	}
}
