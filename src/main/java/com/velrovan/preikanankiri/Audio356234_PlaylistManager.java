/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each request
 * arriving as an intent whose action picks the branch in onHandleIntent. Each phase is recorded as
 * a PlaylistStatus, both in a field and in private shared preferences, so other components can
 * poll it through the static getStatus helpers. Load reads a file through a PlaylistLoader and may
 * reject it by age. Expand rebuilds the current playlist with tracks from four string-array
 * resources through a PlaylistExpander, and save writes the current playlist out. Load, expand and
 * save share the static current playlist, so expand and save work only after a playlist has been
 * loaded or set, and every outcome is announced as a local broadcast.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled in turn on one worker thread, while
 * onStartCommand, onCreate and onDestroy run on the main thread.
 */
public class Audio356234_PlaylistManager
	extends
		IntentService {
	/**
	 * Request actions; ACTION_CANCEL_ID is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_LOAD_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys; unlike the actions, they lack the Audio356234 segment, so getPrefix does not
	 * cover them.
	 */
	private static final String PLAYLIST_ID_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILENAME_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_ID =
			"com.velrovan.preikanankiri.PlaylistManager.extra.STATUS";
	/**
	 * setStatus writes the status name under this key and getStatus reads it back.
	 */
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	/**
	 * Result actions, sent through LocalBroadcastManager and so seen only by receivers in this
	 * process.
	 */
	private static final String ACTION_PLAYLIST_LOADED_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.ERROR";
	private static final String SHARED_PREFERENCES_ID =
			"com.velrovan.preikanankiri.Audio356234.PlaylistManager";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, the age limit a load intent gets when it carries no
	 * max-age extra.
	 */
	private static final long MILLISECONDS_IN_A_DAY = 24 * 3600 * 1000L;
	/**
	 * Volatile because the main thread reads and cancels these from onStartCommand and onDestroy
	 * while the worker replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Static, so a loaded playlist outlives this service instance and reaches later expand and
	 * save requests and outside callers.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;
	/**
	 * Set by a cancel intent on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio356234_PlaylistManager() {
		super("Audio356234_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent with max age 0, which turns off the staleness check, so a
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filename
	) {
		final Intent result = new Intent(
			Audio356234_PlaylistManager.ACTION_LOAD_ID,
			null,
			context,
			Audio356234_PlaylistManager.class
		);

		result.putExtra(Audio356234_PlaylistManager.FILENAME_ID, filename);
		result.putExtra(Audio356234_PlaylistManager.MAX_AGE_MILLISECS_ID, 0L);

		return result;
	}

	/**
	 * Returns the loaded playlist or null. It writes FRESH itself on success, and otherwise keeps
	 * the outcome in a local status written once at the end.
	 */
	private Playlist loadPlaylist(
		/*required*/final String filename,
		final long maxAge
	) {
		Playlist result = null;
		PlaylistStatus status = null;

			// Stored in the field so a cancel or onDestroy can mark this loader as cancelled while
			// load runs.
			loader = new Playlist.PlaylistLoader();

			// runs at most once; each path leaves through a break
			while(loader != null) {
				try {
					final long now = System.currentTimeMillis();

					loader.load(
						this,
						filename
					);

					// A cancel leaves the local status null, so nothing is written here and the
					// caller's LOADING stays; a failed read gives ERROR_LOADING. The result stays
					// null.
					if((loader.isCancelled()) ||
						(loader.hasFailed())) {
						if(loader.hasFailed()) {
							status = PlaylistStatus.ERROR_LOADING;
						}

						break;
					}

					// Example: a timestamp 1,000 ms before now gives an age of 1,000; a timestamp
					// in the future gives a negative age.
					final long age = now - loader.timestamp;

					// The check runs only for a positive maxAge. With the one-day default, a file
					// stamped 25 hours ago has an age of 90,000,000, which exceeds 86,400,000, so
					// the result is STALE and null; a negative age also counts as stale.
					if(
						(maxAge > 0L) &&
						((age < 0L) ||
						(age > maxAge))
					) {
						status = PlaylistStatus.STALE;

						break;
					}

					result = loader.getPlaylist(this);
					// The local status stays null on this path, so the write at the end does not
					// overwrite FRESH.
					this.setStatus(PlaylistStatus.FRESH);

					// AudioService receives the playlist before the caller sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(result);

					break;
				} catch(FileNotFoundException fileNotFoundException) {
					status = PlaylistStatus.NOT_FOUND;

					break;
				} catch(IOException ioException) {
					ioException.printStackTrace();

					status = PlaylistStatus.ERROR_LOADING;

					break;
				}
			}

			if(status != null) {
				this.setStatus(status);
			}

		return result;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws on a string that names no
	 * constant, but setStatus only ever stores name(), so the value round-trips.
	 */
	static PlaylistStatus getStatus(
		/*required*/final ContextWrapper contextWrapper
	) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
			contextWrapper.getSharedPreferences(
				Audio356234_PlaylistManager.SHARED_PREFERENCES_ID,
				Context.MODE_PRIVATE
			);

		if(preferences != null) {
			if(preferences.contains(Audio356234_PlaylistManager.STATUS_PREFERENCE_KEY)) {
				result = PlaylistStatus.valueOf(
					preferences.getString(
						Audio356234_PlaylistManager.STATUS_PREFERENCE_KEY,
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}

		return result;
	}

	static boolean isExpanding(
		/*required*/final ContextWrapper contextWrapper
	) {
		return(
			Audio356234_PlaylistManager.getStatus(contextWrapper) ==
			PlaylistStatus.EXPANDING
		);
	}

	/**
	 * Each of these helpers reads the status persisted in preferences, so it reflects the last
	 * setStatus from any instance.
	 */
	static boolean isLoadingOrExpanding(
		/*required*/final ContextWrapper contextWrapper
	) {
		final PlaylistStatus status =
			Audio356234_PlaylistManager.getStatus(contextWrapper)
		;

		return(
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSavingOrExpanding(
		/*required*/final ContextWrapper contextWrapper
	) {
		final PlaylistStatus status =
			Audio356234_PlaylistManager.getStatus(contextWrapper)
		;

		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the common prefix of the request and result action strings.
	 */
	public static String getPrefix() {return "com.velrovan.preikanankiri.Audio356234.PlaylistManager.";}

	static Playlist getCurrentPlaylist() {
		return Audio356234_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(/*nullable*/final Playlist currentPlaylist) {
		Audio356234_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast carrying the filename when it is not null.
	 */
	private void savePlaylist(
		/*nullable*/final Playlist playlist,
		/*nullable*/final String filename
	) {
		if((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. Because status is SAVING, onDestroy leaves this loader
			// uncancelled, though a cancel intent still flags it.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}

			try {
				loader.save(
					this,
					filename
				);

				// SAVED is written before the broadcast, so a receiver that polls getStatus sees
				// it.
				this.setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();

				intent.setAction(Audio356234_PlaylistManager.ACTION_PLAYLIST_SAVED_ID);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio356234_PlaylistManager.FILENAME_ID, filename);
				broadcaster.sendBroadcast(intent);

				return;
			} catch(IOException ioException) {
				ioException.printStackTrace();
			}
		}

		// Reached on invalid arguments or after a failed write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, unlike apply, so the stored value is current once this returns.
	 */
	private void setStatus(
		/*required*/final PlaylistStatus status
	) {
		this.status = status;

		final SharedPreferences preferences =
			this.getSharedPreferences(
				Audio356234_PlaylistManager.SHARED_PREFERENCES_ID,
				Context.MODE_PRIVATE
			);

		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if(editor != null) {
				editor.putString(
					Audio356234_PlaylistManager.STATUS_PREFERENCE_KEY,
					status.name()
				);

				editor.commit();
			}
		}
	}

	/**
	 * Sends the name held in the status field, so each caller sets the error status first.
	 */
	private void broadcastError(
		/*nullable*/final String filename,
		/*nullable*/final String playlistId
	) {
		final Intent intent = new Intent();

		intent.setAction(Audio356234_PlaylistManager.ACTION_ERROR_ID);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio356234_PlaylistManager.STATUS_ID, this.status.name());

		if(filename != null) {
			intent.putExtra(Audio356234_PlaylistManager.FILENAME_ID, filename);
		}

		if(playlistId != null) {
			intent.putExtra(Audio356234_PlaylistManager.PLAYLIST_ID_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast depends on this being set before any intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a running load, but not a loader used for saving. It also cancels an expander that
		// is pending or running.
		if(
			(status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isRunning())
		) {
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(
			(expander != null) &&
			((expander.isPending()) || (expander.isRunning()))
		) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
		/*nullable*/final Intent intent
	) {
		if(intent != null) {
			final String action = intent.getAction();

			if(Audio356234_PlaylistManager.ACTION_LOAD_ID.equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding holds for the whole load,
				// including the filename check.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(Audio356234_PlaylistManager.FILENAME_ID)
				;
				// With no extra, the age limit defaults to one day; createLoadIntent always passes
				// 0.
				final long maxAgeMillis = intent.getLongExtra(
					Audio356234_PlaylistManager.MAX_AGE_MILLISECS_ID,
					Audio356234_PlaylistManager.MILLISECONDS_IN_A_DAY
				);

				if((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Catches a cancel that arrived during the load, including the case where
				// loadPlaylist returned null without writing any status.
				if((this.cancelled) ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())
				) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

					return;
				}

				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				if(
					(playlist == null)
				) {
					final Intent loadFailedIntent = new Intent();

					loadFailedIntent.setAction(Audio356234_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_ID);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadFailedIntent.putExtra(Audio356234_PlaylistManager.STATUS_ID, this.status.name());
					loadFailedIntent.putExtra(Audio356234_PlaylistManager.FILENAME_ID, filename);
					broadcaster.sendBroadcast(loadFailedIntent);

					return;
				}

				if(playlist != null) {
					final Intent loadSucceededIntent = new Intent();

					loadSucceededIntent.setAction(Audio356234_PlaylistManager.ACTION_PLAYLIST_LOADED_ID);
					loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static is set before the broadcast, so receivers can fetch the new
					// playlist through getCurrentPlaylist.
					setCurrentPlaylist(playlist);
					loadSucceededIntent.putExtra(Audio356234_PlaylistManager.FILENAME_ID, filename);
					loadSucceededIntent.putExtra(Audio356234_PlaylistManager.PLAYLIST_ID_ID, playlist.id);
					broadcaster.sendBroadcast(loadSucceededIntent);
				}
			} else if(Audio356234_PlaylistManager.ACTION_EXPAND_ID.equals(action)) {
				// Expand needs a current playlist; without one it ends in ERROR_EXPANDING with a
				// null playlist id.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Missing ids default to 0. The four ids must name string-array resources,
					// which are passed together to addTracks.
					final int filesId = intent.getIntExtra(
						Audio356234_PlaylistManager.FILES_RES_ID_ID,
						0
					);
					final int titlesId = intent.getIntExtra(
						Audio356234_PlaylistManager.TITLES_RES_ID_ID,
						0
					);
					final int descriptionsId = intent.getIntExtra(
						Audio356234_PlaylistManager.DESCRIPTIONS_RES_ID_ID,
						0
					);
					final int trackTypesId = intent.getIntExtra(
						Audio356234_PlaylistManager.TRACK_TYPES_RES_ID_ID,
						0
					);
					final String filename = intent.getStringExtra(Audio356234_PlaylistManager.FILENAME_ID);
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						((!"".equals(filename)) &&
						intent.getBooleanExtra(
								Audio356234_PlaylistManager.SAVE_AFTER_EXPANDING_ID,
								false
							))
					;

					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);

						return;
					} else if(currentPlaylist != null) {
						final Resources resources = this.getResources();

						if(resources != null) {
							expander =
								new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title
								);

							if(expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								// These fields are copied so the rebuilt playlist keeps the
								// current playlist's metadata alongside the new tracks.
								expander.description = currentPlaylist.description;
								expander.info = currentPlaylist.info;
								expander.author = currentPlaylist.author;
								expander.image = currentPlaylist.image;

								playlist =
									expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes
									)
									.build()
								;
							}
						}
					}
					// An expander cancelled from the main thread during the build ends the request
					// here, before any success status is written.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);

						return;
					}

					if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the current playlist
						// is replaced and the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null) {
							final Intent expandSucceededIntent = new Intent();

							expandSucceededIntent.setAction(Audio356234_PlaylistManager.ACTION_PLAYLIST_EXPANDED_ID);
							expandSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandSucceededIntent.putExtra(Audio356234_PlaylistManager.PLAYLIST_ID_ID, playlist.id);
							broadcaster.sendBroadcast(expandSucceededIntent);
						}

						// The save runs in this same request after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);

						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);

					return;
				}
			} else if(Audio356234_PlaylistManager.ACTION_SAVE_ID.equals(action)) {
				// savePlaylist writes SAVING again on valid input and ERROR_SAVING on invalid
				// input.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
					Audio356234_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(Audio356234_PlaylistManager.FILENAME_ID)
				);
			} else if(Audio356234_PlaylistManager.ACTION_CANCEL_ID.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still queued afterward, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(
		/*nullable*/final Intent intent,
		final int flags,
		final int startId
	) {
		if(
			(intent != null) &&
			(Audio356234_PlaylistManager.ACTION_CANCEL_ID.equals(intent.getAction()))
		) {
			this.cancelled = true;

			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(expander != null) {
				expander.cancel();
			}

			// stopSelf ends the service, which leads to onDestroy cancelling any running loader or
			// expander again.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
