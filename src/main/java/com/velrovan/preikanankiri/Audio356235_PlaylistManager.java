/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in shared preferences under "STATUS", so the static helpers can read the
 * current state from any context. The loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so a successful LOAD or a setPlaylist call has to come first. CANCEL is
 * handled in onStartCommand on the main thread, which flags the active loader and expander while
 * the worker thread is still busy.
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

public class Audio356235_PlaylistManager extends IntentService
{
  /**
   * Holds the value last written by setStatus; broadcastError reads it for the STATUS extra, so
   * the status has to be set before an error is broadcast.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance, which stops once its queue is empty; failed loads
   * and expansions leave it unchanged.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides touch these fields.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by CANCEL and never cleared here, so any later LOAD or EXPAND handled by the same instance
   * ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio356235_PlaylistManager()
  {
    super("Audio356235_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Sends a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
   * this extra gets the one-day default in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.LOAD", null, context, Audio356235_PlaylistManager.class);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
   * or failed. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before load runs, so a CANCEL arriving mid-load can mark this loader
    // cancelled.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading, so age runs from when loading started. Example:
        // timestamp 90000 ms before now with a max age of 60000 gives age 90000, which is over the
        // limit, so the result is STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive max age rejects playlists older than it (or stamped in the future)
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // Status becomes FRESH and AudioService is told before the result is returned;
          // onHandleIntent publishes currentPlaylist and the broadcast afterwards.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only the two catch blocks reach here: a missing file gives NOT_FOUND and any other
      // IOException gives ERROR_LOADING.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so callers off the worker thread see it; returns UNKNOWN when the
   * key is absent, and valueOf throws if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.velrovan.preikanankiri.Audio356235.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Both action and broadcast names begin with this prefix; the extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.velrovan.preikanankiri.Audio356235.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist that EXPAND and SAVE operate on.
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR broadcast
    // that carries the filename when there is one.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The playlist is wrapped in a loader kept in the shared field; onDestroy skips cancelling it
    // while the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      // SAVED is persisted before PLAYLIST_SAVED goes out, so receivers that call getStatus see
      // the final state.
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows;
   * status must be non-null because name() is called on it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.velrovan.preikanankiri.Audio356235.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", status.name());
    editor.commit();
  }

  /**
   * The filename and playlist id extras are added only when non-null; SAVE and LOAD errors pass a
   * filename, EXPAND errors pass a playlist id.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both checks read the persisted status, not the field, so they work from any ContextWrapper.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path depends on this manager, so it must be set before any intent is
    // handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a load that is still pending or running, but not during SAVING, because savePlaylist
    // reuses the same loader field.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before the filename is checked, so even a rejected request passes
      // through LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
      // The default is 86400000 ms, one day; buildLoadIntent sends 0, which disables the check.
      long maxAgeMillis = intent.getLongExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after loading returns and takes priority over the result, so a
      // playlist loaded just before a cancel is dropped and not published.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist == null)
      {
        // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        Intent broadcast = new Intent();
        broadcast.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only on success, so a failed load keeps the previous
        // playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
    }
    else
    {
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null)
        {
          String playlistId = basePlaylist.id;
          // The resource ids default to 0 when missing, and getStringArray on id 0 throws
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename is not equal to "", so the save flag is still read; savePlaylist then
          // rejects the null filename with ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist;
          // A cancel that arrived before expansion starts stops here, before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander copies the base playlist's id, title and metadata, then appends
              // tracks from four parallel string arrays.
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = basePlaylist.description;
                this.expander.info = basePlaylist.info;
                this.expander.author = basePlaylist.author;
                this.expander.image = basePlaylist.image;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during the build takes priority over a finished expandedPlaylist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the save below, but the save is given
              // expandedPlaylist directly.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // With saving requested, the final status is SAVED or ERROR_SAVING, not EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // Reached when no playlist is loaded; the ERROR broadcast then carries neither a filename
        // nor a playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.CANCEL".equals(action))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as CANCEL is delivered, unlike onHandleIntent, which would
    // only see it after the running job finishes.
    if ((intent != null) && ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
