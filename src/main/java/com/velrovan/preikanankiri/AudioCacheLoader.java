/*
 * Runs each request on IntentService's single worker thread, one at a time, so file reading stays
 * off the main thread. Callers hear back only through a local broadcast whose action ends in the
 * outcome. The merge flag is not read here; it is only echoed so the receiver can act on it.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a cache map file (FILENAME, in the app's internal files) into a new AudioCacheMap,
 * registers it with AudioCacheService.registerCacheMap under that name, then reports LOADED. A
 * missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every report carries FILENAME and
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The map stored in a cache map file, or null when there is no such file.
	 */
	static AudioCacheMap loadMap(Context context, String filename) throws IOException {
		// getFileStreamPath resolves the name inside the app's private files directory, so
		// filename must be a plain name, not a path.
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return null;
		}
		AudioCacheMap map = new AudioCacheMap(null);
		FileInputStream in = new FileInputStream(file);
		// The finally closes the stream even when readFrom throws, and that IOException still
		// reaches onHandleIntent as ERROR.
		try {
			map.readFrom(in);
		} finally {
			in.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
		boolean merge = intent.getBooleanExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheMap map = loadMap(this, filename);
			if (map == null) {
				result = "FILE_NOT_FOUND";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action is the prefix plus the outcome, e.g. ending in broadcast.LOADED, so receivers
		// register one action per outcome.
		Intent report = new Intent("com.velrovan.preikanankiri.AudioCacheLoader.broadcast." + result);
		report.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		report.putExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
