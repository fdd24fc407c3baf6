/*
 * Keeps the in-memory audio cache map for one current cache file, saves and reloads it through
 * separate saver and loader services, and runs audio downloads through a downloader service.
 * Requests come in as direct calls on the bound service or as start intents that onStartCommand
 * routes by action. Results come back as local broadcasts, which four inner receivers handle by
 * updating the map and sending the service's own local events to activities. State shared across
 * these paths includes currentFile, the busy markers savingFile and loadingFile, the queued file,
 * the pending-download set with the activeDownloads counter that decides when foreground state
 * ends, and the change and save timestamps that decide whether a save is due. Maps are also held
 * in a static registry keyed by cache filename, which the load paths read back after a load.
 */
package com.velrovan.preikanankiri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The responsibility of this Service is to provide an application interface to manage caching.
 * To do that it must keep track of variously related items:
 *	local cache data for the current file
 *  download requests,
 *  status information
 */

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * The four receivers are created and registered once in onCreate and unregistered and nulled
	 * in onDestroy, so a null field means that receiver is not listening.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Starts empty, so the first setCurrentFile call takes the first-file branch and merges any
	 * entries collected before a file was chosen.
	 */
	private String currentFile = "";
	/**
	 * startSaver refuses a second save of the name held here, and the saver receiver ignores
	 * broadcasts whose FILENAME differs from it; the receiver resets it to "" when a save ends in
	 * any way.
	 */
	private String savingFile;			// If the saving file is not empty, the saver is busy
	/**
	 * startLoader refuses to reload the name held here, and the cancel and error branches of the
	 * loader receiver act only on broadcasts that match it.
	 */
	private String loadingFile;			// If the loading file is not empty, the loader is busy
	/**
	 * Read by the saver receiver once a save finishes, so a load waiting here starts only after
	 * the saver is idle; startLoader clears it when it starts that same file.
	 */
	private String queuedFile="";		// If non-empty filename of the queued load file
	/**
	 * Together with lastChangeTime, decides hasUnsavedChanges: a change stamped at 1500 after a
	 * save stamped at 1200 counts as unsaved, and a save at 1600 clears it.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change reported through cacheListener and by each completed load or
	 * merge.
	 */
	private long lastChangeTime;
	
	// The mappings cache lives in the service, not the activity (lifecycle may differ)
	// Local changes to the cache map are broadcasted to the related activities
	private String KEY_NOTFOUND = "notfound_";
	
	/**
	 * Static, so registered maps stay reachable across service instances within the process. The
	 * map is created lazily on the first valid registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null name is ignored. A null map removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void registerCacheMap(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (map != null) {
				cacheMaps.put(file, map);
			} else {
				cacheMaps.remove(file);
			}
		}
	}
	/**
	 * Returns null for an empty name or when nothing was ever registered, so callers must handle a
	 * missing map.
	 */
	public static AudioCacheMap getCacheMap(String file) {
		if (file == null || file.length() <= 0) {
			return null;
		}
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(file);
	}

	/**
	 * Turns deletions that the map itself performs into local broadcasts: DELETED with key and
	 * path on success, otherwise an ERROR carrying a formatted message for that key.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		// This object is the listener for deletions in the local cache map
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			// The success flag comes from the map, and this listener only reports it.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built at construction so the field is non-null before onCreate runs; onCreate replaces it
	 * only when it is null or the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Assigned in onCreate and used for every broadcast the service sends or receives, so all
	 * traffic stays in-process.
	 */
	LocalBroadcastManager broadcaster;

	// Listen to cache map changes, rebroadcast the changes to the local objects
	private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
		// This object is the listener for local cache map changes
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			// The timestamp is what makes saveIfChanged and ONLY_IF_CHANGED save requests write
			// the map after any status change.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Status travels as the enum constant's name string, so receivers must map it back
			// with valueOf.
			intent.putExtra("com.velrovan.preikanankiri.extra.STATUS", status.name());
			intent.putExtra("com.velrovan.preikanankiri.extra.FILE", key);
			// Local broadcast:
			broadcaster.sendBroadcast(intent);
			// Broadcast the change to the external listener:
			if (externalListener != null) {
				// The external listener is told after the local broadcast, with the same key and
				// status.
				externalListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Called from cacheListener only when non-null.
	 */
	private AudioCacheApi.StatusListener externalListener;


	// Some specific functions offered to external objects:
	public final void setCurrentFile(String filename) {
		// An empty name does nothing, and the same name as currentFile does nothing. For the first
		// file, switchFile merges the entries gathered so far into that file's registered map.
		// Otherwise the old map is registered and saved under the old name before switching
		// without a merge. Example: after "a" is current, setCurrentFile("b") registers the map as
		// "a", saves "a", then calls switchFile("b", false).
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0) {
					switchFile(filename, true);
					return;
				}
				// Registering before saveFile guarantees the static registry points at the exact
				// map being saved for the outgoing name.
				registerCacheMap(currentFile, cacheMap);
				saveFile(currentFile);
			}
			// Without a map, there is nothing to register or save, and the switch happens
			// directly.
			switchFile(filename, false);
		}
	}
	/**
	 * Loads another cache file and merges the current map into it. The loader receiver finishes
	 * the work: it makes the loaded map current under currentFile, deletes the other file, and
	 * flags it not found so later calls skip it.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (settings != null) {
					// Uses the same "notfound_" prefix and preferences file that markNotFound
					// writes, so a flagged name never reaches the loader again.
					String key = KEY_NOTFOUND + filename;
					notFound = settings.getBoolean(key, false);
				}
			}
			// Don't merge with the current file, and skip files marked as not found
			if (!notFound && !filename.equals(currentFile)) {
				// No loadingFile mark is set here, which is why the loader receiver handles
				// MERGE_AND_DELETE broadcasts without checking loadingFile.
				Intent loadMergeIntent = new Intent(this, AudioCacheLoader.class);
				loadMergeIntent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
				loadMergeIntent.putExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", true);
				startService(loadMergeIntent);
			}
		}
	}
	/**
	 * A plain download that neither overwrites an existing file nor autoplays.
	 */
	public final boolean download(String filename) {
		return startDownload(filename, false, false, null);
	}
	/**
	 * Returns false with no map, an empty name, no network as NetworkUtils reports it, or a key
	 * not in the cache. Otherwise it returns true before any deletion has finished; the outcome
	 * arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCached(String filename) {
		// Clears cache flags and deletes the file (if any)
		if (cacheMap == null)
			return false;
		if (filename == null || filename.length() <= 0)
			return false;
		if (!NetworkUtils.isAvailable()) {
			return false;
		}
		if (cacheMap.isInCache(filename)) {
			final String key = filename;
			final String path = cacheMap.getFilePath(filename);
			// With no recorded path there is nothing to delete, so it reports success and leaves
			// the flags unchanged.
			if (path == null || path.length() <= 0) {
				return true;
			}
			File fl = new File(path);
			// When the file is already gone, the flags are reset at once and no DELETED broadcast
			// is sent.
			if (!fl.exists()) {
				cacheMap.setCompleted(filename, false);
				cacheMap.setStatus(filename, CacheItem.CacheState.READY);
				return true;
			}
			// key and path are copied into finals so the anonymous callback can reach them when
			// the background delete ends.
			FileDeleteTask deleteTask = new FileDeleteTask(
				new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onResult(boolean success) {
						// On success the entry is reset to not completed and READY before DELETED
						// is broadcast, so listeners see the new state.
						if (success) {
							cacheMap.setCompleted(key, false);
							cacheMap.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}
			);
			deleteTask.execute(path);
			return true;
		}
		return false;
	}
	/* *************************************************************************************************** */

	@Override public void onCreate() {
		// The broadcaster must exist before any receiver below registers with it, and the
		// notification manager must exist before the channel is created.
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create a notification channel for the background audio manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android O, so earlier versions skip this step.
			// The channel is low importance, hidden on the lock screen, with no badge, lights or
			// vibration.
			String name = getString(R.string.audio_manager_notification_channel);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Keeps a map built at construction and replaces only a missing map or the shared EMPTY
		// one, so listeners are never attached to the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Without this link, map changes would neither stamp lastChangeTime nor reach activities.
		cacheMap.statusListener = cacheListener;

		// Listens for all five downloader outcomes; FileDownloaderReceiver decides which ones
		// concern this service's map.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter();
			downloaderFilter.addAction("com.velrovan.preikanankiri.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velrovan.preikanankiri.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velrovan.preikanankiri.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velrovan.preikanankiri.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velrovan.preikanankiri.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				// Local broadcasts:
				broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter();
			saverFilter.addAction("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				// Local broadcasts:
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				// "" marks the saver idle, so the first startSaver call is not skipped.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter();
			loaderFilter.addAction("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				// Local broadcasts:
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				// "" marks the loader idle, so the first startLoader call is not skipped.
				loadingFile = "";
			}
		}
		// Handles results from AudioCacheUpdater, which records downloads that were tagged for a
		// cache file other than the current one.
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter();
			updaterFilter.addAction("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				// Local broadcasts:
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	@Override public void onDestroy() {
		// First unregister the receivers
		if (downloaderReceiver != null) {
			// The receivers are unregistered first so that no late broadcast can change the map or
			// counters during teardown.
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before saveIfChanged means a save still marked as running for
			// currentFile cannot make startSaver skip the final save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Then save any outstanding results
		saveIfChanged();
		if (cacheMap != null) {
			// Detaching the listeners means a map kept in the static registry no longer calls back
			// into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Routes start intents by action. START and SET_ITEM only keep the service started. SAVE_CACHE
	 * and LOAD_CACHE fall back to currentFile when FILENAME is missing or empty. DOWNLOAD and
	 * DELETE read the cache key from FROM_URI.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals("com.velrovan.preikanankiri.AudioCache.action.START")) {
			if (action.equals("com.velrovan.preikanankiri.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
				// With ONLY_IF_CHANGED set, the save runs only while hasUnsavedChanges is true;
				// without it, the save always runs.
				if (!intent.getBooleanExtra("com.velrovan.preikanankiri.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
					saveFile(filename);
				}
			} else if (action.equals("com.velrovan.preikanankiri.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
				startLoader(filename);
			} else if (!action.equals("com.velrovan.preikanankiri.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD")) {
					startDownload(intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI"),
							intent.getBooleanExtra("com.velrovan.preikanankiri.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT"));
				} else if (action.equals("com.velrovan.preikanankiri.AudioCache.action.DELETE")) {
					deleteCached(intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI"));
				}
			}
		}
		// START_NOT_STICKY means the system will not recreate the service after it is killed, so
		// pending work is not replayed.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, not onBind, when clients bind again later.
		return true;
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	/* ------------------------------------------------------------------------------------------- */
	// The following three receiver subclasses respond to the tasks that work directly on the cache map file
	//
	private boolean hasUnsavedChanges() {
		// The comparison is strict, so a change and a save stamped in the same millisecond count
		// as saved.
		return lastChangeTime > lastSaveTime;
	}

	/* ------------------ Updater Receiver object saves the cache without touching the current map ------------------ */

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * SAVED fires the autoplay intent if one was requested, releases the foreground hold for a
		 * pending key, and always broadcasts DOWNLOADED. CANCELLED and ERROR only release the
		 * hold.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.velrovan.preikanankiri.extra.PATH");
				if (intent.getBooleanExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent;
					// Get the pending intent for autoplay
					pendingIntent = intent.getParcelableExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							// A cancelled PendingIntent is ignored so that the download
							// bookkeeping below still runs.
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// Only keys still in the pending set give back a hold, so each started download is
				// counted down at most once.
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							// The set is dropped when empty, and isDownloadPending treats null as
							// having no pending keys.
							pendingDownloads = null;
						}
					}
					// Broadcast the finished download
					broadcastDownloaded(key, path);
					// The counter is clamped at zero. The last release saves any changes and
					// leaves foreground state, removing the progress notification.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/* ------------------ Saver Receiver object handles the broadcasts of the cache map saver ------------------ */

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts for any name other than savingFile are ignored. Each of the three outcomes
		 * clears savingFile and then starts a queued load.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;
				// The save time is stamped on SAVED only, so a cancelled or failed save leaves the
				// changes counted as unsaved.
				lastSaveTime = System.currentTimeMillis();
				// Broadcast the saved notification
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
				broadcaster.sendBroadcast(savedIntent);
				savingFile = "";
				// Start loading a queued file, if any
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					// Clearing the queue after startLoader also covers the case where startLoader
					// returned early because that file was already loading.
					queuedFile = "";
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;
				broadcastCancelled(filename);
				savingFile = "";
				// Start loading a queued file, if any
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					queuedFile = "";
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;
				// The failed save is reported as a generic error without a file name.
				broadcastError();
				savingFile = "";
				// Start loading a queued file, if any
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					queuedFile = "";
				}
			}
		}
	}

	/* ------------------ Loader Receiver object handles the broadcasts of the cache map loader ------------------ */

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles ordinary loads, which finish a switch to currentFile, and MERGE_AND_DELETE loads
		 * started by loadAndMerge.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updated = false;
			if ("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;
				if (intent.getBooleanExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", false)) {
					updated = false;
					if (filename.length() > 0 && !filename.equals(currentFile)) {
						// The merge path relies on the loaded map having been registered under its
						// own filename.
						AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
						if (loadedMap != null) {
							if (loadedMap != null) {
								// The loaded map is allocated independently from the current local map,
								//   merge the current map into it:
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = cacheListener;
								// Example: with current "a", merging "b" copies a's in-memory
								// entries into b's loaded map, which then becomes the current map
								// and is registered as "a"; "b" is deleted from storage, flagged
								// not found, and dropped from the registry.
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								// But make sure that this new map gets the current filename:
								registerCacheMap(currentFile, cacheMap);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory, where the cache files live.
							File fileObject = getFileStreamPath(filename);
							String path = fileObject.getAbsolutePath();
							// Delete the merged file
							if (fileObject.exists()) {
								// The result of deleting the merged file is ignored.
								FileDeleteTask fileDeleteTask = new FileDeleteTask(
									new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean success) {
										}
									}
								);
								fileDeleteTask.execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							// The merged file is no longer used, forget its map:
							if (filename != null && filename.length() > 0) {
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
							updated = true;
						}
					}
					// Stamping the change makes the next save write the merged content under
					// currentFile; a merge that found no map broadcasts nothing.
					if (updated) {
						lastChangeTime = System.currentTimeMillis();
						// Broadcast the loaded notification
						broadcastLoaded(filename);
					}
				} else {
					// If this is not the current file, then just ignore it
					if (!filename.equals(currentFile))
						return;
					// currentFile already equals filename here, so switchFile takes the registered
					// map and merges the in-memory map into it when they are different objects.
					switchFile(filename, true);
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					// Broadcast the loaded notification
					broadcastLoaded(filename);
					// The loader is marked idle only after the switch and the broadcast.
					loadingFile = "";
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFile))
					return;
				broadcastCancelled(filename);
				loadingFile = "";
			} else if ("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				// A merge source that does not exist is flagged so that loadAndMerge skips it next
				// time; loadingFile is left untouched because merge loads never set it.
				if (intent.getBooleanExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFile))
						return;
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.velrovan.preikanankiri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.FILENAME");
				// Errors from merge loads are dropped silently; ordinary loads report them only
				// when they match loadingFile.
				if (!intent.getBooleanExtra("com.velrovan.preikanankiri.extra.MERGE_AND_DELETE", false)) {
					if (filename == null || !filename.equals(loadingFile))
						return;
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/* *************************************************************************************************** */

	/**
	 *   Download stuff:
	 */
	// The pending downloads
	private Set<String> pendingDownloads;
	// And the number of currently ongoing downloads:
	private int activeDownloads = 0;
	// And the notification manager:
	private NotificationManager notificationManager;
	/**
	 * The same id names the channel created in onCreate and the channel used by the notification
	 * builder.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * startForeground and progress updates share this id, so progress updates replace the
	 * foreground notification.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;

	/**
	 * Returns true when the key is already pending, already cached, or a download was started, and
	 * false when nothing could start. The foreground state is entered before any work.
	 * activeDownloads counts the holders of that state; each terminal broadcast for a pending key
	 * releases one, and a call that starts no download releases its own.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending returns true without taking another hold.
		if (isDownloadPending(key)) {
			return true;
		}
		// Ensure foreground processing
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The counter is raised before startForeground so that every exit path below can balance
		// it.
		activeDownloads++;
		startForeground(NOTIFICATION_ID, notification);

		// With no map, an empty key or no network, the method returns false; then, and for a file
		// already cached, the foreground hold taken above is released again.
		if (cacheMap != null && key != null && key.length() > 0) {
			// If the file is already in the cache, only download again if wanted to
			File fl;
			String path;
			// A cached key whose file is missing falls through and is downloaded again.
			if (!overwrite && cacheMap.isInCache(key)) {
				path = cacheMap.getFilePath(key);
				fl = new File(path);
				if (fl.exists()) {
					// The entry is reset to READY and ALREADY_IN_CACHE is broadcast in place of
					// DOWNLOADED.
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
					// Broadcast the already in cache event
					Intent intent = new Intent();
					intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", key);
					intent.putExtra("com.velrovan.preikanankiri.extra.TO_PATH", path);
					broadcaster.sendBroadcast(intent);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				// Set the file status
				cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
				// If the folder doesn't exist, create it
				fl = new File(cacheMap.getDirectory());
				fl.mkdirs();
				// And create the path for the file
				path = cacheMap.makePath(key);
				cacheMap.setPath(key, path);
				// Activate file downloader service
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", key);
				// TO_PATH is read back from the map after setPath, so the downloader writes to the
				// path the map records.
				intent.putExtra("com.velrovan.preikanankiri.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.velrovan.preikanankiri.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", autoplay);
				// Tagging the request with the current cache file lets FileDownloaderReceiver
				// route the result if the current file changes before the download ends.
				intent.putExtra("com.velrovan.preikanankiri.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.velrovan.preikanankiri.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.velrovan.preikanankiri.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes;
				unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.velrovan.preikanankiri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				// Start the file download
				startService(intent);
				// The key is added after startService, and the hold taken above stays until a
				// terminal downloader or updater broadcast for this key.
				addPendingDownload(key);
				return true;
			}
		}
		// Reached with no map, an empty key, or no network, so this call's own hold is given back.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
		return false;
	}
	final boolean isDownloadPending(String key) {
		// Null-safe for both the set and the key.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			// ArraySet suits the small number of downloads usually in flight.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries can be cancelled. The hold is released later, when the
	 * downloader answers with CANCELLED.
	 */
	public final void cancelDownload(String filename) {
		if (cacheMap == null)
			return;
		if (filename == null || filename.length() <= 0)
			return;
		CacheItem.CacheState status = cacheMap.getStatus(filename);
		if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
			return;
		}
		Intent intent = new Intent("com.velrovan.preikanankiri.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", filename);
		intent.putExtra("com.velrovan.preikanankiri.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.velrovan.preikanankiri.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}

	/* ================================================================================================ */

	/**
	 * Accessor to get a CacheItem by key
	 */
	public final CacheItem getCacheItem(String key) {
		// After onDestroy the map is null and these accessors return neutral values: an empty
		// item, false, or "".
		if (cacheMap != null) {
			return cacheMap.getCacheItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Accessor to know if a given key exists inside
	 */
	public final boolean hasEntry(String key) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(key);
		}
		return false;
	}

	/**
	 * Mutator to update the progress of one particular local CacheItem
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Mutator to update the status of one particular local CacheItem
	 */
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Mutator to update the completed flag of one particular local CacheItem
	 */
	public final void setCompleted(String key, boolean completed) {
		if (cacheMap != null) {
			cacheMap.setCompleted(key, completed);
		}
	}

	/**
	 * Accessor to find out the absolute path of a file
	 */
	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	public final boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isInCache(key);
		}
		return false;
	}


	/* ================================================================================================ */

	// Mark a filename as not existing
	private static void markNotFound(Context context, String filename) {
		// An empty name is never flagged.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		String key = "notfound_" + filename;
		editor.putBoolean(key, true);
		// apply writes to storage in the background, while the in-memory preferences show the flag
		// at once.
		editor.apply();
	}

	// Saves the current map if it changed since the last save
	private void saveIfChanged() {
		// startSaver ignores an empty currentFile, so nothing is written before a file is chosen.
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	private void switchFile(String filename, boolean bhasMapAlready) {
		AudioCacheMap map = getCacheMap(filename);
		// With no registered map, an empty map is registered at once and the loader is started;
		// its LOADED broadcast calls back here with a merge request, so edits made in the meantime
		// are merged into the loaded map.
		if (map == null) {
			// No map known for this file yet: start with an empty one and load the file
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			// Link up with the different listeners irrespective of whatever we do with the map:
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// Merging only when asked and only between different objects stops a map from being
			// merged into itself.
			if (bhasMapAlready && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// currentFile is set at the end in both branches, after the map it refers to is in place.
		currentFile = filename;
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}
	private void startSaver(String filename, AudioCacheMap map) {
		// A different file may start while another save runs; savingFile then holds only the
		// newest name, and the saver receiver acts on that name alone.
		if (filename == null || filename.length() <= 0 || map == null
				|| filename.equals(savingFile)) {
			return;
		}
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// Make sure the map that we want to save is registered for the correct file:
		registerCacheMap(filename, map);
		saverIntent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		savingFile = filename;
		// ContextCompat uses startForegroundService on Android O and later, so the saver can run
		// while the app is in the background.
		ContextCompat.startForegroundService(this, saverIntent);
	}

	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFile)) {
			return;
		}
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		// loadingFile is marked before the service starts, so a repeat request in the meantime is
		// refused.
		loadingFile = filename;
		startService(loaderIntent);
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is kept and reused, so each progress update only changes its text and
		// progress; setOnlyAlertOnce stops repeated updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/* ================================================================================================ */

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		// FILENAME names the save or load that was cancelled.
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorFor.
		intent.putExtra("com.velrovan.preikanankiri.extra.FILE", "");
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The message goes out under ERROR_MESSAGE and the key under FILE.
		intent.putExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.velrovan.preikanankiri.extra.FILE", filename);
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		// Broadcast the deleted notification
		Intent intent = new Intent();
		// FROM_URI holds the cache key, and TO_PATH holds the file that was removed.
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", key);
		intent.putExtra("com.velrovan.preikanankiri.extra.TO_PATH", path);
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent after both ordinary loads and merges, with the name of the file that was loaded.
		intent.putExtra("com.velrovan.preikanankiri.extra.FILENAME", filename);
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		// Broadcast the finished download
		Intent intent = new Intent();
		// Uses the same extras as DOWNLOADING and ALREADY_IN_CACHE, so listeners can share one
		// handler.
		intent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", key);
		intent.putExtra("com.velrovan.preikanankiri.extra.TO_PATH", path);
		// Local broadcast:
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A receiver class to catch all possible events that can arise
	 *   during the sequence of file download (success or not),
	 *   we also handle the progress notification for that operation
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// An event counts when its AUDIO_CACHE_FILENAME tag equals currentFile or when the
			// current map already has the key; other events are dropped, except for DOWNLOADED,
			// which is passed to the updater.
			String action = intent.getAction();
			// Downloads started for the current cache file are always relevant
			String filename = intent.getStringExtra("com.velrovan.preikanankiri.extra.AUDIO_CACHE_FILENAME");
			boolean bforCurrent = filename != null && filename.equals(currentFile);
			if ("com.velrovan.preikanankiri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!bforCurrent && !cacheMap.hasEntry(key)) {
					return;
				}
				String path = intent.getStringExtra("com.velrovan.preikanankiri.extra.TO_PATH");
				// DOWNLOADING adds the key to the pending set but takes no hold; only
				// startDownload raises activeDownloads.
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				addPendingDownload(key);
				// Transmit the fact of download starting to next receiver
				Intent sourceIntent = new Intent();
				sourceIntent.setAction("com.velrovan.preikanankiri.AudioCache.broadcast.DOWNLOADING");
				sourceIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sourceIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", key);
				sourceIntent.putExtra("com.velrovan.preikanankiri.extra.TO_PATH", path);
				// Local broadcasts:
				broadcaster.sendBroadcast(sourceIntent);
			}
			// Example: startDownload("k") with current "a" leaves activeDownloads at 1 and the
			// pending set as {k}. DOWNLOADED tagged "a" marks k completed, empties the set, drops
			// activeDownloads to 0, saves, and leaves foreground state.
			if ("com.velrovan.preikanankiri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (bforCurrent || cacheMap.hasEntry(key)) {
					String path = intent.getStringExtra("com.velrovan.preikanankiri.extra.TO_PATH");
					// Mark that this item was downloaded
					cacheMap.setCompleted(key, true);
					cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					if( intent.getBooleanExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false) ) {
						PendingIntent pendingIntent;
						// Get the pending intent for autoplay
						pendingIntent = intent.getParcelableExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Downloads tagged for the current file always give back a hold, even when the
					// key already left the pending set.
					boolean releaseHold = isDownloadPending(key);
					if(bforCurrent) {
						releaseHold = true;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					if (releaseHold) {
						// Keep foreground state until all downloads are done
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download tagged for another cache file is handed to AudioCacheUpdater with
				// every original extra plus KEY, PATH and the tag; its SAVED broadcast later
				// reaches AudioCacheUpdaterReceiver.
				if(!bforCurrent) {
					// Give the file to the updater of the cache file it was requested for:
					String to_path = intent.getStringExtra("com.velrovan.preikanankiri.extra.TO_PATH");
					if (filename == null || filename.isEmpty()
					    || key == null || key.isEmpty()
					    || to_path == null || to_path.isEmpty()) {
						return;
					}
					Intent updaterIntent = new Intent("com.velrovan.preikanankiri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						updaterIntent.putExtras(intent.getExtras());
					}
					updaterIntent.putExtra("com.velrovan.preikanankiri.extra.AUDIO_CACHE_FILENAME", filename);
					updaterIntent.putExtra("com.velrovan.preikanankiri.extra.KEY", key);
					updaterIntent.putExtra("com.velrovan.preikanankiri.extra.PATH", to_path);
					// Start the updater service
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}
			if ("com.velrovan.preikanankiri.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!bforCurrent && !cacheMap.hasEntry(key)) {
					return;
				}
				// The byte counts arrive as longs and are narrowed to int for the notification
				// progress bar.
				int progressbytes = (int) intent.getLongExtra("com.velrovan.preikanankiri.extra.PROGRESS_BYTES", 0);
				int totalbytes = (int) intent.getLongExtra("com.velrovan.preikanankiri.extra.TOTAL_BYTES", 0);
				// Show the file name part of the target path
				String item = intent.getStringExtra("com.velrovan.preikanankiri.extra.TO_PATH");
				if (item == null)
					item = "";
				// Only the part after the last separator is shown: "/music/a.mp3" becomes "a.mp3",
				// with a backslash as the fallback separator.
				int pos = item.lastIndexOf('/');
				if (pos < 0)
					pos = item.lastIndexOf('\\');
				if (pos >= 0) {
					item = item.substring(pos + 1);
				}
				Notification notification = getNotificationBuilder()
					.setContentText(item)
					.setProgress(totalbytes, progressbytes, false)
					.build();
				// Notifying with NOTIFICATION_ID updates the notification shown by
				// startForeground.
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
			if ("com.velrovan.preikanankiri.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!bforCurrent && !cacheMap.hasEntry(key)) {
					return;
				}
				// The status becomes CANCELLED even when no hold is released below.
				cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
				// And remove from the pending downloads
				if (bforCurrent || isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.velrovan.preikanankiri.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.velrovan.preikanankiri.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!bforCurrent && !cacheMap.hasEntry(key)) {
					return;
				}
				cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
				String message = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
				// Without a message the generic error goes out; otherwise the message is reported
				// for this key.
				if (message == null || message.length() <= 0) {
					broadcastError();
				} else {
					broadcastErrorFor(key, message);
				}
				// Follows the same release rule as CANCELLED: the hold is given back for the
				// current file or for a key still pending.
				if (bforCurrent || isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


}
