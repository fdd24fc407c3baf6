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
 * Runs each Intent in turn on one worker thread. CANCEL is also handled in onStartCommand on the
 * main thread, so it can reach a job that is already running. The status is kept in
 * SharedPreferences so the static helpers can read it without a service instance.
 */
public class Audio356276_PlaylistManager extends IntentService {
    
    // Actions
    
    private static final String ACTION_PREFIX = "com.velrovan.preikanankiri.";
    private static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager" + '.' + "extra" + '.';
    /**
     * The preferences file shared by setStatus and readStatus; both must use the same name and
     * key.
     */
    private static final String SHARED_PREFERENCES = ACTION_PREFIX + "Audio356276.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
    
    /**
     * Every action and broadcast name starts with getActionPrefix(), e.g.
     * "com.velrovan.preikanankiri.Audio356276.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "Audio356276.PlaylistManager"
    + '.' + "action" + '.' + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "Audio356276.PlaylistManager"
    + '.' + "action" + '.' + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "Audio356276.PlaylistManager"
    + '.' + "action" + '.' + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "Audio356276.PlaylistManager"
    + '.' + "action" + '.' + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds; zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so a receiver's filter
     * must list that category or the Intent will not match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
        "Audio356276.PlaylistManager" + '.' + "broadcast" + '.' + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "Audio356276.PlaylistManager" + '.' + "broadcast" + '.' + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "Audio356276.PlaylistManager" + '.' + "broadcast" + '.' + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
        "Audio356276.PlaylistManager" + '.' + "broadcast" + '.' + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX +
        "Audio356276.PlaylistManager" + '.' + "broadcast" + '.' + "ERROR";
    
    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Service components
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; once true, it stays
     * true for this service instance.
     */
    private volatile boolean cancelled;
    
    // Playlist currently in memory, either loaded or expanded
    private static Playlist currentPlaylist;
    
    // Constructor
    
    public Audio356276_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio356276_PlaylistManager");
    }
    
    // Static methods
    
    /**
     * Creates an Intent to load the Playlist from a specified file, regardless
     * of the age of the file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Create the Intent
        final Intent result = new Intent(ACTION_LOAD, null, context,
                                         Audio356276_PlaylistManager.class);
        // Include the filename in the intent
        result.putExtra(EXTRA_FILENAME, filename);
        
        // Ignore the age of the local copy
        result.putExtra(EXTRA_MAX_AGE, 0l);
        
        // Return the Intent
        return result;
    } // End of static method createLoadIntent
    
    /**
     * Reads the saved Status from SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException for a stored string that is not a
                // constant name. Only setStatus writes here, using name(), so renaming a
                // PlaylistStatus constant breaks status values already stored.
                status = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREFERENCES_STATUS_KEY, "UNKNOWN"));
            }
        }
        return status;
    }
    
    /**
     * Gets the prefix shared by intent actions sent or received by this class.
     */
    public static String getActionPrefix() {
        // The same prefix as the action and broadcast names, e.g.
        // "com.velrovan.preikanankiri.Audio356276.PlaylistManager.".
        return ACTION_PREFIX + "Audio356276.PlaylistManager" + '.';
    }
    
    /**
     * Saves a Playlist as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Store the supplied Playlist as our current Playlist
        currentPlaylist = playlist;
    } // End of static method setCurrentPlaylist
    
    /**
     * Tells whether the saved Status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;

        // Read the saved Status
        final PlaylistStatus status = readStatus(context);
        
        // Is it expanding ?
        result = status == PlaylistStatus.EXPANDING;
        
        // Return true or false
        return result;
    } // End of static method isExpanding
    
    /**
     * Tells whether the saved Status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        
        // Read the saved Status
        final PlaylistStatus status = readStatus(context);
        
        // Is it loading or expanding ?
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            // Yes, it is
            result = true;
        } // End of if playlist is loading or expanding
        
        // Return true or false
        return result;
    } // End of static method isLoadingOrExpanding
    
    /**
     * Tells whether the saved Status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        
        // Read the saved Status
        final PlaylistStatus status = readStatus(context);
        
        // Is it saving or expanding ?
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            // Yes, it is
            result = true;
        } // End of if playlist is saving or expanding
        
        // Return true or false
        return result;
    } // End of static method isSavingOrExpanding

    /**
     * Gets the current Playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // Overridden methods
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Create the LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    } // End of method onCreate
    
    /**
     * While SAVING, the loader is left running so the file write is not abandoned. The expander is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Unless the Playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // If the loader is in progress or not started
                if (loader.isRunning() || loader.isPending()) {
                    // Cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        } // End of if there is an expander
        
        super.onDestroy();
    } // End of method onDestroy
    
    /**
     * Runs on the worker thread, one Intent at a time. An Intent with an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // Get intent action
            final String action = intent.getAction();  
            
            if (ACTION_LOAD.equals(action)) {
                // Set status to LOADING
                setStatus(PlaylistStatus.LOADING);
                
                // This Intent requests loading of a Playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400*1000 = 86,400,000 ms (24 hours).
                // createLoadIntent always sends 0, meaning any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400*1000l);

                // If we have a filename
                if (filename != null && !"".equals(filename)) {
                    // Load the Playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // If the operation was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        // Set the appropriate status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // Send broadcast message about the cancelled operation
                        sendError(filename, null);
                    } else {
                        // If loading was successful
                        if (playlist != null) {
                            // If there really is a Playlist
                            if (playlist != null) {
                                // Broadcast the message that the Playlist was loaded
                                final Intent broadcast = new Intent();
                                // currentPlaylist is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new Playlist.
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Save the Playlist in a static variable
                                currentPlaylist = playlist;
                                
                                // Save the filename
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                
                                // Include Playlist ID
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                   playlist.id);
                                
                                // Broadcast the Intent
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast the message that the Playlist could not be loaded
                            final Intent broadcast = new Intent();
                            // EXTRA_STATUS carries whatever loadPlaylist left, e.g. STALE for a
                            // file that is too old or NOT_FOUND for a missing file.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Send the status
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            
                            // Put the filename string in the intent
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            
                            // Broadcast the Intent
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } // End of else not cancelled
                    
                } else {
                    // Set status to indicate an error
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send broadcast message about the error
                    sendError(filename, null);
                } // End of else we have no filename
                
            } // End of block for action ACTION_LOAD
            
            else if (ACTION_EXPAND.equals(action)) {
                // Set state to EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                
                // This Intent requests expansion of the initial Playlist.
                final Playlist playlistShell = currentPlaylist;
                
                // All four extras must be supplied; an ID of 0 makes getStringArray throw
                // Resources.NotFoundException.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                // If EXTRA_FILENAME is absent, filename stays null. "".equals(null) is false, so
                // saveAfter is still read, and savePlaylist then reports ERROR_SAVING.
                String filename = null;
                String playlistId = null;
                boolean saveAfter = false; 
                
                // A snapshot of the static field, so a later assignment to currentPlaylist cannot
                // change the shell mid-expansion.
                if (playlistShell != null) {
                    playlistId = playlistShell.id;

                    // Extract resource IDs for data needed for expanding the
                    // Playlist from the Intent
                    filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Extract the desired filename of the full local Playlist
                    filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    
                    // Determine whether to save after expanding
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    // Without a playlist shell there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send broadcast message about the error
                    sendError(null, null);
                    // Past this point playlistShell is never null.
                    return;
                } // End of else the playlist shell was not found
                
                Resources resources;
                Playlist playlist = null;
                
                // A CANCEL received before expansion starts skips the expander entirely.
                if (cancelled) {
                    // Set status to CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send broadcast message
                    sendError(null, playlistShell.id);
                    return;
                } else {
                    // If the playlist shell was found
                    if (playlistShell != null) {
                        // Get resources
                        resources = getResources();
                        if (resources != null) {

                            // Expand the Playlist
                            expander = new Playlist.PlaylistExpander(
                                    playlistShell.id,
                                    playlistShell.title);
                            
                            if (expander != null) {
                                String[] files = resources.
                                    getStringArray(filesResId);
                                String[] titles = resources.
                                    getStringArray(titlesResId);
                                String[] descriptions = resources.
                                    getStringArray(descriptionsResId);
                                String[] trackTypes = resources.
                                    getStringArray(trackTypesResId);

                                // The expanded Playlist takes its descriptive fields from the
                                // shell; only the track lists come from resources.
                                expander.description = playlistShell.description;
                                expander.info = playlistShell.info;
                                expander.author = playlistShell.author;
                                expander.image = playlistShell.image;
                                
                                playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                            } // End of if expander was created
                            
                        } // End of if resources were retrieved
                    } // End of if playlist shell was retrieved
                } // End of else not cancelled before even starting to expand

                // Was the operation cancelled while expanding ?
                if (expander != null && expander.isCancelled()) {
                    // Set status to CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Send broadcast message
                    sendError(null, playlistShell.id);
                } else {
                    // If a Playlist was created
                    if (playlist != null) {
                        // Set status to EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(playlist);
                        
                        // If a playlist was created
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Save the Playlist in a static variable
                            currentPlaylist = playlist;
                            
                            // Save the playlist ID
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               playlist.id);
                            
                            // Broadcast the Intent
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        // If we are supposed to save after expanding
                        if (saveAfter) {
                            // Saving comes after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Set status to indicate an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send broadcast message about the error
                        sendError(null, playlistId);
                    } // End of else playlist was null
                    
                } // End of else not cancelled during expanding
                
            } // End of block for action ACTION_EXPAND
            
            else if (ACTION_SAVE.equals(action)) {
                // Set the appropriate status
                setStatus(PlaylistStatus.SAVING);

                // This Intent requests saving of a Playlist.
                final Playlist playlist = currentPlaylist;
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Save the Playlist
                savePlaylist(playlist, filename);
                
            } // End of block for action ACTION_SAVE
            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.

            } // End of block for action ACTION_CANCEL
        }
    } // End of method onHandleIntent

    /**
     * Runs on the main thread before the Intent is queued. The CANCEL Intent still reaches
     * onHandleIntent, where it does nothing. stopSelf() ends the service, so Intents still waiting
     * in the queue are not handled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId) {
        // If there is an Intent
        if (intent != null) {
            // If we were sent the CANCEL action
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set before signalling the loader and expander, so a job that has not created
                // them yet still sees the cancel.
                cancelled = true;
                
                // If there is a loader
                if (loader != null) {
                    // Cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // End of if there is a loader
                
                // If there is an expander
                if (expander != null) {
                    // Cancel the expander
                    expander.cancel();
                } // End of if there is an expander
                
                // Stop this service
                stopSelf();
            } // End of if we were sent the CANCEL action
        } // End of if there is an Intent
        
        // Invoke superclass
        return super.onStartCommand(intent, flags, startId);
    } // End of method onStartCommand
    
    // Inner methods
    
    /**
     * Loads a Playlist from a local file.
     * 
     * @param filename
     *            the filename of the local copy
     * @param maxAgeMillis
     *            how old the file can be; zero or less means any age
     * @return the Playlist, or null if loading was cancelled or failed or the
     *         file was too old
     */
    private Playlist loadPlaylist(final String filename,
        final long maxAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field so a CANCEL or onDestroy on the main thread can reach it during
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // now is taken before loading, so the time spent reading the file does not count
            // towards the age.
            try {
                // Get the time now
                final long now = System.currentTimeMillis();
                
                // Load from the file
                loader.load(this, filename);
                
                // If loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Return null
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // What is the age of the local file ?  A negative age
                    // counts as too old, and a maximum age of zero or less
                    // accepts any age
                    final long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms before
                    // now is STALE. A timestamp later than now gives a negative age, which also
                    // counts as STALE unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0l
                        || (age >= 0l && age <= maxAgeMillis)) {
                        // Get the loaded Playlist
                        playlist = loader.getPlaylist(this);
                        
                        // Set status to FRESH
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh load, never about a stale or
                        // failed one.
                        AudioService.onPlaylistLoaded(playlist);
                        
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } // End of else the local file is too old
                } // End of else
            } catch (final FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or this
                // clause could never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // End of catch block for exceptions
        } // End of if loader
        
        // Return the Playlist
        return playlist;
    } // End of method loadPlaylist 
    
    /**
     * Saves a Playlist to a file and broadcasts the result.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist,
        final String filename) {
        // Replaces the loader field with one wrapping this Playlist. Because the status becomes
        // SAVING first, onDestroy will not cancel it.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status to SAVING
            setStatus(PlaylistStatus.SAVING);
            
            // Instantiate a loader for the Playlist
            loader = new Playlist.PlaylistLoader(playlist);
            
            // SAVED is written before the broadcast, so a receiver calling readStatus sees SAVED.
            if (loader != null) {
                try {
                    // Save the Playlist
                    loader.save(this, filename);
                
                    // Set status to SAVED
                    setStatus(PlaylistStatus.SAVED);

                    // Send broadcast message
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Save the filename
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    
                    // Broadcast the Intent
                    broadcaster.sendBroadcast(broadcast);

                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // Send broadcast message about the error
                    sendError(filename, null);
                }
            } // End of if loader was created
        } else {
            // Set status to indicate error
            setStatus(PlaylistStatus.ERROR_SAVING);
    
            // Send broadcast message about the error
            sendError(filename, null);
        } // End of else no playlist or file name was provided
    } // End of method savePlaylist
    
    /**
     * Sets the status in memory and in SharedPreferences.
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // Save the new state in memory
        this.status = status;
        
        final SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            // Get the editor
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns. Blocking is acceptable here because this runs on the worker thread.
                editor.commit();
            }
        }
    } // End of method setStatus

    /**
     * Broadcasts an error with the current status.
     * @param filename
     * @param playlistId
     */
    private void sendError(final String filename, final String playlistId) {
        // Send broadcast message about the error
        final Intent broadcast = new Intent();
        
        // Set the action
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        // EXTRA_STATUS lets a receiver tell a cancellation from an error, since both use this one
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Add the status to the Intent
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Add the file name to the Intent
        if (filename != null) {
            // Each extra is added only when non-null, so receivers must allow for it being absent.
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        // Add the Playlist ID to the Intent
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        // Broadcast the Intent
        broadcaster.sendBroadcast(broadcast);
    } // End of method sendError
    
} // End of Audio356276_PlaylistManager class definition
