package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding, and saving playlists. All playlist operations
 * available at the service level are performed when this service is started in an appropriate
 * fashion.
 * <p>
 * Playlist management activities are started via Intents with custom Actions for loading (LOAD),
 * expanding (EXPAND), saving (SAVE), or cancelling a load/expand (CANCEL).
 * <p>
 * The current playlist status is kept in shared preferences so that other components can
 * check it readily. Status update messages are posted to the LocalBroadcastManager so that
 * GUI components can act on relevant results (e.g. "loaded", "not loaded", "expanded").
 *
 * @see    IntentService
 */
public class Audio356239_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and preference names all derive from this prefix; the extra keys below use
	 * a different prefix, so changing this leaves them unchanged.
	 */
	private static final String ACTION_PREFIX = "com.velrovan.preikanankiri.Audio356239.PlaylistManager.";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The prefix minus its trailing dot, e.g. "...Audio356239.PlaylistManager." becomes
	 * "...Audio356239.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME                = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREFS_KEY_STATUS          = "STATUS";

	private static final String EXTRA_KEY_FILENAME               = "com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS      = "com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_PLAYLIST_ID            = "com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_FILES_RES_ID           = "com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID          = "com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID    = "com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID     = "com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING   = "com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_KEY_STATUS                 = "com.velrovan.preikanankiri.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so the playlist is shared by every instance and outlives onDestroy for as long as
	 * the process lives.
	 */
	private static  Playlist currentPlaylist = null;
	// volatile: also read from threads other than the loader/expander thread (status query, cancel)
	private volatile Playlist.PlaylistLoader   loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for this service instance, so later LOAD and EXPAND intents queued
	 * on it report cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Creates a PlaylistManager instance with the specified name.
	 */
	public Audio356239_PlaylistManager () {
		// IntentService uses this name for its worker thread.
		super("Audio356239_PlaylistManager");
	}

	/**
	 * Creates an Intent for starting this service to load a playlist.
	 *
	 * @param    packageContext - Context used by service clients starting this service
	 * @param    playlistFilename - filename for the playlist being requested
	 */
	static Intent createLoadIntent (Context packageContext, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio356239_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check; an intent without this extra gets the
		// one-day default instead.
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// loads the playlist from the given file; a positive max age rejects playlists saved too long ago (STALE)
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field so that a CANCEL handled on the main thread can reach the running
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				// A cancelled open leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedAge = now - loader.timestamp;
					// A negative age means the saved timestamp is later than now; that also counts
					// as STALE.
					if (maxAgeMilliSecs > 0L && (loadedAge < 0L || loadedAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieve status of most recent PlaylistManager service activity. The caller provides a context
	 * (e.g. application context or ContextWrapper).
	 *
	 * @param    context - context used for getting shared preferences
	 * @return    enumeration value indicating the most recent status or UNKNOWN if no status available
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Get the prefix for actions relevant to PlaylistManager.
	 *
	 * @return    string prefix
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist to a specified playlist.
	 *
	 * @param    playlist - playlist object instance to set as the current playlist
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Persist specified playlist to specified file and broadcast the result.
	 * 
	 * @param    playlist - playlist to persist (may be null)
	 * @param    filename - String containing the path to a playlist persistence file (may be null or empty)
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, and the
		// error broadcast may then carry no filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_KEY_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preference so broadcastError, which reads the field, reports the
	 * new status. commit() writes synchronously on the calling thread.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the most recently loaded playlist. If there is no such playlist, null is returned.
	 *
	 * @return    reference to the most recently loaded playlist or null if none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if the playlist currently in memory is in the process of being expanded.
	 *
	 * @param    context - context used for getting shared preferences
	 * @return    true if undergoing expansion, otherwise false
	 */
	static boolean isExpanding (ContextWrapper context) {
		// The status comes from shared preferences, so these checks report the last value written
		// even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the playlist currently in memory is in the process of being loaded or expanded.
	 *
	 * @param    context - context used for getting shared preferences
	 * @return    true if undergoing loading or expansion, otherwise false
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the playlist currently in memory is in the process of being saved or expanded.
	 *
	 * @param    context - context used for getting shared preferences
	 * @return    true if undergoing saving or expansion, otherwise false
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so CANCEL reaches work already
	 * running on the worker thread instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// if no max age is passed, default to 1 day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation may have arrived from the main thread during the load, so the
					// flag and both workers are checked before any result is published.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load.
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_KEY_FILENAME, filename);
								newIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, e.g. STALE or NOT_FOUND.
							newIntent.putExtra(EXTRA_KEY_STATUS, status.name());
							newIntent.putExtra(EXTRA_KEY_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					// The caller must supply all four resource IDs; 0 is not a valid resource ID,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// An empty filename disables saving. A null filename passes this check, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArray          = resources.getStringArray(filesResId);
								String[] titlesArray         = resources.getStringArray(titlesResId);
								String[] descriptionsArray   = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray     = resources.getStringArray(trackTypesResId);
								// carry the metadata of the current playlist over to the expander
								expander.info = playlist.info;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.image = playlist.image; 
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if the expander returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving runs only after a successful expansion, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its arguments pass its checks; otherwise
				// it sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here -- cancelling is handled in onStartCommand()
			}
		}
	}

}
