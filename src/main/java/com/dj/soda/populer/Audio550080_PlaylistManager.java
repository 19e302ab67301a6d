/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread. It
 * reports each outcome by local broadcast and records progress as a status name in private shared
 * preferences, which the static status helpers read back. A load intent reads a file through a
 * PlaylistLoader, checks its age and stores the result in the static current playlist. An expand
 * intent rebuilds that current playlist with tracks from four string-array resources and can then
 * save it, while a save intent writes it to a file. Cancel intents are caught in onStartCommand on
 * the caller's thread, so they reach the running loader or builder without waiting in the queue.
 */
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

public class Audio550080_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and caller; set after a successful load or expand, and read by expand
   * and save, so expanding needs a prior load or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread; nothing in this
   * instance clears it once set.
   */
  private volatile boolean cancelled;
  /**
   * Loader and builder of the latest operation, kept in fields so cancel and onDestroy can reach
   * them from the main thread; each new operation replaces them.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * In-memory copy of the last status; setStatus also persists it, and broadcasts send its name as
   * the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio550080_PlaylistManager()
  {
    super("Audio550080_PlaylistManager");
  }

  /**
   * Action and broadcast strings below begin with this prefix; the extra keys use a different
   * prefix and do not.
   */
  public static String getActionPrefix()
  {
    return "com.dj.soda.populer.Audio550080.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the key that saveStatus writes, returning UNKNOWN when it is absent; Enum.valueOf throws
   * if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.dj.soda.populer.Audio550080.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Status outlives the service instance, so these helpers report the last written status rather
   * than whether work is running now.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
   * onHandleIntent defaults to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dj.soda.populer.Audio550080.PlaylistManager.action.LOAD", null, context, Audio550080_PlaylistManager.class);
    intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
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
    // While the status is SAVING the loader gets no cancel request, so destroying the service does
    // not cancel a write.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.action = Playlist.PlaylistLoader.Action.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService hands queued intents here one at a time on its worker thread.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String file = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name fails at once; a null name is left out of the error broadcast.
        if ((file == null) || ("".equals(file)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(file, null);
          return;
        }
        Playlist result = loadPlaylist(file, maxAge);
        // A cancel may arrive on the main thread during the load, so all three flags are checked
        // afterwards; a cancelled load discards its result even if loadPlaylist already set FRESH
        // and notified AudioService.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(file, null);
          return;
        }
        // The status stays FRESH as set by loadPlaylist; the playlist becomes current before the
        // loaded broadcast goes out.
        if (result != null)
        {
          if (result != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(result);
            broadcast.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", file);
            broadcast.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", result.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        // still LOADING when the loader failed without throwing.
        Intent broadcast = new Intent();
        broadcast.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean save = false;
          // An id missing from the intent defaults to 0, which names no resource, so
          // getStringArray would throw.
          int filesResId = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String file = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
          // A null file passes this check because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          if ((!"".equals(file)) && (intent.getBooleanExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            save = true;
          Playlist result;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is stored in the field before building so a cancel can reach it; id,
              // name, source, type, flags, version and owner class name are copied from the
              // current playlist, while the tracks come from the four arrays.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.source = playlist.source;
                builder.type = playlist.type;
                builder.flags = playlist.flags;
                builder.version = playlist.version;
                builder.ownerClassName = playlist.ownerClassName;
                result = builder.setTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                result = null;
              }
            }
            else
            {
              result = null;
            }
          }
          else
          {
            result = null;
          }
          // A cancel that arrives while building discards the built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (result != null)
          {
            // AudioService is notified before the expanded playlist replaces the current one and
            // before the broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(result);
            if (result != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(result);
              broadcast.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", result.id);
              this.localBroadcastManager.sendBroadcast(broadcast);
            }
            // Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, and sends its own
            // broadcast.
            if (save)
            {
              savePlaylist(result, file);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No current playlist exists, so the error broadcast carries neither a file nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String file = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
        // A null current playlist or a null or empty file ends in ERROR_SAVING.
        savePlaylist(playlist, file);
        return;
      }
      "com.dj.soda.populer.Audio550080.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel acts at once. The intent
    // still goes to super and is queued, but onHandleIntent does nothing with it.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dj.soda.populer.Audio550080.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.action = Playlist.PlaylistLoader.Action.CANCEL;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The time is taken before loading, so age counts from the start of the load. With maxAge
   * 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and the result is STALE. A
   * future timestamp gives a negative age, which is also STALE unless maxAge is not positive.
   */
  private Playlist loadPlaylist(String file, long maxAge)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, file);
        // A cancelled or failed load returns null and leaves the status at LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a non-positive maximum age accepts a saved playlist of any age
          long age = now - this.loader.timestamp;
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            result = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return result;
  }

  /**
   * Replaces the loader field with one wrapping the playlist, so a cancel from onStartCommand
   * targets this save.
   */
  private void savePlaylist(Playlist playlist, String file)
  {
    if ((playlist != null) && (file != null) && (!"".equals(file)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, file);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(file);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(file, null);
  }

  private void broadcastSaved(String file)
  {
    Intent intent = new Intent();
    intent.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", file);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The status name always comes from the field, so callers set the status first; the file and id
   * extras are added only when they are not null.
   */
  private void broadcastError(String file, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dj.soda.populer.Audio550080.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", this.status.name());
    if (file != null)
      intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", file);
    if (playlistId != null)
      intent.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The field is updated before persisting, so a broadcast sent afterwards uses the new status.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.dj.soda.populer.Audio550080.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so once setStatus returns, getStatus from another component
        // sees the new value.
        editor.commit();
      }
    }
  }
}
