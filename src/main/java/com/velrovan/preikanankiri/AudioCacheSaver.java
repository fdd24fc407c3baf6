/*
 * Writes an in-memory cache map to the app's private storage and announces the outcome with a
 * local broadcast. onCreate makes the service foreground before any intent is handled.
 * onHandleIntent then takes each request on the IntentService worker thread, one at a time.
 * saveMap and foregroundNotification are static so that AudioCacheUpdater uses the same write path
 * and notification.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService for FILENAME to that file in the app's
 * internal files, then reports SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes a map to a cache map file through a temporary file, so a failed write leaves the old
	 * file in place.
	 */
	static void saveMap(Context context, String filename, AudioCacheMap map) throws IOException {
		// file and temp both resolve into the directory that openFileOutput writes to, so the
		// rename below stays inside one directory.
		File file = context.getFileStreamPath(filename);
		File temp = context.getFileStreamPath(filename + ".tmp");
		// MODE_PRIVATE replaces any .tmp left over from an earlier run instead of appending to it.
		FileOutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
		try {
			map.writeTo(out);
		} finally {
			// The stream is closed in finally, so the descriptor is released even if writeTo
			// throws. In that case the method leaves here and the rename is never reached.
			out.close();
		}
		// renameTo reports failure by returning false rather than throwing. The temp file is
		// removed and the failure becomes an IOException, so the caller reports ERROR.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to replace " + filename);
		}
	}

	/**
	 * The notification the cache helpers show while they run in the foreground, on
	 * AudioCacheService's channel.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
		// A null map means nothing is registered for filename, so nothing is written and the
		// report is ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				saveMap(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		// The outcome is carried in the action itself, for example the prefix followed by SAVED.
		// The file it concerns is carried in the FILENAME extra.
		Intent report = new Intent("com.velrovan.preikanankiri.AudioCacheSaver.broadcast." + result);
		report.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
