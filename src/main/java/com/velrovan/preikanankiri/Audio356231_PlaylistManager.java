/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast whose extras carry
 * the file name, playlist id or status name. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can check progress
 * without a service instance. A loaded or expanded playlist is kept in a static field, which a
 * later EXPAND or SAVE intent reads, so a LOAD must succeed before either has anything to work on.
 * CANCEL is handled on the main thread in onStartCommand, which flags the service and the current
 * loader or expander and then stops the service.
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

public class Audio356231_PlaylistManager extends IntentService {
    private static final String action_CANCEL = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.action.CANCEL";
    private static final String action_EXPAND = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.action.EXPAND";
    private static final String action_LOAD = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.action.LOAD";
    private static final String action_SAVE = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.action.SAVE";
    private static final String action_PREFIX = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.";

    private static final String broadcastAction_ERROR = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.broadcast.ERROR";
    private static final String broadcastAction_PLAYLIST_EXPANDED = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastAction_PLAYLIST_LOADED = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastAction_PLAYLIST_NOT_LOADED = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastAction_PLAYLIST_SAVED = "com.velrovan.preikanankiri.Audio356231.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String extra_DESCRIPTIONS_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_FILENAME = "com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME";
    private static final String extra_FILES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_MAX_AGE_MILLISECS = "com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_PLAYLIST_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_STATUS = "com.velrovan.preikanankiri.PlaylistManager.extra.STATUS";
    private static final String extra_TITLES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used when a LOAD intent lacks the max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms, so a
     * playlist saved more than a day ago counts as stale.
     */
    private static final long default_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Names the SharedPreferences file that setStatus writes and readStatus reads; both must use
     * the same name for the stored status to round-trip.
     */
    private static final String tag = "com.velrovan.preikanankiri.Audio356231.PlaylistManager";

    /**
     * Created in onCreate; LocalBroadcastManager delivers only to receivers registered in this
     * process, so every result broadcast stays inside the app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; once set it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each expand and cancelled from the main thread by onStartCommand or onDestroy,
     * so it is volatile like the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader ran last, whether it was loading or saving; onDestroy looks at status
     * to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance: a playlist loaded by one LOAD intent is
     * still there for a later EXPAND or SAVE, even after the service has stopped and been
     * recreated in the same process.
     */
    private static Playlist loadedPlaylist;

    public Audio356231_PlaylistManager() {
        super("Audio356231_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String remoteFilename) {
        Intent intent = new Intent(action_LOAD, null,
                context, Audio356231_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, remoteFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
        // when the limit is positive; intents built here therefore accept a saved playlist of any
        // age.
        final long maxAgeInMillisecondsAsLong = 0;
        intent.putExtra(extra_MAX_AGE_MILLISECS,
                maxAgeInMillisecondsAsLong);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error.
     * A cancel returns without changing status, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String remoteFilename, final long maxAgeInMilliseconds) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent inside load() does not add to
                // the computed age.
                final long currentTimeInMilliseconds = System.currentTimeMillis();

                loader.load(this, remoteFilename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }

                // For example, a current time of 100000000 and a loader timestamp of 10000000 give
                // an age of 90000000 ms.
                final long playlistAgeInMilliseconds = currentTimeInMilliseconds - loader.timestamp;

                // With a max age of 86400000, the age 90000000 is over the limit, so STALE is set
                // and null returned; a negative age, meaning a timestamp ahead of the clock, is
                // also treated as stale.
                if (maxAgeInMilliseconds > 0
                        && (playlistAgeInMilliseconds < 0
                            || playlistAgeInMilliseconds > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                }
                else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED, and only
                    // for a fresh playlist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (final FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when nothing is stored. The
     * stored text is a constant's name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final String statusName = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String serializedStatus = null;
        SharedPreferences storage = context.getSharedPreferences(
                tag,
                Context.MODE_PRIVATE);

        if (storage != null && storage.contains(statusName)) {
            serializedStatus = storage.getString(statusName, status.name());
            status = PlaylistStatus.valueOf(serializedStatus);
        }

        return status;
    }

    /**
     * Every action_ and broadcastAction_ string in this class starts with this prefix, so a caller
     * can match all of them by it.
     */
    public static String getActionPrefix()
    {
        return action_PREFIX;
    }

    /**
     * Returns the playlist shared through the static field; onHandleIntent stores each newly
     * loaded or expanded playlist there before broadcasting.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to remoteFilename and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an ERROR
     * broadcast carrying the name.
     */
    private void savePlaylist(final Playlist playlist, final String remoteFilename) {
        boolean playlistSaved = false;

        if (playlist != null && remoteFilename != null && !"".equals(remoteFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with a saving loader matters to onDestroy, which leaves
            // the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, remoteFilename);
                playlistSaved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (final IOException exception) {
                exception.printStackTrace();
            }
        }

        if (playlistSaved) {
            final Intent modifiedBroadcast = new Intent();
            final String action = broadcastAction_PLAYLIST_SAVED;
            modifiedBroadcast.setAction(action);
            modifiedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            modifiedBroadcast.putExtra(extra_FILENAME,
                    remoteFilename);
            broadcaster.sendBroadcast(modifiedBroadcast);
        }
        else {
            // After an IOException the status is still SAVING until this line overwrites it.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(remoteFilename, null);
        }
    }

    /**
     * Updates the field first, then writes the name with commit(), which is synchronous, so a
     * readStatus call made right afterwards already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences storage = getSharedPreferences(
                tag,
                Context.MODE_PRIVATE);

        if (storage != null) {
            final SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, adding the file name and playlist id only when
     * they are non-null; callers set the failure status first, so the status extra says why the
     * request failed.
     */
    private void broadcastError(final String remoteFileName, final String playlistId) {
        final Intent modifiedBroadcast = new Intent();
        final String action = broadcastAction_ERROR;
        modifiedBroadcast.setAction(action);
        modifiedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        modifiedBroadcast.putExtra(
                extra_STATUS,
                status.name());
        if (remoteFileName != null) {
            modifiedBroadcast.putExtra(
                    extra_FILENAME,
                    remoteFileName);
        }
        if (playlistId != null) {
            modifiedBroadcast.putExtra(
                    extra_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(modifiedBroadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save already under way can finish
        // its write; any other running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = com.velrovan.preikanankiri.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whether it has already started or is only pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String remoteFilename = intent.getStringExtra(
                        extra_FILENAME);
                // A missing extra falls back to the one-day default; intents built by
                // createLoadIntent carry 0, which disables the age check.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        extra_MAX_AGE_MILLISECS,
                        default_MAX_AGE_MILLISECS);

                if (remoteFilename != null && !"".equals(remoteFilename)) {
                    final Playlist loadedPlaylist =
                        loadPlaylist(remoteFilename,
                                maxAgeInMilliseconds);

                    // Checked after loadPlaylist returns, so a cancel that arrives mid-load wins
                    // over whatever result was produced; it also counts the service-wide flag and
                    // the expander's state.
                    final boolean loadOrExpandCancelled = cancelled || 
                            (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled());
                    
                    if (loadOrExpandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(remoteFilename, null);
                    }
                    else if (loadedPlaylist == null) {
                        final Intent modifiedBroadcast = new Intent();
                        final String broadcastAction =
                                broadcastAction_PLAYLIST_NOT_LOADED;
                        modifiedBroadcast.setAction(broadcastAction);
                        modifiedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        modifiedBroadcast.putExtra(
                                extra_STATUS,
                                status.name());
                        modifiedBroadcast.putExtra(
                                extra_FILENAME,
                                remoteFilename);
                        broadcaster.sendBroadcast(modifiedBroadcast);
                    }
                    else if (loadedPlaylist != null) {
                        final Intent modifiedBroadcast = new Intent();
                        final String broadcastAction =
                                broadcastAction_PLAYLIST_LOADED;
                        modifiedBroadcast.setAction(broadcastAction);
                        modifiedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver that reacts by sending EXPAND
                        // or SAVE finds this playlist.
                        setLoadedPlaylist(loadedPlaylist);
                        modifiedBroadcast.putExtra(
                                extra_FILENAME,
                                remoteFilename);
                        modifiedBroadcast.putExtra(
                                extra_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcaster.sendBroadcast(modifiedBroadcast);
                    }
                }
                else {
                    // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(remoteFilename, null);
                }
            }
            else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept from an earlier LOAD or EXPAND; with none,
                // the outer else reports ERROR_EXPANDING with a null id.
                Playlist originalPlaylist = getLoadedPlaylist();

                String playlistId = null;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    final int defaultResId = 0;

                    // All four resource ids must be supplied: the default 0 is never a valid
                    // Android resource id, so getStringArray would throw
                    // Resources.NotFoundException for any id that is missing.
                    final int filesResId =
                        intent.getIntExtra(extra_FILES_RES_ID, defaultResId);

                    final int titlesResId =
                        intent.getIntExtra(extra_TITLES_RES_ID, defaultResId);

                    final int descriptionsResId =
                            intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, defaultResId);
                    
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    extra_TRACK_TYPES_RES_ID,
                                    defaultResId);

                    final boolean defaultSaveAfterExpanding = false;

                    final String remoteFilename =
                        intent.getStringExtra(extra_FILENAME);

                    // "".equals(null) is false, so a missing filename still passes this test when
                    // the flag is set; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(remoteFilename)
                                && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING,
                                                          defaultSaveAfterExpanding);

                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts ends the request with
                    // CANCELLED_EXPANDING, and no expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the original's id and title here, then copies
                            // description, info, author and image before adding tracks from the
                            // four arrays.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.description = originalPlaylist.description;
                                expander.info = originalPlaylist.info;
                                expander.author = originalPlaylist.author;

                                expander.image = originalPlaylist.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled in the meantime is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The order is EXPANDED status, AudioService notice, static store,
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent modifiedBroadcast = new Intent();
                            final String broadcastAction =
                                broadcastAction_PLAYLIST_EXPANDED;
                            modifiedBroadcast.setAction(broadcastAction);
                            modifiedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            modifiedBroadcast.putExtra(
                                    extra_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(modifiedBroadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,
                                    remoteFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (action_SAVE.equals(action)) {
                // Saves whatever playlist is currently stored statically; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String remoteFilename = intent.getStringExtra(extra_FILENAME);
                savePlaylist(getLoadedPlaylist(), remoteFilename);
            }
            else if (action_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued for
     * onHandleIntent, so a CANCEL can reach a load or expand that is still running on the worker
     * thread.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = com.velrovan.preikanankiri.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id asks for the service to stop even if other intents
                // are still queued.
                stopSelf();
            }
        }
    
        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
