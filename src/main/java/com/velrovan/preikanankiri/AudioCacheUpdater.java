/*
 * Handles only the SET_DOWNLOADED action. It looks for the map to change in three places in turn:
 * the map registered with the cache service, then the stored file, then a new empty map. It marks
 * the key as downloaded and writes the map back through AudioCacheSaver.saveMap. Requests run one
 * at a time on the IntentService worker thread, so two finished downloads for the same file are
 * applied in turn.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache map file it was requested for (AUDIO_CACHE_FILENAME),
 * when that is not the cache service's current file: KEY gets PATH, the completed flag and the
 * DOWNLOADED state, in the map registered for that file or else in the file's stored map, and the
 * file is saved. Reports SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reuses the saver's notification under its own id, so the two services can be foreground
		// at once.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without sending a broadcast.
		if (!"com.velrovan.preikanankiri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.KEY");
		String path = intent.getStringExtra("com.velrovan.preikanankiri.extra.PATH");
		String result = "ERROR";
		// An IOException from loading or saving skips the remaining steps and leaves result as
		// ERROR.
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = AudioCacheLoader.loadMap(this, filename);
			}
			if (map == null) {
				// When there is neither a registered map nor a stored one, the saved file ends up
				// holding only this one entry.
				map = new AudioCacheMap(null);
			}
			map.setPath(key, path);
			map.setCompleted(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.saveMap(this, filename, map);
			result = "SAVED";
		} catch (IOException e) {
		}
		Intent report = new Intent("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast." + result);
		// Every extra of the request is copied, so the receiver gets back the same KEY, PATH and
		// AUTOPLAY values it sent.
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
