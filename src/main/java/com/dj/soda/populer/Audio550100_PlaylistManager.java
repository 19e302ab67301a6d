/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast. A
 * CANCEL intent is handled at once on the main thread in onStartCommand, which flags the job and
 * cancels the active loader or builder, so these fields are volatile for the worker thread to see.
 * The latest playlist sits in a static field: LOAD and EXPAND set it, and EXPAND and SAVE read it.
 * Every status change is also written to shared preferences, so the static readStatus checks can
 * see the service's state from other components.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dj.soda.populer.Playlist.PlaylistBuilder;
import com.dj.soda.populer.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550100_PlaylistManager extends IntentService
{
    /**
     * Returns the text that every action and broadcast string used by this class begins with.
     */
    public static String getActionPrefix()
    {
        return "com.dj.soda.populer.Audio550100.PlaylistManager.";
    }

    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts only reach receivers in
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio550100_PlaylistManager()
    {
        super("Audio550100_PlaylistManager");
    }

    /**
     * Holds the loader of the most recent load or save; cancellation paths read it from the main
     * thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last passed to setStatus; broadcasts copy its name, so the status must be
     * set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance; one service run can expand or save the playlist
     * that an earlier run loaded.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; only a load is cancelled when the service is torn
        // down.
        if (status != PlaylistStatus.SAVING &&
             loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.action = PlaylistLoader.Action.CANCEL;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // job is still running in onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.dj.soda.populer.Audio550100.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.action = PlaylistLoader.Action.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super and queued; onHandleIntent ignores
                // it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.dj.soda.populer.Audio550100.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
                // With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a
                // value of 0 or less turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the result, so a cancelled job reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist == null)
                {
                    Intent result = new Intent();
                    result.setAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", status.name());
                    result.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(result);
                }
                else
                {
                    broadcastPlaylistLoaded(playlist, fileName);
                }
            }
            else if ("com.dj.soda.populer.Audio550100.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so that the rest of this branch works on a single
                // playlist even if the static field changes.
                Playlist unexpanded = loadedPlaylist;

                if (unexpanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept apart from the builder so that error broadcasts can name the playlist.
                String playlistID = unexpanded.id;

                // Each ID defaults to 0 when its extra is missing; it is passed straight to
                // getStringArray.
                final int filesResID = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.dj.soda.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFileName = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test, so saveAfter can be true;
                // savePlaylist then rejects the name and reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra("com.dj.soda.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                }
                else
                {
                    if (unexpanded != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field so that a CANCEL or onDestroy on the main thread
                            // can stop the build.
                            expander = new PlaylistBuilder(unexpanded.id, unexpanded.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Copies the metadata of the unexpanded playlist so the built
                                // playlist keeps its version, source, type, flags and owner; only
                                // the tracks come from the resources.
                                expander.version = unexpanded.version;
                                expander.source = unexpanded.source;
                                expander.type = unexpanded.type;
                                expander.flags = unexpanded.flags;
                                expander.ownerClassName = unexpanded.ownerClassName;

                                playlist = expander
                                            .setTracks(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                }

                // A cancelled build takes priority over its result, as in the LOAD branch.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else
                {
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and the broadcast
                        // helper stores the playlist as loadedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist, null);

                        if (saveAfter)
                        {
                            savePlaylist(playlist, saveFileName);
                        }
                    }
                }
            }
            else if ("com.dj.soda.populer.Audio550100.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is loaded; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            }
            else if ("com.dj.soda.populer.Audio550100.PlaylistManager.action.CANCEL".equals(action))
            {

            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // Accepts when the check is off or 0 <= age <= limit. A timestamp later than
                    // now gives a negative age and counts as stale. Example: with a limit of
                    // 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        // The playlist is fetched only when it is fresh; a stale file gives a null
                        // result with status STALE.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        }

        return playlist;
    }

    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED only when the write returns without an exception; a
     * null playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
     * broadcast that carries the name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees this save through the field; because
            // status is SAVING it does not cancel it.
            loader = new PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                saved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes to both the field and preferences, so in-process broadcasts and
     * later readStatus calls agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.dj.soda.populer.Audio550100.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the job goes on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
     * into a constant with valueOf, which matches the names persistStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dj.soda.populer.Audio550100.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a job is still in progress at one of these steps; a job stopped without setting a
     * final status leaves its last value stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String fileName)
    {
        Intent result = new Intent();
        result.setAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Either name argument may be null and is then left out, so receivers must test for the
     * FILENAME and PLAYLIST_ID extras.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent result = new Intent();
        result.setAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
        {
            result.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistID != null)
        {
            result.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent result = new Intent();
            result.setAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so a receiver that calls getLoadedPlaylist
            // gets this playlist.
            loadedPlaylist = playlist;
            result.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
            result.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    /**
     * The fileName argument is not used; this broadcast carries only the playlist ID.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent result = new Intent();
            result.setAction("com.dj.soda.populer.Audio550100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            result.putExtra("com.dj.soda.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    // make the playlist service intent with appropriate extra parameters

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Builds an explicit intent for this service class; MAX_AGE_MILLISECS is 0, so a load
        // started this way accepts the file whatever its age.
        Intent loadIntent = new Intent("com.dj.soda.populer.Audio550100.PlaylistManager.action.LOAD", null,
                context, Audio550100_PlaylistManager.class);
        loadIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.dj.soda.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
}
