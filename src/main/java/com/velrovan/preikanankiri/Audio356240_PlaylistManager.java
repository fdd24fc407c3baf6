/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records its progress through setStatus, which writes
 * both the volatile field and a SharedPreferences entry, so the static helpers (readStatus,
 * isLoading, isExpanding, isSaving) can query it from other components. Results go out as local
 * broadcasts carrying EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID. A successful load or
 * expansion is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come before them. CANCEL is caught in onStartCommand on the main thread,
 * so it can take effect while the worker is busy.
 */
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

public class Audio356240_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance while the process lives; written after a
     * successful uncancelled LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio356240_PlaylistManager() {
        super("Audio356240_PlaylistManager");
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so onStartCommand and onDestroy can cancel the work in progress from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and not reset in this class, so every later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    static final String
            EXTRA_FILENAME = "com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECONDS = "com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = "com.velrovan.preikanankiri.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String 
            ACTION = "com.velrovan.preikanankiri.Audio356240.PlaylistManager",
            PREFS_NAME = ACTION;
    private static final String PROP_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; it is the max age a LOAD intent gets
     * when it has no EXTRA_MAX_AGE_MILLISECONDS.
     */
    private static final int DAY_IN_MILLISECONDS  = 24 * 60 * 60 * 1000;

    static final String
            ACTION_LOAD = ACTION + ".action.LOAD",
            ACTION_EXPAND = ACTION + ".action.EXPAND",
            ACTION_SAVE = ACTION + ".action.SAVE",
            ACTION_CANCEL = ACTION + ".action.CANCEL";

    private static final String
            BROADCAST_PLAYLIST_LOADED = ACTION + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = ACTION + ".broadcast.ERROR",
            BROADCAST_PLAYLIST_EXPANDED = ACTION + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION + ".broadcast.PLAYLIST_SAVED";

    /**
     * Creates an intent that starts this service to perform action LOAD,
     * with no maximum playlist age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio356240_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the expiry check in loadPlaylist off, since that check needs maxage > 0; without
        // this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it was read, was not cancelled and is fresh; otherwise it
     * returns null with the status STALE, NOT_FOUND or ERROR_LOADING. When cancelled, the status
     * stays at the caller's LOADING. Example: maxage 86,400,000 and a timestamp 90,000,000 ms
     * before curTime give an age greater than maxage, so the result is STALE and null. A timestamp
     * in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist result = null;
        PlaylistStatus resultStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from the start of the load.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if playlist has expired
                    long age = curTime - loader.timestamp; // elapsed milliseconds
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                        // Kept null so the trailing setStatus does not overwrite STALE.
                        resultStatus = null;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    resultStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // Only a failed read sets a status here; other outcomes were set above or keep the
        // caller's LOADING.
        if (resultStatus != null) {
            setStatus(resultStatus);
        }
        return result;
    }

    /**
     * ACTION plus "." is the common prefix of every ACTION_ and BROADCAST_ name.
     */
    public static String getActionPrefix() {
        return ACTION + ".";
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PROP_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports ERROR_SAVING when the playlist is null or the filename is null or empty. Otherwise
     * it wraps the playlist in a new loader, replacing the field, so a cancel or onDestroy now
     * acts on the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio356240_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PROP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the read so isLoading returns true during it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DAY_IN_MILLISECONDS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                    // Any of the three flags turns the result into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached with the status loadPlaylist left (STALE, NOT_FOUND or
                            // ERROR_LOADING), which EXTRA_STATUS carries to receivers.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename ends the load at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String filename = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // The ids default to 0 when absent, and all four arrays are fetched with
                    // getStringArray, so callers must supply every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any work, ending the request early with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Carry the base playlist's details over to the expanded one
                                    expander.description = basePlaylist.description;
                                    expander.info = basePlaylist.info;
                                    expander.author = basePlaylist.author;
                                    expander.image = basePlaylist.image;

                                    // Builds the expanded playlist from the four parallel arrays,
                                    // keeping the base playlist's id and title.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expansion overrides any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: EXPANDED status, AudioService notified, currentPlaylist
                            // replaced and broadcast sent, then the optional save moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus first; the filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not after queued work, so the running
        // loader or expander is flagged at once. The intent still goes to super, and
        // onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
