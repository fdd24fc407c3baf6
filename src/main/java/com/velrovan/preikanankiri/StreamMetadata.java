/*
 * Immutable holder; every field is public except the title, whose getter guards against null.
 */
package com.velrovan.preikanankiri;

/**
 * The seven values of a SHOUTcast server's status page (7.html) for a live stream.
 */
public class StreamMetadata
{
	/**
	 * Every number is 0 and the title is "", so online reads as offline.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** the stream status: 0 when the stream is offline (no source), otherwise online */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** in kbit/s */
	public final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", which lets getSongTitle promise a non-null value.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The title of the song now playing; "" when there is none, never null. */
	public String getSongTitle()
	{
		return this.songTitle;
	}

	/** "No metadata": one shared instance, which the screens compare by reference. */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}
}
