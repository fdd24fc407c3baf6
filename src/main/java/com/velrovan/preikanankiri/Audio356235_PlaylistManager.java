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
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL one intent at a time on its worker
 * thread. Each step's status is stored in shared preferences so getStatus can read it without an
 * instance, and each outcome is sent as a local broadcast.
 */
public class Audio356235_PlaylistManager extends IntentService
{
  /**
   * Mirrors the last value passed to setStatus. broadcastError reads it, so the status must be set
   * before an error is broadcast.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single intent and service instance. EXPAND and SAVE work on whatever
   * an earlier LOAD or EXPAND left here.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Once set, it stays set for this instance.
   */
  private volatile boolean cancelled;

  public Audio356235_PlaylistManager()
  {
    super("Audio356235_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Max age 0 turns off the staleness check, so a playlist of any age is accepted. An intent
   * without this extra gets the one-day default instead.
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
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age in ms, e.g. now 1,000,000 and stamp 400,000 gives 600,000, which passes with max
          // age 86,400,000.
          long age = now - this.loader.timestamp;
          // a positive max age rejects playlists older than it (or stamped in the future)
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // onPlaylistLoaded runs before onHandleIntent stores the playlist in currentPlaylist and
          // broadcasts PLAYLIST_LOADED.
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
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
   * name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.velrovan.preikanankiri.Audio356235.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.velrovan.preikanankiri.Audio356235.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
   * before anything is written.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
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
   * commit() writes synchronously, so getStatus sees the new value before any broadcast that
   * follows.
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
   * FILENAME and PLAYLIST_ID are left out when null, so receivers must handle either extra being
   * absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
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
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled on destroy; only a pending or running load is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str11 = paramIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
      // 86,400,000 ms is 24 hours, used only when the extra is absent; buildLoadIntent always
      // sends 0.
      long l = paramIntent.getLongExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str11 == null) || ("".equals(str11)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str11, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str11, l);
      // Checked after loading, so a CANCEL that arrives mid-load reports CANCELLED_LOADING even
      // when a playlist was read. An expander left cancelled by an earlier EXPAND on this instance
      // also counts.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str11, null);
        return;
      }
      if (localPlaylist == null)
      {
        // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", str11);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is replaced only when loading succeeds.
        currentPlaylist = localPlaylist;
        localIntent2.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", str11);
        localIntent2.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
    }
    else
    {
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist that is current when the intent starts.
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str10 = localPlaylist1.id;
          // All four array ids must be supplied. With the default 0, getStringArray throws
          // Resources.NotFoundException.
          int i1 = paramIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", 0);
          int i11 = paramIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", 0);
          int i12 = paramIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int i13 = paramIntent.getIntExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str9 = paramIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
          boolean bool = false;
          // The flag is read only when the filename is not empty. A null filename still reads it,
          // and savePlaylist then fails with ERROR_SAVING.
          if (!"".equals(str9))
            bool = paramIntent.getBooleanExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Kept in a field so onStartCommand and onDestroy can cancel it while tracks are
              // being built.
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i1);
                String[] arrayOfString2 = localResources.getStringArray(i11);
                String[] arrayOfString3 = localResources.getStringArray(i12);
                String[] arrayOfString4 = localResources.getStringArray(i13);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.description = localPlaylist1.description;
                localPlaylistExpander.info = localPlaylist1.info;
                localPlaylistExpander.author = localPlaylist1.author;
                localPlaylistExpander.image = localPlaylist1.image;
                // The result keeps the source's id, title and metadata and adds the tracks from
                // the four arrays.
                localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str10);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent6 = new Intent();
              localIntent6.setAction("com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent6.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent6.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent6);
            }
            if (bool)
            {
              // Saving runs within the same intent, so the status moves from EXPANDED to SAVING,
              // then SAVED or ERROR_SAVING.
              savePlaylist(localPlaylist2, str9);
              return;
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str10);
          return;
        }
        // No playlist has been loaded or set yet.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.SAVE".equals(str1))
      {
        // Saves whatever playlist is current; a null one ends with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist3 = currentPlaylist;
        String str6 = paramIntent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist3, str6);
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.CANCEL".equals(str1))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here on the main thread, because onHandleIntent would see it only after
    // the queued work ahead of it finishes.
    if ((paramIntent != null) && ("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // onDestroy, which follows, cancels a loader or expander that is still pending or running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
