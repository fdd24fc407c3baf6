/*
 * Static connectivity and storage checks that decide whether cached tracks may be read and new
 * ones downloaded.
 */
package com.velrovan.preikanankiri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks without a Context argument. The application context is handed in once
 * by init(), from AudioCacheService.onCreate, before any of the checks runs.
 */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	public static void init(Context context) {
		// Stores the application context, so the caller, such as a service, is not kept alive by
		// this static field.
		appContext = context.getApplicationContext();
	}

	// True when a network connection is up
	public static boolean isAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network. That case, and a
		// network still connecting, both count as unavailable.
		return info != null && info.isConnected();
	}

	// True when cached files can be used: the storage that holds them can be read
	public static boolean isCacheEnabled() {
		return StorageUtils.isExternalStorageReadable();
	}

	// True when tracks can be downloaded: the network is up and the cache storage can be written
	public static boolean isDownloadAllowed() {
		return isAvailable() && StorageUtils.isExternalStorageWritable();
	}
}
