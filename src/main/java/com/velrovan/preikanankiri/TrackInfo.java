/*
 * Immutable bag of four tag strings, built only inside the package.
 */
package com.velrovan.preikanankiri;

/**
 * The tags of an asset or file track, as read by AssetInfoTask and FileInfoTask. A missing tag is
 * "", never null.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Package-private: readTags in TrackInfoTask builds it with "" in place of each missing tag.
	 */
	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
