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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio356226_PlaylistManager extends IntentService
{
	/**
	 * Shared by all callers and service instances in the process; set after a successful load or
	 * expand, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	//
	// Intent actions
	//
	private static final String ACTION_PREFIX =
		"com.velrovan.preikanankiri.Audio356226.PlaylistManager.";
	
	// Name of the shared preferences holding the status
	private static final String PREFERENCES_NAME =
		"com.velrovan.preikanankiri.Audio356226.PlaylistManager";
	
	// Asynchronous load of playlist from file by path without expanding
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	
	// Asynchronous expand of playlist
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	
	// Asynchronous save of playlist to file by path
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	
	// Asynchronous cancel of load, expand or save
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	//
	// Extra re: intent actions
	//
	private static final String EXTRA_PREFIX =
		"com.velrovan.preikanankiri.PlaylistManager.";
	
	// Boolean - whether to save a newly expanded playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Filename (full or partial, i.e. absolute or relative path)
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	
	// Maximum file age in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Playlist ID
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Current PlaylistManager status
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
	
	// Resource IDs of the string arrays used for expanding
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	
	//
	// Broadcast actions
	//
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	// Items from playlist have been expanded
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	// Playlist loaded successfully, may or may not have been expanded
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	// Unable to load requested playlist
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Playlist saved successfully
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	// Operation failed
	private static final String BROADCAST_ACTION_ERROR = 
			BROADCAST_ACTION_PREFIX + "ERROR";
	
	//
	// For LocalBroadcastManager
	//
	private android.support.v4.content.LocalBroadcastManager broadcaster; 
			
	// Status of loading, saving or expanding playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * For cancellation
	 */
	// For loading and saving
	private volatile Playlist.PlaylistLoader loader;
	
	// For expanding
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio356226_PlaylistManager()
	{
		super("Audio356226_PlaylistManager");
	}
	
	/**
	 * Broadcast actions also start with this prefix, so receivers can match them by it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check; without the extra, loading falls back to
	 * 24 hours.
	 */
	static final Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio356226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Loads playlist from file. This is a blocking operation that should
	 * be called from a worker thread.
	 * 
	 * @param filename the filename
	 * @param maxAgeMillisecs if &gt; 0 and the timestamp of the loaded file is either
	 * in the future or older than this value in milliseconds, then null will be returned
	 * 
	 * @return the playlist, if it was successfully loaded from non-stale file, or else null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand() and onDestroy() can cancel it from another thread.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count towards the
				// file's age.
				final long now = System.currentTimeMillis();
		        this.loader.load(this, filename);
				
				// A cancelled load sets no status here, so it stays as the caller left it and null
				// is returned; a failed one sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
		        	// Reject a file that is too old or dated in the future
		        	final long lastUpdated = now - this.loader.timestamp;
		        	
		        	// Example: with a maximum of 86,400,000 ms, a file modified 25 hours ago gives
		        	// 90,000,000 and is stale; a negative age means a future timestamp, also
		        	// stale.
		        	if ((maxAgeMillisecs <= 0) || ((lastUpdated >= 0) 
		        			&& (lastUpdated <= maxAgeMillisecs)))
		        	{
				        playlist = this.loader.getPlaylist(this);
				        this.setStatus(PlaylistStatus.FRESH);
				        
				        // Only a fresh playlist is reported to AudioService, and this happens
				        // before the caller checks for cancellation.
				        AudioService.onPlaylistLoaded(playlist);
		        	}
		        	else
		        	{
		        		this.setStatus(PlaylistStatus.STALE);
		        	} 
		        		
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The status lives in shared preferences, so any component can query it; UNKNOWN is
		// returned if none was written.
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null)
		{
			final String key = "STATUS";
			
			if (preferences.contains(key))
			{
				// A stored name that is not a PlaylistStatus constant makes valueOf() throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(key, 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static final boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Saves playlist to file by path
	 * 
	 * @param playlist the playlist to save
	 * @param filepath the path of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		// A null playlist, a null or empty path, or an IOException all end as ERROR_SAVING with an
		// error broadcast.
		if ((playlist != null) && (filepath != null) && (!"".equals(filepath)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filepath);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filepath);
					
					this.broadcaster.sendBroadcast(intent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}						
			}							
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filepath, null);
	}
		
	/**
	 * Sets the status for the save, load or expand operation
	 * 
	 * @param status the new status of the operation
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds this instance's broadcasts; commit() writes synchronously, so
		// getStatus() elsewhere sees the new value once this returns.
		this.status = status;
		
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcast an intent indicating that loading, expanding or saving
	 * the playlist failed, together with the current status
	 * 
	 * @param filename the filename of the playlist file in question, or null
	 * @param playlistId the ID of the playlist in question, or null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, so callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcaster.sendBroadcast(intent);					
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isRunning() || this.loader.isPending())
				{
					// The loader is stopped by setting its state directly; the expander below is
					// cancelled whatever the status.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}	
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
					
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding() is true from the
				// start of the request.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24l * 60 * 60 * 1000); // 24 hours
				
				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
				// The request may have been cancelled before or while loading
				if (this.cancelled || 
					((this.loader != null) && this.loader.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled()))
				{
					// A cancelled expander left from an earlier expand also marks this load
					// cancelled, and cancellation wins even if a playlist was loaded.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);			
					return;
				}					
				else if (playlist != null)
				{				
					if (playlist != null)
					{
						final Intent intentBroadcast = new Intent();
						
						intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before broadcasting so receivers can read it through
						// getCurrentPlaylist().
						currentPlaylist = playlist; 
						
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcaster.sendBroadcast(intentBroadcast);
					}
				}
				else
				{
					final Intent intentBroadcast = new Intent();
					
					intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					
					this.broadcaster.sendBroadcast(intentBroadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist; its ID is kept for failure broadcasts because
				// playlist is reassigned below.
				final Playlist source = currentPlaylist;
				
				if (source == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				Playlist playlist = source;
				final String playlistIdFailed = source.id;
				
				// A missing ID defaults to 0, for which getStringArray() throws
				// Resources.NotFoundException, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off; a null one with the flag set still reaches
				// savePlaylist(), which reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
						false));
				
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}				
				else
				{				
					final Resources resources = this.getResources();
				    
					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(playlist.id,
					    		playlist.title);

						if (this.expander != null)
						{	
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeStrings = resources.getStringArray(trackTypesResId); 
							
							this.expander.info = playlist.info;
							this.expander.author = playlist.author;
							this.expander.description = playlist.description;
							this.expander.image = playlist.image;
							
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}	
				}					
				
				if (this.expander != null)
				{
					// This also catches a cancel that arrived while expand() was running.
					if (this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistIdFailed);
						return;
					}
				}
				
				if (playlist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist); 
					
					if (playlist != null)
					{
						final Intent intentBroadcast = new Intent();
						
						intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist; 
						
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcaster.sendBroadcast(intentBroadcast);
					}
					
					// Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						this.savePlaylist(playlist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistIdFailed);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// With no current playlist this ends as ERROR_SAVING with an error broadcast.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}		
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so cancellation reaches a loader or
		// expander the worker is running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			// Loading or expanding may not have started yet, or they may have
			// completed
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			
			this.stopSelf();
		}
		
		// Note that calling the super method will cause 
		// onHandleIntent() to be invoked
		return super.onStartCommand(intent, flags, startId);		
	}
}
