package com.dj.soda.populer;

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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Every
 * status change is also stored in SharedPreferences, so other components can read it through
 * getStatus.
 */
public class Audio550080_PlaylistManager extends IntentService
{
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio550080_PlaylistManager()
  {
    super("Audio550080_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.dj.soda.populer.Audio550080.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dj.soda.populer.Audio550080.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dj.soda.populer.Audio550080.PlaylistManager.action.LOAD", null, paramContext, Audio550080_PlaylistManager.class);
    localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
    localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader was made by savePlaylist, so it is left running. A load or
    // expansion in progress is still cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.action = Playlist.PlaylistLoader.Action.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str13 = paramIntent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
        // When this extra is absent the maximum age is 86400000 ms, which is 24 hours.
        long l = paramIntent.getLongExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str13 == null) || ("".equals(str13)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str13, null);
          return;
        }
        Playlist localPlaylist4 = loadPlaylist(str13, l);
        // This check runs after loading. A CANCEL that arrived meanwhile replaces FRESH or STALE
        // with CANCELLED_LOADING, and the loaded result is dropped.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str13, null);
          return;
        }
        if (localPlaylist4 != null)
        {
          if (localPlaylist4 != null)
          {
            Intent localIntent9 = new Intent();
            localIntent9.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent9.addCategory("android.intent.category.DEFAULT");
            // The static current playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the loaded one.
            setCurrentPlaylist(localPlaylist4);
            localIntent9.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", str13);
            localIntent9.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
            this.localBroadcastManager.sendBroadcast(localIntent9);
          }
          return;
        }
        // A null result carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING, so receivers can tell why.
        Intent localIntent10 = new Intent();
        localIntent10.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent10.addCategory("android.intent.category.DEFAULT");
        localIntent10.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", this.status.name());
        localIntent10.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", str13);
        this.localBroadcastManager.sendBroadcast(localIntent10);
        return;
      }
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the current playlist. When there is none, it ends at ERROR_EXPANDING
        // and sends no playlist ID.
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str12 = localPlaylist1.id;
          int n = 0;
          // All four array resource IDs must be supplied. An absent one defaults to 0, which
          // getStringArray rejects with Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str2 = paramIntent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            n = 1;
          Playlist localPlaylist2;
          // onStartCommand sets cancelled and nothing in this class clears it. Once a CANCEL
          // arrives, every later EXPAND handled by this instance ends here.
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
              this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
                localPlaylistBuilder.source = localPlaylist1.source;
                localPlaylistBuilder.type = localPlaylist1.type;
                localPlaylistBuilder.flags = localPlaylist1.flags;
                localPlaylistBuilder.version = localPlaylist1.version;
                localPlaylistBuilder.ownerClassName = localPlaylist1.ownerClassName;
                localPlaylist2 = localPlaylistBuilder.setTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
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
          // A cancel from onStartCommand or onDestroy can arrive during build. That result is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str12);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent6 = new Intent();
              localIntent6.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent6.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist(localPlaylist2);
              localIntent6.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.localBroadcastManager.sendBroadcast(localIntent6);
            }
            if (n != 0)
            {
              // The save runs after the EXPANDED broadcast. Listeners therefore see EXPANDED
              // before SAVED or ERROR_SAVING.
              savePlaylist(localPlaylist2, str2);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str12);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist3 = currentPlaylist;
        String str11 = paramIntent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist3, str11);
        return;
      }
      "com.dj.soda.populer.Audio550080.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  /**
   * CANCEL is handled here on the main thread, because onHandleIntent would reach it only after
   * the queued intents finish. The volatile fields make these flags visible to the worker thread.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.CANCEL".equals(str))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.action = Playlist.PlaylistLoader.Action.CANCEL;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // super still queues the CANCEL intent, and onHandleIntent takes no action on it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * Returns the playlist only when it loaded without error and is fresh enough. Otherwise it
   * returns null and leaves a status that says why.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before loading, so the load's own duration does not count toward the
        // age.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a non-positive maximum age accepts a saved playlist of any age
          long l2 = l1 - this.loader.timestamp;
          // Example: a maximum age of 86400000 with a timestamp 90000000 ms earlier gives STALE. A
          // timestamp in the future gives a negative age and is also STALE.
          if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong)))
          {
            localPlaylist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with that
   * filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The status name is always included. Filename and playlist ID are added only when they are
   * non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dj.soda.populer.Audio550080.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is up to date before the broadcast
        // that follows.
        localEditor.commit();
      }
    }
  }
}
