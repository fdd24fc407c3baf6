package com.velrovan.preikanankiri;

import android.os.Environment;

/**
 * State of the external storage, which holds the downloaded audio files (AudioCacheMap.getDirectory).
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
