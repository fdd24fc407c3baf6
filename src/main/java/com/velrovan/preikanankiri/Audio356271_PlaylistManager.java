package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving and expanding of the playlist, asynchronously.
 */
public class Audio356271_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing actions and broadcasts, this string without its trailing dot names the
	 * preferences file that holds the persisted status. Changing it loses any status already
	 * stored.
	 */
	private static final String ACTION_PREFIX = "com.velrovan.preikanankiri.Audio356271.PlaylistManager.";
	// Intent extras use a prefix without the "Audio356271" part
	private static final String EXTRA_PREFIX = "com.velrovan.preikanankiri.PlaylistManager.";

	/**
	 * Action for loading the playlist from an external file. Supply a filename via the
	 * {@link #EXTRA_FILENAME} Intent extra.
	 * 
	 * @see Context#startService(Intent)
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action for saving the playlist to an external file. This uses the
	 * current playlist in memory, which can be set either by loading
	 * a playlist or expanding it (with {@link #ACTION_EXPAND}).
	 * The file to save to is given via the {@link #EXTRA_FILENAME} Intent extra.
	 * 
	 * @see #ACTION_EXPAND
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action for expanding the current playlist (in memory), which has to be set
	 * beforehand (for example by loading it with {@link #ACTION_LOAD}).
	 * The data for the expansion is supplied via the
	 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID}
	 * Intent extras.
	 * The expanded playlist is also saved to the location given by the
	 * {@link #EXTRA_FILENAME} extra if the
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} extra is set to <code>true</code>.
	 * 
	 * @see #ACTION_LOAD
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action for canceling the playlist loading/saving/expanding.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast action, which is sent if/when the playlist has been successfully loaded.
	 * The file from which the playlist was loaded is supplied via the
	 * {@link #EXTRA_FILENAME} Intent extra.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action, which is sent if/when the playlist was not loaded successfully.
	 * The file from which the playlist was loaded is supplied via the
	 * {@link #EXTRA_FILENAME} Intent extra. The current status is given via
	 * the {@link #EXTRA_STATUS} Intent extra.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action, which is sent if/when the playlist has been successfully saved.
	 * The file to which the playlist was saved is supplied via the
	 * {@link #EXTRA_FILENAME} Intent extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action, which is sent if/when the playlist has been successfully expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action, which is sent when an operation failed or was cancelled.
	 * The status is given via the {@link #EXTRA_STATUS} Intent extra; the file name and
	 * playlist ID are supplied via {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
	 * if they are known.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Intent extra containing the name of the current {@link PlaylistStatus} of the PlaylistManager.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Intent extra containing a file name, which can be used with an Intent whose action is
	 * {@link #ACTION_LOAD}, {@link #ACTION_SAVE} or {@link #ACTION_EXPAND}, to specify the
	 * file to load from/save to.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Intent extra containing a playlist unique ID.
	 * 
	 * @see Playlist#playlistId
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * String-array resource IDs used by ACTION_EXPAND. Each is read with a default of 0 when
	 * absent.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent extra containing the maximum age (in milliseconds) allowed for a playlist to be
	 * considered fresh. A value of zero or less disables the check.
	 * If not supplied, the default is to allow a maximum playlist age of 86400000 milliseconds
	 * (= 24 hours).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Intent extra containing a flag to save the playlist after it has been expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * setStatus also persists it for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced for every load or save. It may be cancelled from onStartCommand or onDestroy on the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL on the main thread and never reset, so it also applies to any later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Constructor for PlaylistManager.
	 */
	public Audio356271_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio356271_PlaylistManager.class.getSimpleName());
	}
	/**
	 * Creates an <code>Intent</code> object with the given <code>context</code> and with the
	 * <code>ACTION_LOAD</code> action. It also assigns the <code>filename</code> to the
	 * appropriate Intent field and disables the maximum age check.
	 * 
	 * @param context The context.
	 * @param filename The name of the file to load.
	 * @return An Intent (which can then be passed as a parameter to Context.startService,
	 * for example).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio356271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so an explicit load accepts a playlist however old. Without
		// this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// Do *not* call this on the UI thread!
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		Playlist r = null;
		if (loader != null) {
			try {
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return r;
				}
				long loadedAt = loader.timestamp;
				long age = millis - loadedAt;
				// Age is measured from just before loading. With maxAge 86400000 and loadedAt
				// 90000000 ms earlier, the playlist is STALE. A negative age (loadedAt in the
				// future) is also STALE.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				r = loader.getPlaylist(this);
				// FRESH is persisted before AudioService is told about the playlist.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(r);
			}
			catch (FileNotFoundException fnfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return r;
	}
	/**
	 * Returns the last status of the PlaylistManager that was written to the preferences.
	 * 
	 * @see #status
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as setStatus; the two must stay in sync.
		SharedPreferences sp = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			if (sp.contains("STATUS"))
				r = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return r;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist p) {
		Audio356271_PlaylistManager.currentPlaylist = p;
	}
	// Do *not* call this on the UI thread!
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(saved);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Sets the status of the PlaylistManager and writes the value to preferences
	 * (for future instances of this class to read).
	 * 
	 * @see #readStatus
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		// Blocking is acceptable because this runs on the worker thread.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	/**
	 * Sends whatever status is current, so callers set the error status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}
	static Playlist getCurrentPlaylist() {
		return Audio356271_PlaylistManager.currentPlaylist;
	}
	/**
	 * These read the persisted status, so they answer even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (Audio356271_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = Audio356271_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = Audio356271_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Results go through the in-process LocalBroadcastManager, so only receivers registered in
		// this app get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so destroying the service does not cancel a save
		// under way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// DAY_IN_MILLIS is 86400000, the 24-hour default.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist r = loadPlaylist(filename, maxAge);
				// A cancel request or the loader and expander states checked here override any
				// playlist that was read, giving CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// EXTRA_STATUS carries the status left by loadPlaylist, for example STALE or
				// NOT_FOUND, so receivers can tell why.
				if (r == null) {
					// Loading failed
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
					return;
				}
				if (r != null) {
					// Loading succeeded.
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load.
					currentPlaylist = r;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, r.id);
					broadcaster.sendBroadcast(loaded);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist r = null;
				if (playlist == null) {
					// Expansion always uses the current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// All four array IDs are required: getStringArray throws
				// Resources.NotFoundException for an ID of 0.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the current playlist's ID, name and
						// metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.info = playlist.info;
							expander.image = playlist.image;
							r = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over any result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (r == null) {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (r != null) {
					// Expansion succeeded.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(r);
					if (r != null) {
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = r;
						expanded.putExtra(EXTRA_PLAYLIST_ID, r.id);
						broadcaster.sendBroadcast(expanded);
					}
					// Saving moves the persisted status on to SAVING and then SAVED or
					// ERROR_SAVING, so EXPANDED does not remain the final status.
					if (saveAfterExpanding) {
						savePlaylist(r, filename);
						return;
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and this
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued. A cancel handled in onHandleIntent
	 * would wait until the current work finished. The cancel intent is still queued, where it
	 * matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
