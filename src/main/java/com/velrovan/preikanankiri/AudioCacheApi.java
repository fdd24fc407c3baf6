/*
 * Declares the operations the cache service exposes, all addressed by track key, and the callback
 * type that AudioCacheMap uses for its statusListener field.
 */
package com.velrovan.preikanankiri;

import android.app.PendingIntent;

/**
 * What the cache service offers to the screens that bind it (AudioCacheService).
 */
public interface AudioCacheApi {
	/**
	 * Told of every change to an entry of a cache map, with the entry's state after the change.
	 */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this after releasing its lock; for completed, path and progress
		 * changes, the state passed is the entry's current state, which those changes leave as it
		 * was.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setCurrentFile(String filename);
	void loadAndMerge(String filename);
	boolean download(String key);
	boolean deleteCached(String key);
	boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String key);
	CacheItem getCacheItem(String key);
	boolean hasEntry(String key);
	void setProgress(String key, int progress);
	void setStatus(String key, CacheItem.CacheState status);
	void setCompleted(String key, boolean completed);
	String getFilePath(String key);
	boolean isInCache(String key);
}
