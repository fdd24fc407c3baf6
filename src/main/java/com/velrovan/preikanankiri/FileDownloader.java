/*
 * onStartCommand runs on the main thread and does one of two things: it queues a fetch on the
 * single worker thread, or it flags a queued or running Download as cancelled. The downloads map
 * keeps the latest Download for each FROM_URI, and cancels look the download up there. After the
 * worker returns, finished removes the entry on the main thread and stops the service once the map
 * is empty. Besides the concurrent map, the threads share only each Download's volatile cancelled
 * flag and connection: the main thread writes them and the worker polls them.
 */
package com.velrovan.preikanankiri;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, for AudioCacheService. The file
 * is written next to TO_PATH and renamed when complete. Reports by local broadcast, each carrying
 * all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...):
 * DOWNLOADING when the transfer starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Without OVERWRITE an existing TO_PATH is kept and reported
 * DOWNLOADED. The CANCEL action stops the download of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.velrovan.preikanankiri.extra.";
	private static final String BROADCAST = "com.velrovan.preikanankiri.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MS = 250;

	private static final class Download {
		final Intent request;
		final long timestamp;
		volatile boolean cancelled;
		volatile HttpURLConnection connection;

		Download(Intent request) {
			this.request = request;
			// A request without TIMESTAMP reads as 0, so it counts as older than any cancel that
			// carries a timestamp.
			this.timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		}
	}

	/**
	 * A request waits until the previous fetch returns, even when it is for a different uri.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// The latest download requested for each uri
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	private Handler mainHandler;
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.velrovan.preikanankiri.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(uri);
			if (download == null) {
				// Nothing runs for this uri: the cancel is done at once
				report("CANCELLED", intent);
				stopIfIdle();
			} else if (download.timestamp <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)) {
				download.cancelled = true;
				HttpURLConnection connection = download.connection;
				if (connection != null) {
					// Ends a read that waits for data
					connection.disconnect();
				}
			}
		} else {
			final Download download = new Download(intent);
			// A newer request for the same uri replaces the entry. The older Runnable still runs
			// from the queue, but cancels now reach only the newer one.
			downloads.put(uri, download);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					String result = fetch(download);
					if (result != null) {
						report(result, download.request);
					}
					// Runs whether or not fetch already sent its own ERROR broadcast, so the entry
					// is released in both cases.
					finished(download);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * Posted so that map removal and stopIfIdle run on the main thread like onStartCommand. The
	 * entry is removed only if it is still this download, so a newer request for the same uri
	 * keeps its place.
	 */
	private void finished(final Download download) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String uri = download.request.getStringExtra(EXTRA + "FROM_URI");
				if (downloads.get(uri) == download) {
					downloads.remove(uri);
				}
				stopIfIdle();
			}
		});
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	private void report(String event, Intent request) {
		Intent intent = new Intent(BROADCAST + event);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void reportError(Intent request, String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtras(request);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs one download on the worker thread. Returns the event to report, or null when an error
	 * was reported already.
	 */
	private String fetch(Download download) {
		Intent request = download.request;
		if (download.cancelled) {
			return "CANCELLED";
		}
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
		if (!overwrite && target.exists()) {
			return "DOWNLOADED";
		}
		// Data goes to a sibling file, so /x/a.mp3 is written as /x/a.mp3.part and TO_PATH never
		// holds a partial download.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			download.connection = connection;
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return error(download, "HTTP " + code + " " + uri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Only the media type before any parameters is compared, lowercased: "Text/HTML;
				// charset=utf-8" becomes "text/html".
				String mimeType = type.split(";")[0].trim().toLowerCase();
				if (unacceptable.contains(mimeType)) {
					return error(download, "Unacceptable content type " + mimeType + " " + uri);
				}
			}
			// This is -1 when the server sends no Content-Length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			report("DOWNLOADING", request);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long received = 0;
			long lastProgress = 0;
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is seen between buffers. A read blocked on the network is ended by
				// the disconnect in onStartCommand and arrives in the catch below as an
				// IOException.
				while (!download.cancelled && (n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					received += n;
					long now = SystemClock.elapsedRealtime();
					// At most one PROGRESS broadcast per 250 ms. Because lastProgress starts at 0,
					// the first buffer reports.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						progress(request, received, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (download.cancelled) {
				part.delete();
				return "CANCELLED";
			}
			// Sends the final count, since the last buffers may have fallen inside the throttle
			// window.
			progress(request, received, total);
			if (overwrite) {
				target.delete();
			}
			if (!part.renameTo(target)) {
				part.delete();
				return error(download, "Unable to write " + target.getPath());
			}
			return "DOWNLOADED";
		} catch (IOException e) {
			part.delete();
			// A failure caused by a cancel's disconnect is reported as CANCELLED, not ERROR.
			if (download.cancelled) {
				return "CANCELLED";
			}
			return error(download, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * An error that follows a cancel becomes CANCELLED. Otherwise ERROR is sent here, and the null
	 * return keeps the caller from reporting again.
	 */
	private String error(Download download, String message) {
		if (download.cancelled) {
			return "CANCELLED";
		}
		reportError(download.request, message);
		return null;
	}

	private void progress(Intent request, long received, long total) {
		Intent intent = new Intent(BROADCAST + "PROGRESS");
		intent.putExtras(request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", received);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
