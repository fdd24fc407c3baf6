/*
 * A plain mutable record. A new instance, as returned by empty(), is not completed, has an empty
 * fileName, state NONE and progress 0.
 */
package com.velrovan.preikanankiri;

/**
 * One entry of an AudioCacheMap: the cache and play state of one track, keyed by its uri in the map.
 * AudioCacheMap hands out copies, so a CacheItem read from the cache service is a snapshot.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	// True when the file was downloaded completely (AudioCacheMap.setCompleted)
	public boolean completed;
	// Absolute path of the cached file, "" until one is set
	public String fileName = "";
	/**
	 * NONE means no cache activity has been recorded for the track.
	 */
	public CacheState state = CacheState.NONE;
	// Stored playback position
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Package-visible so that only code in this package hands out snapshots. All four fields are
	 * copied one by one.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.completed = completed;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
