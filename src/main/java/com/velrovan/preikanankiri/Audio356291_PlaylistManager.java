/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences under "STATUS", so other components can poll progress
 * through the static readStatus, isLoading, isExpanding and isSaving helpers. The playlist from
 * the last successful load or expansion is held in a static field, and EXPAND and SAVE work from
 * it, so a load or setCurrentPlaylist must come first. A cancel request is handled on the main
 * thread in onStartCommand, which flags it, marks the loader and builder cancelled and stops the
 * service, while the worker checks those marks after each step.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for background manipulation of {@link Playlist} objects.
 */
public class Audio356291_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to saveStatus, and is the value that error and not-loaded
     * broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Current playlist status
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;    // True if there is a request to cancel operations
    /**
     * Replaced by every load and save, and kept in a field so that onStartCommand and onDestroy
     * can reach a loader that is still running.
     */
    private volatile Playlist.PlaylistLoader storage;    // Loader to store or read a playlist
    /**
     * Created for each expansion, and stays set after it ends, so later load checks in
     * onHandleIntent also see its cancelled state.
     */
    private volatile Playlist.PlaylistExpander builder;    // Builder to create a playlist step by step
    /**
     * Static, so it outlives a single service instance for as long as the process lives. It is
     * written by setCurrentPlaylist and by each successful load or expansion.
     */
    private static Playlist currentPlaylist;    // Current playlist

    /**
     * Sends broadcasts only within this app's process, and is obtained in onCreate before any
     * intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Create a load intent with the given file name
     * and without a max age limit
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio356291_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
        // the limit is above zero. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Instantiate a playlist storage and load content from the stored file
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilli){
        // Assigned before loading starts so that a cancel arriving from the main thread can mark
        // this loader while it reads.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;

        Playlist playlist = null;
        try {
            // The clock is read before the load, so the time spent loading does not count toward
            // the file's age.
            long tCurrent = System.currentTimeMillis();
            storage.load(this, fileName);
            // A stopped load returns null without changing the status, so it stays LOADING; a
            // failed one sets ERROR_LOADING.
            if (storage.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed()) return playlist;

            // With the one-day default of 86,400,000 ms, a stored timestamp 90,000,000 ms before
            // tCurrent gives an age over the limit, so the result is STALE and null. A timestamp
            // in the future gives a negative age and is also stale.
            long age = tCurrent - storage.timestamp;
            if ((maxAgeMilli > 0) && (age < 0 || age > maxAgeMilli)){
                saveStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // FRESH is set only once getPlaylist has returned, so any exception before this point
            // leaves an error status instead.
            playlist = storage.getPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent stores it as current and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnf){
            saveStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex){
            ioex.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Get the playlist loading/expanding status
     * @param context The context of the calling activity
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

        // Same preferences name and key as saveStatus, so this reads what the worker last
        // committed.
        String sett = "com.velrovan.preikanankiri.Audio356291.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(sett, MODE_PRIVATE);

        String key = "STATUS";
        if (settings != null && settings.contains(key)) {
            // Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException
            // for a stored string that matches no constant.
            m_status = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
        }

        return m_status;
    }

    public static String getActionPrefix() {
        return "com.velrovan.preikanankiri.Audio356291.PlaylistManager.";
    }

    /**
     * Lets callers provide the playlist that later EXPAND and SAVE intents start from.
     */
    static void setCurrentPlaylist( Playlist playlist){
        Audio356291_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Instantiate a playlist storage and save content to a file
     */
    private void savePlaylist(Playlist playlist, String fileName){
        // A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast, and
        // the file name extra is added only when it is non-null.
        if (playlist == null || fileName == null || "".equals(fileName)){
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running.
        saveStatus(PlaylistStatus.SAVING);
        // This loader wraps the given playlist for writing, and replaces any loader kept from an
        // earlier load.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null){
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without an
            // IOException.
            storage.save(this, fileName);
            saveStatus(PlaylistStatus.SAVED);

            // Notify successful saving
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException ioex){
            ioex.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Save the playlist status in global settings
     */
    private void saveStatus(PlaylistStatus playlistStatus){
        // The field is set before the preferences, so broadcastError reports this status even when
        // no preferences object is returned.
        status = playlistStatus;

        String sett = "com.velrovan.preikanankiri.Audio356291.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(sett, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "STATUS";
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status before the worker goes on.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error with a status or additional information
     */
    private void broadcastError(String fileName, String playlistID) {
        // The STATUS extra is taken from the field, so each caller runs saveStatus first to report
        // the right cause.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Check whether the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus m_status = readStatus(context);
        return (m_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether the playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus m_status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (m_status == PlaylistStatus.LOADING) || (m_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether the playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus m_status = readStatus(context);
        return (m_status == PlaylistStatus.SAVING) || (m_status == PlaylistStatus.EXPANDING);
    }

    public Audio356291_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio356291_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, since every result path sends through broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop loading/expanding unless the playlist is being saved
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running. Only a loader that is loading or saving, and a
        // pending or running builder, are stopped.
        if (status != PlaylistStatus.SAVING && storage != null) {
            // Only the state field is set. The worker sees it through isCancelled after the load
            // returns.
            if (storage.isRunning())
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Execute a lengthy operation as a thread in background
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before the file name is checked, so a missing name moves the
                // status from LOADING to ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                String fileName = workIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");

                // Files older than maxAge are reported as stale
                long maxAge = workIntent.getLongExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load and outranks its result:
                // CANCELLED_LOADING overwrites whatever status loadPlaylist set, even when a
                // playlist was returned.
                if (cancelled || storage != null && storage.isCancelled() || builder != null && builder.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast successful loading
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load. A failed
                        // load keeps the previous one.
                        currentPlaylist = playlist;
                        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
                        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intent);
                    }
                } else {
                    // Broadcast loading without success
                    Intent intent = new Intent();
                    // The STATUS extra tells receivers why loading failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(intent);
                }
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist, so one must already be loaded,
                // expanded or set.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is taken here so the later error broadcasts can still name the playlist.
                String playlistId = null;
                if (oldPlaylist != null) playlistId = oldPlaylist.id;
                Playlist playlist = null;

                // Each id names a string array resource, and the four arrays go to addTracks in
                // the order files, titles, descriptions, types.
                int resFiles = workIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", 0);
                int resTitles = workIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", 0);
                int resDescriptions = workIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int resTypes = workIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Save only if requested and the file name is not empty
                String saveFile = workIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty check. If saving was requested, savePlaylist
                // then rejects it with ERROR_SAVING after the expansion has succeeded.
                boolean saveAfterExpansion = (!"".equals(saveFile)) && workIntent.getBooleanExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrives before building starts skips reading the resources.
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the old playlist's id, title and other metadata, so
                        // the expanded playlist keeps the old identity and only its tracks change.
                        builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                        if (builder != null) {
                            String[] fileList = res.getStringArray(resFiles);
                            String[] titleList = res.getStringArray(resTitles);
                            String[] descriptionList = res.getStringArray(resDescriptions);
                            String[] typeList = res.getStringArray(resTypes);
                            builder.description = oldPlaylist.description;
                            builder.info = oldPlaylist.info;
                            builder.author = oldPlaylist.author;
                            builder.image = oldPlaylist.image;
                            playlist = builder.addTracks(fileList, titleList, descriptionList, typeList).build();
                        }
                    }
                }

                // This catches a cancel that arrived while addTracks or build was running.
                if (builder != null && builder.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast successful expansion
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intent);
                    }

                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The save uses the newly expanded playlist, so the status goes from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpansion)
                    savePlaylist(playlist, saveFile);

                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is recorded before savePlaylist checks its inputs. A null current
                // playlist then turns it into ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String saveFile = workIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFile);

                return;
            }
            // The cancel was already acted on in onStartCommand when it arrived, so the queued
            // copy has nothing left to do here.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    /**
     * Cancel running operations and stop the service on a cancel request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread for each start request before the intent is queued, so a cancel
        // takes effect while the worker is still busy.
        if (intent != null){
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)){
                cancelled = true;
                if (storage != null){ storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (builder != null){ builder.cancel(); }
                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // checks.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
