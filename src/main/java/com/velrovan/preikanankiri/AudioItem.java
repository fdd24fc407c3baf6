/*
 * A mutable value type for one track, with public fields. Its TrackType decides how the track is
 * treated: an asset, a downloadable remote file, a live stream or an expandable list. Two items
 * count as the same track by uri, type and title only, so description, artist, album and year
 * never affect isSameAs or areSame. Items cross process and intent boundaries as a Parcel of seven
 * strings, written and read in a fixed order.
 */
package com.velrovan.preikanankiri;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its location and the kind of track it is.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, named in the track-type resource arrays by its code.
	 */
	public enum TrackType
	{
		/** a file bundled in the app's assets, under the playlist's folder */
		ASSET("asset"),
		/** a file on the device */
		FILE("file"),
		/** a file on a web server; it can be downloaded */
		REMOTE_FILE("remote_file"),
		/** a live stream (radio); it is played as it comes and never downloaded */
		LIVE_STREAM("live_stream"),
		/** an m3u or pls playlist on a web server; expanded into its entries */
		REMOTE_PLAYLIST("remote_playlist"),
		/** an RSS podcast feed; expanded into its episodes */
		PODCAST("podcast");

		/**
		 * code is the string used in the resource arrays and differs from name(), which is what
		 * the parcel uses. For example, REMOTE_FILE has the code "remote_file".
		 */
		public final String code;

		TrackType(String code)
		{
			this.code = code;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/** true for the types whose tracks are fetched and expanded by a playlist manager */
		public boolean isExpandable()
		{
			return this == REMOTE_PLAYLIST || this == PODCAST;
		}

		public boolean isRemote()
		{
			// ASSET and FILE are the only types that are not remote.
			return this == REMOTE_FILE || this == LIVE_STREAM || this == REMOTE_PLAYLIST || this == PODCAST;
		}

		/**
		 * @param code a track-type string of the resource arrays
		 * @throws IllegalArgumentException if code names no type
		 */
		public static TrackType fromCode(String code)
		{
			// A linear, exact and case-sensitive match. A null code matches nothing, so it also
			// ends in the exception.
			for (TrackType type : values())
			{
				if (type.code.equals(code))
				{
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	/**
	 * A single shared instance, with an empty uri and type FILE.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, "", TrackType.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The "no item" sentinel: it is the same as no item, not even one with empty fields. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** true for a track on the network, whose uri is worth showing */
	public boolean hasUri()
	{
		return this.type != null && this.type.isRemote();
	}

	public boolean isDownloadable()
	{
		return this.type == TrackType.REMOTE_FILE;
	}

	public boolean isAsset()
	{
		return this.type == TrackType.ASSET;
	}

	/** Same track: same location, type and title. The empty() sentinel is the same as no item. */
	public boolean isSameAs(AudioItem other)
	{
		// The this != EMPTY test makes EMPTY.isSameAs(EMPTY) false.
		return other != null && this != EMPTY && other != EMPTY
			&& equal(this.uri, other.uri) && this.type == other.type && equal(this.title, other.title);
	}

	/** Like isSameAs, but two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// The reference test lets two nulls, or one instance compared with itself (EMPTY
		// included), count as the same before isSameAs would reject them.
		if (a == b)
		{
			return true;
		}
		return a != null && a.isSameAs(b);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.uri);
		// The type is written by its enum name, not its code, and a null type as a null string.
		out.writeString(this.type == null ? null : this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			final String title = in.readString();
			final String description = in.readString();
			final String artist = in.readString();
			final String album = in.readString();
			final String year = in.readString();
			// Reads must follow the write order: uri is the sixth string, read inline as the
			// constructor argument, and type is the seventh.
			final AudioItem item = new AudioItem(title, description, in.readString(), null);
			final String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not in the enum.
			item.type = type == null ? null : TrackType.valueOf(type);
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
