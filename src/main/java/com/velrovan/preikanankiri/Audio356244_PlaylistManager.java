/*
 * Loads a playlist from a file, adds tracks from string-array resources to the current playlist,
 * and saves a playlist to a file, handling one request at a time on the IntentService worker
 * thread. Callers start it with request intents, and results come back as local broadcasts
 * carrying the filename, playlist id or status. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static status helpers can report progress from any
 * context. A successful load or expand replaces the static current playlist, which later expand
 * and save requests read, so a load (or setCurrentPlaylist) has to come first. A cancel intent is
 * handled in onStartCommand on the main thread and reaches the running work through volatile
 * fields.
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

public class Audio356244_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; broadcasts read this field, while the static getStatus
     * helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and stays
     * set after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Holds the loader of the last load or the last save, whichever ran most
     * recently.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.velrovan.preikanankiri.Audio356244.PlaylistManager.";
    }

    public static final String INTENT_ACTION_PREFIX = getActionPrefix();
    /**
     * The preference file name is the action prefix without its trailing dot, e.g.
     * "com.velrovan.preikanankiri.Audio356244.PlaylistManager".
     */
    private static final String PREF_NAMESPACE = INTENT_ACTION_PREFIX.replaceAll("\\.$", "");

    /**
     * Extra keys use their own prefix, not INTENT_ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.velrovan.preikanankiri.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each action is the prefix plus a suffix, e.g.
     * "com.velrovan.preikanankiri.Audio356244.PlaylistManager.action.LOAD"; broadcasts follow the
     * same pattern.
     */
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Key inside the PREF_NAMESPACE file under which setStatus stores the status name.
     */
    private static final String SHARED_PREF_LOADER_STATUS = "STATUS";

    /**
     * Puts a maximum age of 0, which loadPlaylist reads as no limit, so this load accepts a file
     * of any age; without the extra, onHandleIntent would apply one day.
     */
    static Intent createLoadIntent(Context context, String fname) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio356244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or throws. On
     * cancellation the status stays LOADING; hasFailed gives ERROR_LOADING. The loader is kept
     * in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String fname, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, fname);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // currentTime is taken before load, so with a maximum age of 86400000 a file
                    // stamped 3600000 ms earlier has age 3600000 and is FRESH, while one stamped
                    // 90000000 ms earlier is STALE. A timestamp later than currentTime gives a
                    // negative age, which is STALE unless the maximum age is non-positive.
                    long lastUpdate = loader.timestamp;
                    long ageMillis = currentTime - lastUpdate;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus persisted, so any context of the app can query it, even with no service
     * running; gives UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREF_NAMESPACE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREF_LOADER_STATUS)) {
                String s = sharedPreferences.getString(SHARED_PREF_LOADER_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING both count, since an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast is sent. Success sets
     * SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String fname) {
        if (playlist != null && fname != null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand can still flag it; onDestroy leaves it
            // running while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fname);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fname);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the preconditions fail or the save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fname, null);
    }

    public Audio356244_PlaylistManager() {
        super("Audio356244_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a pending or running load unless a save is in progress, so a save is allowed to
        // finish while a load is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so loads, expands and saves
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                final Playlist playlist;
                if (fname != null && !"".equals(fname))
                    playlist = loadPlaylist(fname, maxAge);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                    return;
                }
                // Any cancellation wins over a result: a playlist that loaded anyway is not
                // broadcast as loaded, and the status becomes CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fname, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fname);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, e.g. STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fname);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; without a prior load or
                // setCurrentPlaylist, it ends at once with ERROR_EXPANDING.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fname) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Each resource id defaults to 0 when its extra is absent.
                            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            final int descriptionsResId = intent
                                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                            // Kept in a field so a cancel intent or onDestroy can call cancel on
                            // it while addTracks runs.
                            expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                final String filesArray[] = res.getStringArray(filesResId);
                                final String titlesArray[] = res.getStringArray(titlesResId);
                                final String descriptionsArray[] = res
                                        .getStringArray(descriptionsResId);
                                final String trackTypesArray[] = res.getStringArray(trackTypesResId);
                                // Copies the base playlist's metadata so the expanded playlist
                                // keeps its author, info, description and image.
                                expander.author = basePlaylist.author;
                                expander.info = basePlaylist.info;
                                expander.description = basePlaylist.description;
                                expander.image = basePlaylist.image;
                                // The four arrays go to addTracks in files, titles, descriptions,
                                // track types order, and build produces the expanded playlist.
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }
                // Checked after building, so a cancel that arrived mid-expand discards the result
                // and reports CANCELLED_EXPANDING with the base playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one as current, so later saves
                        // and expands use it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, fname);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fname = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fname);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so
        // cancellation can reach work already running on the worker thread. stopSelf then asks the
        // service to stop, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAMESPACE,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_LOADER_STATUS, status.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fname, String playListid) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell which kind of failure or cancellation happened; the
        // filename and playlist id are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fname != null)
            broadcast.putExtra(EXTRA_FILENAME, fname);
        if (playListid != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playListid);
        broadcastManager.sendBroadcast(broadcast);

    }
}
