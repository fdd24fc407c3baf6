/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through PlaylistLoader and
 * checks its age. EXPAND rebuilds the current playlist from four string array resources with
 * PlaylistExpander and can then save it. SAVE writes the current playlist through PlaylistLoader.
 * The current playlist is a static field that callers set and read, and each step's PlaylistStatus
 * goes both to a field and to private shared preferences, where getStatus and the is... helpers
 * poll it. CANCEL is acted on at once in onStartCommand on the main thread: it flags the running
 * loader and expander and stops the service.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velrovan.preikanankiri.Playlist.PlaylistExpander;
import com.velrovan.preikanankiri.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the playlist.
 */
public class Audio356237_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives any one service instance; every instance in the process
	 * reads and replaces the same playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate, so every broadcast sent from onHandleIntent, savePlaylist or
	 * sendErrorBroadcast relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is never cleared,
	 * so once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save. onStartCommand and onDestroy read it on
	 * the main thread to mark it cancelled while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Created only by the EXPAND branch and null until then; the cancel paths and the checks in
	 * onHandleIntent test it for null before use.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Creates an {@link Intent} that loads a playlist from the given file name
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		// The filename extra uses the same key onHandleIntent reads, and a null or empty name ends
		// there in ERROR_LOADING with an error broadcast.
		Intent intent;

		// The action string must match the one onHandleIntent compares against, or the intent is
		// ignored.
		intent = new Intent("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.LOAD", null, context, Audio356237_PlaylistManager.class);
		intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
		// a maximum age of zero disables the expiration check
		intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is missing, or when it is
	 * too old. With maxAgeMillis <= 0 any age is accepted. A cancelled load sets no status, so
	 * the status stays LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist;
		PlaylistStatus eventualStatus;

		// eventualStatus collects a failure status so it is written once at the end. A fresh or
		// stale result sets its own status directly, and a cancelled load leaves it null.
		eventualStatus = null;
		playlist = null;
		// Each load replaces the loader field, so a cancel from onStartCommand reaches the loader
		// that is running now rather than an earlier one.
		loader = new PlaylistLoader();
		if(null != loader) {
			try {
				// The current time is taken before loading. For example, a file stamped two hours
				// earlier has an age of 7200000 ms, which is within the one-day default of
				// 86400000 ms.
				long now = System.currentTimeMillis();
				// load runs synchronously on the worker thread; its outcome is read back
				// afterwards from isCancelled, hasFailed and timestamp.
				loader.load(this, fileName);
				if((loader.isCancelled() || loader.hasFailed())) {
					// user requested cancel or error
					if(loader.hasFailed()) {
						// A cancelled load sets nothing here. onHandleIntent then sees the
						// loader's cancelled state after this method returns and reports
						// CANCELLED_LOADING.
						eventualStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else {
					// successfully loaded file if it exists; now check expiration
					long age = now - loader.timestamp;
					if(maxAgeMillis > 0) {
						// A negative age means the file's timestamp is later than now. That also
						// counts as stale.
						if(age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);

							// Returns null with STALE set, so onHandleIntent sends
							// PLAYLIST_NOT_LOADED carrying that status.
							return playlist;
						}
					}//~expiration time check
					// getPlaylist is called only after the age check passes, so a stale file never
					// becomes the returned playlist.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnfe) {
				// A missing file gets its own status, so receivers can tell NOT_FOUND apart from a
				// read failure reported as ERROR_LOADING.
				eventualStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e) {
				e.printStackTrace();
				eventualStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Null here means either a success or a cancelled load, and neither should overwrite
			// the status already set.
			if(null != eventualStatus) {
				setStatus(eventualStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers need no service instance. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences preferences;
		String statusName;
		PlaylistStatus retval;

		retval = PlaylistStatus.UNKNOWN;
		// Same preferences name and mode as setStatus uses; if the two differed, contains would
		// fail and this method would return UNKNOWN.
		preferences = contextWrapper.getSharedPreferences("com.velrovan.preikanankiri.Audio356237.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key leaves UNKNOWN, so none of the is... checks match before the first
		// setStatus call.
		if(null != preferences && preferences.contains("STATUS")) {
			statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusName);
		}

		return retval;
	}

	public static String getPreferencePrefix() {
		// This is the preferences file name that setStatus and getStatus use, followed by a dot.
		return "com.velrovan.preikanankiri.Audio356237.PlaylistManager.";
	}


	/**
	 * EXPAND and SAVE read this static field on the worker thread instead of an intent extra, so
	 * callers set it before sending those intents.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String intentFileName) {
		// For invalid input no SAVING is set here and the code falls through to ERROR_SAVING; a
		// SAVE request has already set SAVING in onHandleIntent, an expansion has not.
		if(null != playlist && null != intentFileName && !"".equals(intentFileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save loader; because the status
			// is SAVING, onDestroy does not mark it cancelled.
			this.loader = new PlaylistLoader(playlist);
			if(null == this.loader) {
				return;
			}
			try {
				// save runs synchronously on the worker thread; only an IOException reaches the
				// error path below.
				this.loader.save(this, intentFileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", intentFileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or after an IOException; the successful path returns
		// earlier.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// intentFileName may be null here, and the error broadcast then carries no FILENAME extra.
		this.sendErrorBroadcast(intentFileName, null);
	}

	private void setStatus(PlaylistStatus value) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		// The field is updated before the preferences write, so sendErrorBroadcast sees the new
		// value whatever commit returns.
		this.status = value;
		preferences = this.getSharedPreferences("com.velrovan.preikanankiri.Audio356237.PlaylistManager", Context.MODE_PRIVATE);
		if(null != preferences) {
			editor = preferences.edit();
			if(null != editor) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Both identifying extras are optional, so receivers must handle an error broadcast that
	 * carries neither a file name nor a playlist id.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from this.status, so setStatus has to run before this broadcast is
		// sent.
		intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", this.status.name());
		if(null != fileName) {
			intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
		}
		if(null != playlistId) {
			intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Audio356237_PlaylistManager() {
		super("Audio356237_PlaylistManager");
	}

	/**
	 * Null until the first successful load or expansion, or a setCurrentPlaylist call from
	 * outside.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These polls read the persisted value, so a status written in an earlier run stays in effect
	 * until the next setStatus overwrites it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);

		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);

		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One LocalBroadcastManager per instance; it delivers only to receivers inside this
		// process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so destroying the service does
		// not cancel a save.
		if(this.status != PlaylistStatus.SAVING && this.loader != null &&
				this.loader.isRunning()) {
			// The same cancellation step onStartCommand uses for the loader: only the state field
			// is changed.
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is pending or running is cancelled; a finished one is left as it is.
		if(null != this.expander &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without any status change or broadcast.
		if(null == intent) {
			return;
		}
		final String action = intent.getAction();
		if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is written before the file name is checked, so even an invalid request
			// briefly shows as loading to getStatus callers.
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(null == fileName || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Checked after loading, so a cancel that arrives during the load discards the result.
			if(this.cancelled ||
					(this.loader != null &&
							this.loader.isCancelled()) ||
					(this.expander != null &&
							this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(fileName, null);
				return;
			}
			// A non-null playlist means a fresh, complete load; every other result of loadPlaylist
			// reaches the else branch below.
			if(playlist != null) {
				if(null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a successful load.
					this.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
					// The id goes with the file name so a receiver can tell which playlist was
					// loaded.
					broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		}
		else
		if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPANDING is written before any check, so isExpanding and the other is...OrExpanding
			// helpers report the work from this point on.
			this.setStatus(PlaylistStatus.EXPANDING);
			String playlistId;
			Playlist loadedPlaylist, expandedPlaylist;

			expandedPlaylist = null;
			// Expanding works on the playlist held by the last successful load or expansion.
			loadedPlaylist = this.currentPlaylist;
			if(null != loadedPlaylist) {
				playlistId = loadedPlaylist.id;
			}//~if a playlist is loaded
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				// There is no playlist id to report, so the error broadcast carries neither extra.
				this.sendErrorBroadcast(null, null);
				return;
			}//~else error
			// Each ID must name a string array resource; with the default 0, getStringArray
			// throws.
			int filesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
			// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) &&
					intent.getBooleanExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Checked before any resource is read, so a cancel that arrived before this intent was
			// handled skips the expansion entirely.
			if(this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, loadedPlaylist.id);
				return;
			}//~return immediately
			else
			if(null != loadedPlaylist) {
				final Resources resources = getResources();
				if (resources != null) {
					this.expander = new PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.title);
					if (this.expander != null) {
						// All four arrays are read before any track is added; an exception thrown
						// here leaves the persisted status at EXPANDING.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = loadedPlaylist.author;
						this.expander.info = loadedPlaylist.info;
						this.expander.description = loadedPlaylist.description;
						this.expander.image = loadedPlaylist.image;
						// Metadata is copied from the loaded playlist before expanding so the
						// expanded playlist keeps it.
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}//~if playlist expander created
				}//~if resources
			}//~if playlist
			// A cancel that arrives during addTracks or build is seen only here, after the work,
			// and the result is dropped.
			if(null != this.expander &&
					this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
				return;
			}//~if cancelled
			if(null != expandedPlaylist) {
				// EXPANDED is set and AudioService is told before the broadcast goes out, the same
				// order the load path uses.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(null != expandedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one as the current playlist.
					this.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast and then overwrites the status with
				// SAVING and SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}//~if expanded
			else {
				// A null result, including the case with no Resources, ends here with
				// ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
			}
		}
		else
		if("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set here even for a request that savePlaylist will then reject with
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
			// Saves whatever is current. If nothing has been loaded this is null, which gives
			// ERROR_SAVING.
			Playlist playlist = this.currentPlaylist;
			this.savePlaylist(playlist, fileName);
		}
		else if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand

		}//~else cancel
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it for onHandleIntent, so a cancel takes effect while an earlier request is still
		// running.
		if(null != intent) {
			String action = intent.getAction();
			if("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(null != this.loader) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != this.expander) {
					this.expander.cancel();
				}
				// Stops the service, which runs onDestroy.
				this.stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
